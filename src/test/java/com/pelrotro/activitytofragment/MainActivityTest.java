package com.pelrotro.activitytofragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void avvio_quattroSchedeESaluto() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ITALIAN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        String[] titoli = {"Vocal", "Mappa", "Set", "Tele comando"};
        assertEquals(titoli.length, tabs.getTabCount());
        for (int i = 0; i < titoli.length; i++) {
            assertEquals(titoli[i], tabs.getTabAt(i).getText().toString());
        }
        shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(activity.tts).getSpokenTextList().contains("evolus vocale pronto"));
    }
}
