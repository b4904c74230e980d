/*
 * The version policy on the stand-in, fetched when the app comes to the foreground: a minimum
 * above the installed build blocks the app (input is swallowed and the update screen opens, which
 * back cannot leave), and a newer latest version is offered in a prompt whose store button opens
 * the listing.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandIns;
import stubs.server.VersionPolicy;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
public class AppUpdatesTest {
    /** ReaderApplication starts Diagnostics as the activity starts. */
    @Rule public final FreshSingletons fresh = new FreshSingletons();

    @Before public void standIns() throws Exception {
        StandIns.start();
    }

    /** The policy is a static of the stand-in, so later tests get the open one back. */
    @After public void openPolicy() {
        VersionPolicy.set(1, 0);
    }

    @Test public void requiredUpdateBlocksTheApp() throws Exception {
        VersionPolicy.set(200, 0);
        Activity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        Intent update = MainLooper.await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(UpdateRequiredActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());

        UpdateRequiredActivity required = Robolectric.buildActivity(UpdateRequiredActivity.class, update).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        required.onBackPressed();
        assertFalse(required.isFinishing());
    }

    @Test public void optionalUpdateIsOffered() throws Exception {
        VersionPolicy.set(1, 200);
        Activity screen = Robolectric.buildActivity(DiagnosticsActivity.class).setup().windowFocusChanged(true).get();
        AlertDialog prompt = MainLooper.await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(screen.getString(R.string.optional_update_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.reader",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertFalse(prompt.isShowing());
    }
}
