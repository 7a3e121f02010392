/*
 * Runs one spoken request end to end with all listeners registered, then prints the text the
 * engine spoke and every message the game was sent, without asserting anything.
 */
package com.lannonor.texttospeech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the game's part: Unity's C# takes the plug-in, hands it the activity and asks it to speak.
 * Robolectric stands in for the device; its speech engine reports ready when told to.
 * Run: mvn -q test -Dtest=UnityHostExample -Dtext="..."
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void speak()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TTS tts = TTS.instance();
		tts.setContext(activity);
		tts.RegisterUtteranceListeners("Speaker", "OnStarted", "OnError", "OnDone");
		// The text comes from the system property text, set with -Dtext, or else a default line.
		tts.SpeakWithCallback(System.getProperty("text", "Hello from the game."), "Speaker", "OnSpoken");

		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Init makes the engine speak, and idling the main looper then delivers the queued start
		// and done messages.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Spoken: " + shadowOf(engine).getLastSpokenText());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			System.out.println("Unity got: " + item.msg);
		}
	}
}
