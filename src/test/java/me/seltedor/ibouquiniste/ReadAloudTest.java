/*
 * Read aloud on a text book, started with the reader's speech button, over Robolectric's
 * TextToSpeech, whose engine is ready once the test fires its onInit: speech starts the playback
 * service and reads the book from the page to its end; the Stop action of the service's
 * notification ends it mid-book; a voice picked from the detailed settings is kept.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ReaderScreen screen;
    private View speech;

    /** One paragraph: Robolectric's engine cannot play the silent pause the reader puts between paragraphs. */
    @Before public void open() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of()));
        screen = new ReaderScreen(ReaderScreen.importBook("One two three four.".getBytes(StandardCharsets.UTF_8), "speech.txt"));
        speech = screen.reader.findViewById(android.R.id.content).findViewWithTag("reading-speech");
    }

    /** The engine of the reader's speech, ready now. */
    private static TextToSpeech engineReady() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test public void readsTheBookInTheBackgroundService() {
        speech.performClick();
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(SpeechPlaybackService.class.getName(), service.getComponent().getClassName());
        assertEquals(context.getString(R.string.stop_speech), speech.getContentDescription());
        TextToSpeech engine = engineReady();
        shadowOf(Looper.getMainLooper()).idle();
        // The voice gives no word ranges, so each word is spoken on its own; the book's end stops speech.
        assertEquals(List.of("One", "two", "three", "four."), shadowOf(engine).getSpokenTextList());
        assertEquals(context.getString(R.string.speech), speech.getContentDescription());
    }

    @Test public void notificationStopEndsSpeech() {
        speech.performClick();
        Intent started = shadowOf((Application) context).getNextStartedService();
        // The service comes up while the engine loads; Robolectric's controller runs the looper.
        SpeechPlaybackService service = Robolectric.buildService(SpeechPlaybackService.class, started).create().startCommand(0, 1).get();
        assertTrue(service.holdsWakeLock());
        TextToSpeech engine = engineReady();
        for (int task = 0; task < 100 && shadowOf(engine).getSpokenTextList().isEmpty(); task++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        var stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(context.getString(R.string.stop_speech), stop.title.toString());
        service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("One"), shadowOf(engine).getSpokenTextList());
        assertEquals(context.getString(R.string.speech), speech.getContentDescription());
        assertFalse(service.holdsWakeLock());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void voicePickedInDetailedSettingsIsKept() {
        screen.reader.findViewById(android.R.id.content).findViewWithTag("reading-detailed-settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        settings.findViewWithTag("setting-row-speechVoice").performClick();
        engineReady();
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 0 is the automatic choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("en-us-local", context.getSharedPreferences("reader", Context.MODE_PRIVATE).getString("speechVoice", ""));
        assertEquals("en-us-local", ((TextView) settings.findViewWithTag("setting-speechVoice")).getText().toString());
    }
}
