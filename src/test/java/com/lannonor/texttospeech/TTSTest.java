/*
 * Drives the TTS plug-in under Robolectric, with the shadow speech engine acting as the device and
 * the UnityPlayer stub's log acting as the game. Each test follows the same order: a plug-in call
 * such as Speak builds an engine, start() then fires that engine's init callback with a chosen
 * status, and only after that do speech, settings and callbacks show. Messages the engine queues,
 * such as utterance start and done, reach the game only when idle() runs the main looper. unity()
 * reads back what the game was sent, in order, which the list assertions compare.
 */
package com.lannonor.texttospeech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TTSTest
{
	private Activity activity;
	private TTS tts;

	@Before
	public void setUp()
	{
		// setup() takes the activity through create, start and resume, so it can serve as the
		// context that engines and toasts need.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		tts = new TTS();
		tts.setContext(activity);
	}

	/** Does the engine's part: reports its start, and returns the engine. */
	private TextToSpeech start(int status)
	{
		// Picks the engine built by the plug-in's most recent call, so start must follow that call
		// and come before the next one.
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(status);
		return engine;
	}

	private static void idle()
	{
		// Runs everything queued on the main looper; as the assertions after idle() show, the
		// engine's utterance callbacks wait there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the game received, as the Unity stand-in logged it. */
	private static List<String> unity()
	{
		List<String> messages = new ArrayList<>();
		// The list keeps logging order, so comparing lists also checks the order of messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void speakUsesTheSettingsOfTheCallAndReportsSpeaking()
	{
		// isSpeaking is static in TTS, so it is set false here rather than relied on to start
		// fresh.
		ReflectionHelpers.setStaticField(TTS.class, "isSpeaking", false);
		tts.volume = "0.5";
		tts.Speed = 1.5f;
		tts.Pitch = 0.8f;
		tts.Speak("Hello there");
		// Changing volume after Speak but before the engine starts must not matter: the assertions
		// below expect the 0.5 given at the call, not 0.1.
		tts.volume = "0.1";
		TextToSpeech engine = start(TextToSpeech.SUCCESS);

		assertEquals("Hello there", shadowOf(engine).getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
		Bundle params = ShadowTextToSpeech.getLastParams();
		assertEquals("UniqueID", params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		assertEquals(0.5f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
		// Rate and pitch are not in the speak params but in the engine's private mParams, where
		// setSpeechRate and setPitch store the float times 100: 1.5 gives 150 and 0.8 gives 80.
		Bundle engineParams = ReflectionHelpers.getField(engine, "mParams");
		assertEquals(150, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(80, engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		// Speaking is reported from a successful speak until idle() runs what the engine queued.
		assertTrue(tts.IsSpeaking());
		idle();
		assertFalse(tts.IsSpeaking());
		// A second Speak replaces the engine: the old one is shut down, not reused.
		tts.Speak("Again");
		assertTrue(shadowOf(engine).isShutdown());
	}

	@Test
	public void speakWithCallbackAnswersTheGameObject()
	{
		tts.SpeakWithCallback("One", "Speaker", "OnSpoken");
		TextToSpeech first = start(TextToSpeech.SUCCESS);
		assertEquals("One", shadowOf(first).getLastSpokenText());
		tts.SpeakWithCallback("Two", "Speaker", "OnSpoken");
		// The new request shuts down the first engine; its replacement is started with ERROR, so
		// nothing is spoken.
		assertTrue(shadowOf(first).isShutdown());
		assertNull(shadowOf(start(TextToSpeech.ERROR)).getLastSpokenText());

		// Success answers with an empty string and failure with a text the game can show, both to
		// the same method.
		assertEquals(Arrays.asList("Speaker.OnSpoken(\"\")",
				"Speaker.OnSpoken(\"TTS Initialization failed!\")"), unity());
	}

	@Test
	public void languagesAreFoundChosenAndUsedForTheNextSpeech()
	{
		tts.Speak("First");
		start(TextToSpeech.SUCCESS);
		// The shadow matches a locale against this list by language, then country, then variant:
		// de-AT shares only the language with GERMAN, giving LANG_AVAILABLE, while GERMAN itself
		// matches in all three, giving LANG_COUNTRY_VAR_AVAILABLE.
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);

		assertTrue(tts.IsLanguageAvailable("GERMAN"));
		assertFalse(tts.IsLanguageAvailable("FRENCH"));
		assertTrue(tts.IsCustomLanguageAvailable("de", "AT"));
		assertFalse(tts.IsCustomLanguageAvailable("fr", "FR"));
		assertEquals("LANG_AVAILABLE", tts.SetLanguageFromCustomLocale("de", "AT"));
		assertEquals("LANG_COUNTRY_VAR_AVAILABLE", tts.SetLanguage("GERMAN"));

		// The language set last, GERMAN, is carried to the engine that the next Speak builds.
		tts.Speak("Zweite");
		assertEquals(Locale.GERMAN, shadowOf(start(TextToSpeech.SUCCESS)).getCurrentLanguage());
	}

	@Test
	public void aLanguageTheEngineLacksIsNotApplied()
	{
		tts.Speak("First");
		start(TextToSpeech.SUCCESS);
		// FRENCH is not registered, so it is reported unsupported and the next engine gets no
		// language at all.
		assertEquals("LANG_NOT_SUPPORTED", tts.SetLanguage("FRENCH"));

		tts.Speak("Second");
		assertNull(shadowOf(start(TextToSpeech.SUCCESS)).getCurrentLanguage());
	}

	@Test
	public void setLanguageNamesEachCodeOfTheEngine()
	{
		tts.Speak("First");
		start(TextToSpeech.SUCCESS);
		ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
		ShadowTextToSpeech.addLanguageAvailability(new Locale("it", "", "POSIX"));

		// With en-GB registered, en-US matches on language only; the Italian entry with variant
		// POSIX matches on language and the empty country but not on the variant.
		assertEquals("LANG_AVAILABLE", tts.SetLanguage("ENGLISH_US"));
		assertEquals("LANG_COUNTRY_AVAILABLE", tts.SetLanguage("ITALIAN"));
		assertEquals("LANG_NOT_SUPPORTED", tts.SetLanguage("KOREAN"));
		assertEquals("LANG_NOT_SUPPORTED", tts.SetLanguageFromCustomLocale("ko", "KR"));
	}

	@Test
	public void eachLanguageNameGivesItsLocale()
	{
		tts.Speak("First");
		TextToSpeech engine = start(TextToSpeech.SUCCESS);
		// Names and locales pair by index; the assert message is the name, so a failure points at
		// the mismatched entry.
		String[] names = {"ENGLISH_UK", "ENGLISH_US", "GERMAN", "FRENCH", "ITALIAN", "SPANISH",
				"CHINESE", "JAPANESE", "KOREAN", "SYSTEM_DEFAULT", "KLINGON"};
		Locale[] locales = {Locale.UK, Locale.US, Locale.GERMAN, Locale.FRENCH, Locale.ITALIAN,
				new Locale("spa", "es"), Locale.CHINESE, Locale.JAPANESE, Locale.KOREAN,
				engine.getDefaultLanguage(), null};
		for (int i = 0; i < names.length; i++)
		{
			// None of these is registered, yet the current engine is expected to receive each one;
			// availability only decides what carries to the next engine.
			tts.SetLanguage(names[i]);
			assertEquals(names[i], locales[i], shadowOf(engine).getCurrentLanguage());
		}
	}

	private void installEngine(String packageName)
	{
		// The package manager lists a speech engine as a service that answers the TTS service
		// action in the default category, and installEngine registers just that.
		ComponentName service = new ComponentName(packageName, packageName + ".SpeechService");
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(service, filter);
	}

	@Test
	public void enginesAreListedAndTheSelectedOneIsUsedNext() throws Exception
	{
		installEngine("com.example.speech");
		// Setting the secure default synth makes this package the engine reported as the default.
		Settings.Secure.putString(activity.getContentResolver(),
				Settings.Secure.TTS_DEFAULT_SYNTH, "com.example.speech");
		tts.Speak("First");
		start(TextToSpeech.SUCCESS);
		// Google's engine is looked for among the installed ones, so this stays false until it is
		// installed below.
		assertFalse(tts.IsGoogleTTSInstalled());
		assertEquals("com.example.speech", tts.GetCurrentlySelectedEngine());

		installEngine("com.google.android.tts");
		List<Object> engines = Arrays.asList((Object[]) tts.GetInstalledEngines());
		assertEquals(2, engines.size());
		assertTrue(engines.contains("com.google.android.tts"));
		assertTrue(tts.IsGoogleTTSInstalled());
		assertEquals("com.example.speech", tts.GetDefaultEngine());

		// Names match part of a package name regardless of case: GOOGLE finds
		// com.google.android.tts and Example finds com.example.speech.
		assertTrue(tts.SetTTSEngineByName("GOOGLE", false));
		assertEquals("com.google.android.tts", tts.GetCurrentlySelectedEngine());
		assertTrue(tts.SetTTSEngineByName("Example", false));
		// With false, an unmatched name fails and leaves the selection unchanged; with true, it
		// falls back to Google's engine and succeeds.
		assertFalse(tts.SetTTSEngineByName("missing", false));
		assertEquals("com.example.speech", tts.GetCurrentlySelectedEngine());
		assertTrue(tts.SetTTSEngineByName("missing", true));
		assertEquals("com.google.android.tts", tts.GetCurrentlySelectedEngine());

		// mRequestedEngine records the engine a TextToSpeech was built for, which shows that the
		// selection reaches the next engine.
		tts.Speak("Second");
		assertEquals("com.google.android.tts", ReflectionHelpers.getField(
				ShadowTextToSpeech.getLastTextToSpeechInstance(), "mRequestedEngine"));
	}

	@Test
	public void aVoiceChosenByNameIsUsedUntilTheDefaultIsAsked()
	{
		tts.Speak("First");
		start(TextToSpeech.SUCCESS);
		// With no voices, the plug-in answers null rather than an empty array.
		assertNull(tts.GetVoices());
		Voice low = new Voice("en-us-low", Locale.US, 300, 300, false, Collections.emptySet());
		Voice high = new Voice("en-us-high", Locale.US, 300, 300, false, Collections.emptySet());
		ShadowTextToSpeech.addVoice(low);
		ShadowTextToSpeech.addVoice(high);

		List<String> names = Arrays.asList(tts.GetVoices());
		assertEquals(2, names.size());
		assertTrue(names.containsAll(Arrays.asList("en-us-low", "en-us-high")));
		// Voice names must match exactly, case included, and an empty name never matches.
		assertFalse(tts.SetVoice("EN-US-HIGH"));
		assertFalse(tts.SetVoice(""));
		assertTrue(tts.SetVoice("en-us-high"));

		tts.Speak("Second");
		assertSame(high, shadowOf(start(TextToSpeech.SUCCESS)).getCurrentVoice());
		// SetDefaultVoice drops the chosen voice, so the next engine has none.
		tts.SetDefaultVoice();
		tts.Speak("Third");
		assertNull(shadowOf(start(TextToSpeech.SUCCESS)).getCurrentVoice());
	}

	/** A device's engine that is not yet bound answers null for its voices. */
	@Implements(TextToSpeech.class)
	public static class ShadowUnboundTextToSpeech extends ShadowTextToSpeech
	{
		@Implementation
		protected Set<Voice> getVoices()
		{
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowUnboundTextToSpeech.class)
	public void noVoiceIsSetWhileTheEngineListsNone()
	{
		tts.Speak("First");
		// No start() runs, so the engine is never initialized, and SetVoice must still answer
		// false when no voice list comes back.
		assertFalse(tts.SetVoice("en-us-high"));
	}

	@Test
	public void stopSpeechStopsTheEngineAndReportsDone()
	{
		// The string "null" leaves a callback unset, so only OnDone is wired here.
		tts.RegisterUtteranceListeners("Speaker", "null", "null", "OnDone");
		tts.Speak("Long text");
		TextToSpeech engine = start(TextToSpeech.SUCCESS);
		assertTrue(tts.IsSpeaking());

		// No idle() has run, so the single OnDone message comes from StopSpeech itself and not
		// from anything the engine queued.
		tts.StopSpeech();
		assertTrue(shadowOf(engine).isStopped());
		assertFalse(tts.IsSpeaking());
		assertEquals(Arrays.asList("Speaker.OnDone(\"Utterance completed\")"), unity());
	}

	@Test
	public void synthesizeToFileWritesTheTextAndAnswers() throws Exception
	{
		File file = File.createTempFile("speech", ".wav");
		file.deleteOnExit();
		tts.SynthesizeToFile("Saved words", file.getPath(), "Recorder", "OnSaved");
		start(TextToSpeech.SUCCESS);
		// The shadow engine is expected to write the text into the file; trim drops any whitespace
		// around it.
		assertEquals("Saved words", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());

		TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// An empty path answers false at once and builds no engine, as the unchanged last instance
		// shows.
		tts.SynthesizeToFile("Nowhere", "", "Recorder", "OnSaved");
		assertSame(last, ShadowTextToSpeech.getLastTextToSpeechInstance());
		// A usable path builds a new engine and shuts down the previous one; starting it with
		// ERROR answers false.
		tts.SynthesizeToFile("Broken", file.getPath(), "Recorder", "OnSaved");
		assertTrue(shadowOf(last).isShutdown());
		start(TextToSpeech.ERROR);

		assertEquals(Arrays.asList("Recorder.OnSaved(\"true\")", "Recorder.OnSaved(\"false\")",
				"Recorder.OnSaved(\"false\")"), unity());
	}

	@Test
	public void utteranceListenersReachTheNamedMethodsOnly()
	{
		tts.RegisterUtteranceListeners("Speaker", "OnStarted", "OnError", "OnDone");
		tts.Speak("Heard");
		// onError is fired by hand before idle(), so the error message is logged first and the
		// queued start and done follow it.
		shadowOf(start(TextToSpeech.SUCCESS)).getUtteranceProgressListener().onError("UniqueID");
		idle();
		assertEquals(Arrays.asList("Speaker.OnError(\"Utterance error\")",
				"Speaker.OnStarted(\"Utterance started\")", "Speaker.OnDone(\"Utterance completed\")"), unity());

		// Empty strings and "null" both leave a callback unset, so the second round adds nothing
		// to the three messages.
		tts.RegisterUtteranceListeners("Speaker", "", "null", "");
		tts.Speak("Unheard");
		shadowOf(start(TextToSpeech.SUCCESS)).getUtteranceProgressListener().onError("UniqueID");
		idle();
		assertEquals(3, unity().size());
	}

	@Test
	public void showMessageShowsALongToast()
	{
		tts.showMessage("Level complete");
		assertEquals("Level complete", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void beforeAnyEngineQueriesAndSettersAnswerEmpty()
	{
		// With the static engine cleared, every call below meets the case where no engine exists.
		ReflectionHelpers.setStaticField(TTS.class, "textToSpeech", null);
		// instance() is expected to return the object setUp built, not a new one.
		TTS game = TTS.instance();
		assertSame(tts, game);

		assertFalse(game.IsLanguageAvailable("GERMAN"));
		assertFalse(game.IsCustomLanguageAvailable("de", "DE"));
		// Setters answer an empty string, queries answer false or null, GetDefaultEngine answers a
		// fixed message, and StopSpeech sends the game nothing.
		assertEquals("", game.SetLanguage("GERMAN"));
		assertEquals("", game.SetLanguageFromCustomLocale("de", "DE"));
		assertEquals("TTS ENGINE NOT INITIALIZED", game.GetDefaultEngine());
		assertNull(game.GetInstalledEngines());
		assertFalse(game.IsGoogleTTSInstalled());
		assertFalse(game.SetTTSEngineByName("", true));
		assertEquals("", game.GetCurrentlySelectedEngine());
		assertNull(game.GetVoices());
		assertFalse(game.SetVoice("en-us-high"));
		assertFalse(game.IsSpeaking());
		game.StopSpeech();
		assertTrue(unity().isEmpty());
	}
}
