/*
 * Starts the app once against a real EWB and reports the result. The address is written before the
 * activity is built, so startup reads it. The main looper is then pumped by hand so that work
 * finished on background threads can reach the UI.
 */
package com.pelrotro.activitytofragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start of the app under Robolectric, its host here; its name keeps it out of the plain test
 * run. It puts the EWB's address (-Dewb, default 127.0.0.1) into the settings, builds
 * MainActivity, plays the TTS engine's part, lets the main looper run for some seconds, then
 * prints what the app spoke and what tab Vocal shows.
 * Run: mvn -q test -Dtest=Avvio [-Dewb=address]
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() throws InterruptedException {
        // commit() writes synchronously, so the address is already stored when MainActivity is
        // built below.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("ip_esterno_ewb", System.getProperty("ewb", "127.0.0.1")).commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the init listener held by the shadow with SUCCESS, so the app completes its TTS
        // setup. The Italian availability added above is what lets its language choice succeed.
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Fifty rounds of idle plus 100 ms sleep give about five seconds for connections and
        // replies to post their results to the main thread.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Detto: " + shadowOf(activity.tts).getSpokenTextList());
        System.out.println("Vocal: " + ((TextView) activity.findViewById(R.id.stato_connessione)).getText()
                + " " + ((TextView) activity.findViewById(R.id.testo_messaggi)).getText());
    }
}
