/*
 * A font imported from the reader's settings: the basic panel's font list has an import row that
 * opens the document picker with request 44, and the TTF picked there is copied into files/fonts
 * and becomes the reading font. The reader opens a text book here; its page is reported through
 * the ReaderBridge object, as the page script would, and drawn once so the first frame shows.
 */
package me.seltedor.ibouquiniste.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.seltedor.ibouquiniste.R;
import me.seltedor.ibouquiniste.ReaderActivity;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.Settings;
import me.seltedor.ibouquiniste.settingsui.ClassicSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuStandIn.Renderer.class, GpuStandIn.Frame.class})
public class FontImportTest {
    private ReaderActivity reader;

    /** Runs the main looper, while workers run, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Every page the reader shows reports its whole text as one page. */
    private void reportPages(View view) {
        if (view instanceof WebView web
                && shadowOf(web).getJavascriptInterface("ReaderBridge") instanceof TextReaderView.Bridge bridge) {
            bridge.page("{\"state\":{\"chapter\":0,\"page\":0,\"leaf\":0,\"start\":{\"chapter\":0,\"offset\":0},"
                    + "\"end\":{\"chapter\":0,\"offset\":18},\"counts\":[1],\"leafCounts\":[1],\"layoutKey\":\"k\"},"
                    + "\"leaves\":1,\"first\":true,\"last\":true,\"links\":[],\"bounds\":[{\"leaves\":1}]}");
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) reportPages(group.getChildAt(i));
    }

    /** Until the basic settings open: report and draw the page, then tap the gear. */
    private ClassicSettings openSettings() throws InterruptedException {
        View decor = reader.getWindow().getDecorView();
        await(() -> {
            reportPages(decor);
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.findViewWithTag("reading-basic-settings").performClick();
            return ShadowDialog.getLatestDialog() instanceof ClassicSettings settings && settings.isShowing();
        });
        shadowOf(Looper.getMainLooper()).idle();
        return (ClassicSettings) ShadowDialog.getLatestDialog();
    }

    @Test public void importedFontIsStoredAndSelected() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        long id;
        try (BookStore store = new BookStore(context)) {
            id = store.importBook(new ByteArrayInputStream("One line\nTwo line\n".getBytes(StandardCharsets.UTF_8)),
                    "notes.txt").book().id();
        }
        reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(context, ReaderActivity.class).putExtra("book", id)).setup().get();
        Dialog settings = openSettings();
        settings.getWindow().getDecorView().findViewWithTag("fontNameButton").performClick();
        settings.getWindow().getDecorView().findViewWithTag("font-import").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(44, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());

        // The picked document: a copy of a bundled TTF under a name of its own.
        byte[] font;
        try (InputStream asset = context.getAssets().open("fonts/dejavusans/regular.ttf")) {
            font = asset.readAllBytes();
        }
        Uri uri = Uri.parse("content://picker.test/document/7");
        shadowOf(reader.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(font));
        shadowOf(reader.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "My Sans.ttf"; }
            @Override public void close() {}
        });
        shadowOf(reader).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        await(() -> context.getString(R.string.font_saved).equals(ShadowToast.getTextOfLatestToast()));

        File stored = new File(context.getFilesDir(), "fonts/My Sans.ttf");
        assertArrayEquals(font, Files.readAllBytes(stored.toPath()));
        assertEquals("My Sans.ttf", new Settings(context).read().font);
    }
}
