/*
 * The reader's settings on a text book, opened from the header's buttons: the basic panel's margin
 * preset and paper choice, and the detailed panel's switch, segment and slider rows, each saved to
 * the reader preferences, with a page-style change laying the page out again; then brightness, set
 * by a vertical drag on the page and by the detailed panel's slider and manual switch, and the
 * rotation lock and keep-awake switches, applied to the reader's window; and a font imported from
 * the basic panel's font list, through the document picker with request 44, stored in files/fonts
 * and selected, or refused when no typeface loads from it.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.seltedor.ibouquiniste.library.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingSettingsTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("reader", Context.MODE_PRIVATE);
    private ReaderScreen screen;

    @Before public void open() throws Exception {
        screen = new ReaderScreen(ReaderScreen.importBook("One two three four.".getBytes(StandardCharsets.UTF_8), "settings.txt"));
    }

    /** Opens the panel behind the header button with this tag and gives its window. */
    private View panel(String button) {
        screen.reader.findViewById(android.R.id.content).findViewWithTag(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Moves the slider with this tag one key step to the right and gives the step. */
    private static int step(View panel, String slider) {
        SeekBar bar = panel.findViewWithTag(slider);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        return bar.getKeyProgressIncrement();
    }

    @Test public void basicPanel() throws Exception {
        var page = screen.reader.textReader();
        View panel = panel("reading-basic-settings");
        panel.findViewWithTag("buttonOffsetsBig").performClick();
        assertEquals(40, preferences.getInt("margin", 0));
        panel.findViewWithTag("paperTypeButton").performClick();
        panel.findViewWithTag("paper-9").performClick();
        assertEquals(9, preferences.getInt("paper", 0));
        assertTrue(preferences.getBoolean("night", false));
        screen.await(() -> screen.ready() && screen.reader.textReader() != page);
    }

    @Test public void detailedPanel() {
        View panel = panel("reading-detailed-settings");
        panel.findViewWithTag("setting-row-justify").performClick();
        assertFalse(preferences.getBoolean("justify", true));
        panel.findViewWithTag("animation-1").performClick();
        assertEquals("slide", preferences.getString("animation", ""));
        int step = step(panel, "setting-fontSize");
        assertEquals(22 + step, preferences.getInt("fontSize", 0));
    }

    @Test public void brightnessAndWindow() {
        var window = screen.reader.getWindow();
        // Drags up the middle of the page. A real page's WebView takes the touches on it;
        // Robolectric's is not laid out, so its layer is made to.
        ((View) ReaderScreen.web(screen.reader.textReader()).getParent()).setClickable(true);
        View page = screen.reader.findViewById(android.R.id.content);
        long down = SystemClock.uptimeMillis();
        float x = page.getWidth() / 2f, y = page.getHeight() * .6f;
        for (float to : new float[]{y, y - 40, y - 100})
            screen.reader.dispatchTouchEvent(MotionEvent.obtain(down, down, to == y ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, to, 0));
        screen.reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y - 100, 0));
        int dragged = preferences.getInt("brightness", 0);
        assertTrue(String.valueOf(dragged), dragged > 50);
        assertEquals(dragged / 100f, window.getAttributes().screenBrightness, 1e-6);

        View panel = panel("reading-detailed-settings");
        int level = dragged + step(panel, "setting-brightness");
        assertEquals(level, preferences.getInt("brightness", 0));
        assertEquals(level / 100f, window.getAttributes().screenBrightness, 1e-6);
        panel.findViewWithTag("setting-row-manualBrightness").performClick();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.getAttributes().screenBrightness, 0);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.reader.getRequestedOrientation());
        panel.findViewWithTag("setting-row-orientation").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.reader.getRequestedOrientation());
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        panel.findViewWithTag("setting-row-keepAwake").performClick();
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void importedFontIsStoredAndSelected() throws Exception {
        // The picked document: a copy of a bundled TTF under a name of its own.
        Context context = RuntimeEnvironment.getApplication();
        byte[] font;
        try (InputStream asset = context.getAssets().open("fonts/dejavusans/regular.ttf")) {
            font = asset.readAllBytes();
        }
        importFont("My Sans.ttf", font);
        screen.await(() -> context.getString(R.string.font_saved).equals(ShadowToast.getTextOfLatestToast()));

        assertArrayEquals(font, Files.readAllBytes(new File(context.getFilesDir(), "fonts/My Sans.ttf").toPath()));
        assertEquals("My Sans.ttf", new Settings(context).read().font);
    }

    /** A file named like a font that no typeface loads from is neither stored nor selected. */
    @Test public void aFileThatIsNoFontIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String font = new Settings(context).read().font;
        importFont("Notes.ttf", "not a font".getBytes(StandardCharsets.UTF_8));
        screen.await(() -> {
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            return error != null && error.isShowing() && "Cannot load font".equals(shadowOf(error).getMessage().toString());
        });

        assertFalse(new File(context.getFilesDir(), "fonts/Notes.ttf").exists());
        assertEquals(font, new Settings(context).read().font);
    }

    /** Asks for a font from the basic panel's font list and picks a document with these bytes. */
    private void importFont(String name, byte[] bytes) {
        View fonts = panel("reading-basic-settings");
        fonts.findViewWithTag("fontNameButton").performClick();
        fonts.findViewWithTag("font-import").performClick();
        var picker = shadowOf(screen.reader).getNextStartedActivityForResult();
        assertEquals(44, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

        Uri uri = Uri.parse("content://picker.test/document/7");
        shadowOf(screen.reader.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(screen.reader.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return name; }
            @Override public void close() {}
        });
        shadowOf(screen.reader).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
