/*
 * The announcement channel on the stand-in: a minute after the app comes to the foreground the
 * newest announcement for the device's language is fetched and shown in its dialog; an image with
 * a relative address is resolved to the channel's content folder and kept.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ServerAnnouncementsTest {
    /** ReaderApplication starts Diagnostics as the activity starts. */
    @Rule public final FreshSingletons fresh = new FreshSingletons();

    @Config(application = ReaderApplication.class)
    @Test public void announcementShownAfterAMinute() throws Exception {
        StandIns.start();
        Robolectric.buildActivity(CatalogActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Dialog shown = null;
        for (long end = System.currentTimeMillis() + 20_000; !(shown instanceof AnnouncementDialog); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowDialog.getLatestDialog();
        }
        assertTrue(shown.isShowing());
        WebView page = shown.getWindow().getDecorView().findViewWithTag("announcement-html");
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Welcome</h1>"));
    }

    @Test public void relativeImageSurvives() {
        String html = AnnouncementHtml.prepare("<p><img src=\"banner.png\" alt=\"Banner\"></p>");
        assertTrue(html, html.contains("<img src=\"https://books.example/announcements/android/content/banner.png\""));
    }
}
