/*
 * The settings dialog's artwork: every image the dialog and its toolbar buttons take from
 * manifest.json, and the basic panel built from phone-en.json and from phone-ru.json with all its
 * buttons, the paper button opening the paper choice.
 */
package me.seltedor.ibouquiniste.settingsui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.ReaderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, so SettingsArtwork and ClassicSettings get a real application context
 * and activity; the first test loads the images, and the second builds the dialog in each language
 * and checks its views.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicSettingsArtworkTest {
    @Test public void manifestImages() {
        var artwork = new SettingsArtwork(RuntimeEnvironment.getApplication());
        // A positive intrinsic width needs an image decoded with a real size, not just a returned
        // object; the assertion message names the image that failed.
        for (String name : new String[]{"lineInPlain.jpg", "settingsMenuBack.png", "settingsMenuBackiPhone.png",
                "lineInTOC.png", "BookPageMarker.png", "settings.png", "settingsActive.png",
                "extendedSettings.png", "extendedSettingsActive.png"})
            assertTrue(name, artwork.named(name).getIntrinsicWidth() > 0);
        // Paper icons 1 through 9 are checked, both ends included.
        for (int paper = 1; paper <= 9; paper++)
            assertTrue(artwork.named("paperIcon" + paper + ".jpg").getIntrinsicWidth() > 0);
    }

    @Test public void basicPanels() {
        for (String language : new String[]{"en", "ru"}) {
            // The locale is switched before the activity is built, so the dialog is built under
            // that language.
            RuntimeEnvironment.setQualifiers(language);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The listener does nothing because the test only checks which views exist.
            var settings = new ClassicSettings(activity, new ReaderOptions(), BookDocument.Kind.TEXT, false, options -> {});
            settings.show();
            // Running the queued main-looper work lets anything that show posted finish before the
            // views are looked up.
            shadowOf(Looper.getMainLooper()).idle();
            View root = settings.getWindow().getDecorView();
            for (String id : new String[]{"buttonOffsetsSmall", "buttonOffsetsMedium", "buttonOffsetsBig",
                    "buttonFontSmall", "buttonFontMedium", "buttonFontBig", "buttonAbzacNo", "buttonAbzacSmall",
                    "buttonAbzacBig", "fontNameButton"})
                assertNotNull(language + " " + id, root.findViewWithTag(id));
            // The paper choice must land in the same window, because paper-9 is searched for under
            // the same decor view.
            root.findViewWithTag("paperTypeButton").performClick();
            assertNotNull(language, root.findViewWithTag("paper-9"));
            // Dismissing at once clears this dialog before the next language builds its own.
            settings.dismissImmediately();
        }
    }
}
