/*
 * Drives Android's TextToSpeech engine for a Unity game and keeps one engine in a static field
 * shared by every TTS object. Speak, SpeakWithCallback and SynthesizeToFile each shut down the
 * current engine and build a new one bound to engineToSet. The stored settings (language, fallback
 * language, voice, Speed, Pitch, volume) are applied in that engine's onInit before it speaks or
 * writes a file. Most query and setter methods work on the current engine and return false, null,
 * an empty string or a placeholder text until one has been built, so setContext and a speak call
 * must come first. Results reach Unity through UnityPlayer.UnitySendMessage, as one-off callbacks
 * or as utterance start, error and done events sent to the names stored by
 * RegisterUtteranceListeners.
 */
package com.lannonor.texttospeech;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TTS
{
	/**
	 * Every constructor call overwrites this, so instance() returns the object built most
	 * recently.
	 */
	private static TTS instance ;
	private Context context;
	private Locale languageToSet;
	private Locale previousLanguage;
	private Voice voiceToSet;
	/**
	 * Static, so every TTS object shares one engine, and each speak or synthesize call replaces
	 * it.
	 */
	private static TextToSpeech textToSpeech;
	private String textToSpeak = "hello";
	/**
	 * Set true in onInit just before speak() and again by onStart; cleared by onError and onDone,
	 * or by StopSpeech through onDone.
	 */
	private static boolean isSpeaking;
	/**
	 * SpeakWithCallback and SynthesizeToFile overwrite this pair, and onInit reads it later, so a
	 * second call made before the first engine finishes initialising redirects the first call's
	 * callback.
	 */
	private String _gameObject;
	private String _callback;
	/**
	 * The literal "null" marks "no listener", just as an empty string does; the listener skips
	 * both.
	 */
	private String onUtteranceStartedListener = "null";
	private String onUtteranceErrorListener = "null";
	private String onUtteranceDoneListener = "null";
	private String utteranceGameObject;

	/**
	 * An empty value is passed to the TextToSpeech constructor and means the system default
	 * engine; after a successful init it is filled with that engine's name.
	 */
	public String engineToSet = "";
	public float Speed = 1f;
	public float Pitch = 1f;
	/**
	 * Passed as a string because KEY_PARAM_VOLUME values go into a String map.
	 */
	public String volume = "1";
	
	/**
	 * Written only inside onInit, so it reflects the most recent initialisation rather than the
	 * current call.
	 */
	String Error = "";

	/**
	 * Constructing registers the new object as the shared instance.
	 */
	public TTS()
	{
		instance = this;
		onUtteranceStartedListener = "null";
		onUtteranceErrorListener = "null";
		onUtteranceDoneListener = "null";
	}
	
	/**
	 * Creates an object lazily on first use; it has no context until setContext is called.
	 */
	public static TTS instance()
	{
		 if (instance == null)
		 {
			 instance = new TTS();
		 }
		 return instance;
	}
	
	public void setContext(Context con)
	{
		this.context = con;
	}

	public void showMessage(String Message)
	{
		// Needs the context from setContext.
		Toast.makeText(this.context, Message, Toast.LENGTH_LONG).show();
	}

	
	public void Speak(String message)
	{
		textToSpeak = message;
		// Copied into a final local so onInit uses the volume as of this call, while Speed and
		// Pitch are read from the fields when onInit actually runs.
		final String volume = this.volume;
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		// Every call builds a new engine bound to engineToSet and replaces the shared static one,
		// which is shut down first.
		// Language, voice, rate and pitch are applied only inside onInit, because the engine
		// cannot take them before it reports SUCCESS.
		textToSpeech = new TextToSpeech(this.context, new TextToSpeech.OnInitListener()
		{
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
				{
					// Language choice: no SetLanguage call means the engine default; a stored
					// language the new engine lacks falls back to previousLanguage, the language
					// in effect before that SetLanguage call; otherwise the stored language is
					// used.
					if (languageToSet == null) {
						textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
						
					} else if (!IsLanguageAvailable(languageToSet)) {
						textToSpeech.setLanguage(previousLanguage);
						
					} else if (IsLanguageAvailable(languageToSet)) {
						textToSpeech.setLanguage(languageToSet);
						
					}
					if (voiceToSet != null) {
							textToSpeech.setVoice(voiceToSet);
						  }



					// Set before speak() so IsSpeaking reports true even before onStart arrives.
					isSpeaking = true;
					
					textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
					
					HashMap<String, String> params = new HashMap<>();
					   // The listener never reads the utterance id, so every call can reuse the
					   // same one.
					   params.put(
				                TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				                "UniqueID");
				        params.put(
				                TextToSpeech.Engine.KEY_PARAM_VOLUME,
				                volume);

				        textToSpeech.setSpeechRate(Speed);
				        textToSpeech.setPitch(Pitch);
					// QUEUE_FLUSH discards anything still queued on this engine.
					textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);
					// Records the default engine's name once, so GetCurrentlySelectedEngine
					// reports a real name after the first successful init.
					if (engineToSet == "") {
						engineToSet = GetDefaultEngine();
					}
				}
				else
				{
					Error = "TTS Initialization failed!";
				}
			}
		}
                ,engineToSet);
	}

	public void SpeakWithCallback(String message, String gameObject, String callback)
	{
		textToSpeak = message;
		final String volume = this.volume;
		 _gameObject = gameObject;
		 _callback = callback;
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		textToSpeech = new TextToSpeech(this.context, new TextToSpeech.OnInitListener()
		{
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
				{
					// Cleared only on success, so an earlier failure text does not reach this
					// callback.
					Error = "";
					if (languageToSet == null) {
						textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
						
					} else if (!IsLanguageAvailable(languageToSet)) {
						textToSpeech.setLanguage(previousLanguage);
						
					} else if (IsLanguageAvailable(languageToSet)) {
						textToSpeech.setLanguage(languageToSet);
						
					}
					if (voiceToSet != null) {
							textToSpeech.setVoice(voiceToSet);
						  }

					isSpeaking = true;
					textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);
					HashMap<String, String> params = new HashMap<>();
					   params.put(
				                TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				                "UniqueID");
				        params.put(
				                TextToSpeech.Engine.KEY_PARAM_VOLUME,
				                volume);

				        textToSpeech.setSpeechRate(Speed);
				        textToSpeech.setPitch(Pitch);
					textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, params);
					if (engineToSet == "") {
						engineToSet = GetDefaultEngine();
					}
				}
				else
				{
					Error = "TTS Initialization failed!";
				}
				// Runs in both branches. The callback receives Error, which is empty after a
				// successful initialisation and holds the failure text after a failed one.
				UnityPlayer.UnitySendMessage(_gameObject, _callback, Error);
			}
		}
                ,engineToSet);
	}
	
	/**
	 * True for any of the available codes (language, language+country, language+country+variant),
	 * false for missing data or not supported; the name is mapped through ReturnLocaleFromString.
	 */
	public boolean IsLanguageAvailable(String locale) {
		if (textToSpeech==null)
			return false;
            Locale lanLocale = ReturnLocaleFromString(locale);
           
            int result = textToSpeech.isLanguageAvailable(lanLocale);
            return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * Same check, with the locale built from raw codes, e.g. ("en", "GB").
     */
    public boolean IsCustomLanguageAvailable(String lang, String country) {
		if (textToSpeech==null)
			return false;
            int result = textToSpeech.isLanguageAvailable(new Locale(lang, country));
            return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * Used by onInit to test the stored language against the freshly built engine.
     */
    private boolean IsLanguageAvailable(Locale locale) {
		if (textToSpeech==null)
			return false;

            int result = textToSpeech.isLanguageAvailable(locale);
            return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;


    }

    /**
     * Saves the engine's current language first so onInit can fall back to it. languageToSet is
     * stored even when the result is LANG_NOT_SUPPORTED, and the result code is returned as its
     * constant's name, or "" for any other code.
     */
    public String SetLanguage(String locale) {
			if (textToSpeech==null)
			return "";
			previousLanguage = textToSpeech.getLanguage();

            languageToSet = ReturnLocaleFromString(locale);

            int result = textToSpeech.setLanguage(languageToSet);
			if (result == TextToSpeech.LANG_AVAILABLE)
				return "LANG_AVAILABLE";
		    else if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE)
				return "LANG_COUNTRY_AVAILABLE"; 
			else if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
				return "LANG_COUNTRY_VAR_AVAILABLE"; 
			else if (result == TextToSpeech.LANG_MISSING_DATA)
				return "LANG_MISSING_DATA"; 
			else if (result == TextToSpeech.LANG_NOT_SUPPORTED)
				return "LANG_NOT_SUPPORTED"; 
			else 
				return "";
	}

	/**
	 * Gives the package name of the system's default engine.
	 */
	public String GetDefaultEngine() {
			if (textToSpeech == null)
				return "TTS ENGINE NOT INITIALIZED";
			return (textToSpeech.getDefaultEngine());
	}


	/**
	 * Returns a String[] of engine package names in the engine's list order, empty if none are
	 * installed.
	 */
	public Object GetInstalledEngines() {
		if (textToSpeech==null)
			return null;

	List<TextToSpeech.EngineInfo> engineList = textToSpeech.getEngines();
		String[] results = new String[engineList.size()];
    int counter = 0;
    for (TextToSpeech.EngineInfo info : engineList) {
        results[counter++] = info.name;
       }
	   return results;
	}


	/**
	 * Case-insensitive substring match on each engine's package name.
	 */
	public boolean IsGoogleTTSInstalled() {
		if (textToSpeech==null)
			return false;

	List<TextToSpeech.EngineInfo> engineList = textToSpeech.getEngines();
		
    for (TextToSpeech.EngineInfo info : engineList) {
       if (info.name.toLowerCase().trim().contains("com.google.android")) {
				return true;
		   }
       }
	  	return false;
	}


	/**
	 * When useGoogle is true, engineName is ignored. The first engine whose lowercased name contains
	 * the value wins, and an empty value matches the first engine. The choice only takes effect on
	 * the next engine construction.
	 */
	public boolean SetTTSEngineByName(String engineName, boolean useGoogle) {
		if (textToSpeech==null)
			return false;
		  // With useGoogle false, " Com.Example.Tts " becomes "com.example.tts" and matches any
		  // engine whose lowercased name contains it.
		  String value = engineName;
			if (useGoogle == true) {
				value = "com.google.android";
				}
				value = value.toLowerCase().trim();

	List<TextToSpeech.EngineInfo> engineList = textToSpeech.getEngines();
    for (TextToSpeech.EngineInfo info : engineList) {
       if (info.name.toLowerCase().trim().contains(value)) {
			// Stores the engine's full name, not the search text, so the next constructor receives
			// a valid package name.
			engineToSet = info.name;
			return true;
		   }
    }
	return false;
	}

	/**
	 * Empty until the first successful init or a matching SetTTSEngineByName call.
	 */
	public String GetCurrentlySelectedEngine() {
			return engineToSet;
	}

    public String SetLanguageFromCustomLocale(String lang, String country) {
			if (textToSpeech==null)
			return "";
		// Same flow as SetLanguage, with the locale built from raw language and country codes.
		previousLanguage = textToSpeech.getLanguage();

            languageToSet = new Locale(lang, country);

            int result = textToSpeech.setLanguage(languageToSet);
			if (result == TextToSpeech.LANG_AVAILABLE)
				return "LANG_AVAILABLE";
		    else if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE)
				return "LANG_COUNTRY_AVAILABLE"; 
			else if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
				return "LANG_COUNTRY_VAR_AVAILABLE"; 
			else if (result == TextToSpeech.LANG_MISSING_DATA)
				return "LANG_MISSING_DATA"; 
			else if (result == TextToSpeech.LANG_NOT_SUPPORTED)
				return "LANG_NOT_SUPPORTED"; 
			else 
				return "";
	}

  /**
   * Returns null, not an empty array, when the engine has no voices; names follow the set's
   * iteration order.
   */
  public String[] GetVoices() {
		if (textToSpeech ==null)
			return null;
    Set<Voice> voices = textToSpeech.getVoices();
        if (voices == null||voices.size() == 0) {
            return null;
        }
        String[] voiceNames = new String[voices.size()];
        int counter = 0;
        for (Voice voice : voices) {
            voiceNames[counter++] = voice.getName();
        }

        return voiceNames;
    }

    /**
     * Exact, case-sensitive match on the voice name. The voice is kept only if the engine accepts
     * it, and onInit reapplies it to each new engine.
     */
    public boolean SetVoice(String name) {
		if (textToSpeech ==null)
			return false;
            if (name == null || name.isEmpty()) {
                return false;
            }
            Voice voiceObj = null;
            Set<Voice> voices = textToSpeech.getVoices();
            if (voices == null) {
                return false;
            }
            for (Voice v : voices) {
                if (v.getName().equals(name)) {
                    voiceObj = v;
                    break;
                }
            }
            if (voiceObj == null) {
                return false;
            }

            int result = textToSpeech.setVoice(voiceObj);
            if (result == TextToSpeech.SUCCESS) {
                voiceToSet = voiceObj;
                return true;
            }
            return false;
    }

    /**
     * With no stored voice, onInit skips setVoice, so the new engine picks a voice from the
     * language alone.
     */
    public void SetDefaultVoice() {
        voiceToSet = null;
    }

	/**
	 * Maps the fixed names below to locales; any other name yields null, and a null name throws
	 * NullPointerException from the string switch.
	 */
	private Locale ReturnLocaleFromString(String locale) {
		Locale lanLocale = null;
		switch (locale) {
            case "ENGLISH_UK":
                lanLocale = Locale.UK;
                break;
            case "ENGLISH_US":
                lanLocale = Locale.US;
                break;
            case "GERMAN":
                lanLocale = Locale.GERMAN;
                break;
            case "FRENCH":
                lanLocale = Locale.FRENCH;
                break;
            case "ITALIAN":
                lanLocale = Locale.ITALIAN;
                break;
            case "SPANISH":
                lanLocale = new Locale("spa", "es");
                break;
            case "CHINESE":
                lanLocale = Locale.CHINESE;
                break;
            case "JAPANESE":
                lanLocale = Locale.JAPANESE;
                break;
            case "KOREAN":
                lanLocale = Locale.KOREAN;
                break;
            case "SYSTEM_DEFAULT":
                // Reads from the current engine, so this case needs an engine to exist.
                lanLocale = textToSpeech.getDefaultLanguage();
                break;
		}

		return lanLocale;
	}

	/**
	 * Calls onDone directly after stop() so isSpeaking clears and the done callback fires; the id
	 * passed is ignored by the listener.
	 */
	public void StopSpeech()
	{
		if (textToSpeech != null)
		{
			textToSpeech.stop();
			if (utteranceProgressListener != null) {
				utteranceProgressListener.onDone("DUMMY UTTERANCE ID");
			}
		} 
	}

	/**
	 * Reports the static flag kept by speak calls and the listener, not a query to the engine.
	 */
	public boolean IsSpeaking()
	{
		
		if (textToSpeech == null)
		{
			Log.d("UNITY","TextToSpeech object is null");
			return false;
		} 
		return isSpeaking;

	}

	/**
	 * A null or empty path reports "false" at once and leaves the current engine running.
	 */
	public void SynthesizeToFile(String message, String qualifiedFilePath, String gameObject, String callback)
	{
		_gameObject = gameObject;
		_callback = callback;
		if (qualifiedFilePath == null || qualifiedFilePath.isEmpty())
		{
			UnityPlayer.UnitySendMessage(_gameObject, _callback, "false");
			return;
		}
		textToSpeak = message;
		final String volume = this.volume;
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		textToSpeech = new TextToSpeech(this.context, new TextToSpeech.OnInitListener()
		{
			public void onInit(int status)
			{
				if (status == TextToSpeech.SUCCESS)
				{
					if (languageToSet == null) {
						textToSpeech.setLanguage(textToSpeech.getDefaultLanguage());
						
					} else if (!IsLanguageAvailable(languageToSet)) {
						textToSpeech.setLanguage(previousLanguage);
						
					} else if (IsLanguageAvailable(languageToSet)) {
						textToSpeech.setLanguage(languageToSet);
						
					}
					if (voiceToSet != null) {
							textToSpeech.setVoice(voiceToSet);
						  }


					HashMap<String, String> params = new HashMap<>();
					   // Here the utterance id is the message text itself.
					   params.put(
				                TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				                textToSpeak);
				        params.put(
				                TextToSpeech.Engine.KEY_PARAM_VOLUME,
				                volume);

				        textToSpeech.setSpeechRate(Speed);
				        textToSpeech.setPitch(Pitch);
					// SUCCESS means the request was queued; the file is written afterwards, so
					// "true" does not mean the file is complete. This engine gets no progress
					// listener and isSpeaking is left unchanged.
					int result = textToSpeech.synthesizeToFile(textToSpeak, params, qualifiedFilePath);

					if (engineToSet == "") {
						engineToSet = GetDefaultEngine();
					}

					if (result == TextToSpeech.SUCCESS) {
						UnityPlayer.UnitySendMessage(_gameObject, _callback, "true");
					} else {
						UnityPlayer.UnitySendMessage(_gameObject, _callback, "false");
					}
				}
				else
				{
					UnityPlayer.UnitySendMessage(_gameObject, _callback, "false");
				}
			}
		}
                ,engineToSet);
	}

	/**
	 * One listener object is attached to each new speaking engine in turn; it ignores utteranceId
	 * and sends fixed messages to utteranceGameObject.
	 */
	UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
		public void onStart(String utteranceId) {
			isSpeaking = true;
			if (!"null".equals(onUtteranceStartedListener) && !"".equals(onUtteranceStartedListener)) {
				UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceStartedListener, "Utterance started");
			}
		}

        @Override
        public void onError(String utteranceId) {
			isSpeaking = false;
			if (!"null".equals(onUtteranceErrorListener) && !"".equals(onUtteranceErrorListener)) {
				UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceErrorListener, "Utterance error");
			}
        }

        @Override
        public void onDone(String utteranceId) {
			isSpeaking = false;
			if (!"null".equals(onUtteranceDoneListener) && !"".equals(onUtteranceDoneListener)) {
				UnityPlayer.UnitySendMessage(utteranceGameObject, onUtteranceDoneListener, "Utterance completed");
			}
        }
    };

	/**
	 * Pass "null" or an empty string for an event to disable it; all three events go to the same
	 * game object.
	 */
	public void RegisterUtteranceListeners(String gameObject, String onUtteranceStartedMethod, String onUtteranceErrorMethod, String onUtteranceDoneMethod) {
		onUtteranceStartedListener = onUtteranceStartedMethod;
		onUtteranceErrorListener = onUtteranceErrorMethod;
		onUtteranceDoneListener = onUtteranceDoneMethod;
		utteranceGameObject = gameObject;
	}

}
