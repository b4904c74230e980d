/*
 * Opens a book in the reader as the library does: the book is imported into BookStore and
 * ReaderActivity is launched by its intent with the "book" extra. While a test waits, the main
 * looper runs and the helper does what Robolectric does not: it draws the window, since the reader
 * shows a laid-out text page once it has been drawn, and it speaks for each text page's WebView,
 * whose script does not run: through its ReaderBridge object the page reports that it shows the
 * chapter from where the reader opened it to its end. Text books need ReaderApplication and the
 * NATIVE graphics mode, in which the reader's page rasterizer works.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BooleanSupplier;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.reader.TextReaderView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class ReaderScreen {
    final ActivityController<ReaderActivity> controller;
    final ReaderActivity reader;
    /** The page WebViews that have reported their page. */
    private final Set<WebView> reported = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Launches the reader for the book and waits until its first page is ready to read. */
    ReaderScreen(long book) throws Exception {
        var context = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(context, ReaderActivity.class).putExtra("book", book)).setup();
        reader = controller.get();
        await(this::ready);
    }

    /** Imports the file's bytes into BookStore and gives the new book's id. */
    static long importBook(byte[] bytes, String filename) throws Exception {
        try (var store = new BookStore(RuntimeEnvironment.getApplication())) {
            return store.importBook(new ByteArrayInputStream(bytes), filename).book().id();
        }
    }

    /** An image page is shown, or the full text surface has its first page, when the reader hands over to it. */
    boolean ready() {
        var text = reader.textReader();
        return reader.isReady() && (reader.imageReader() != null || text != null && text.isFirstPageReady());
    }

    /** Runs the main looper, drawing the window and answering new text pages, until done holds. */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            View window = reader.getWindow().getDecorView();
            if (window.getWidth() > 0)
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            answer(window);
        }
    }

    /**
     * A first page in the full text surface starts where the reader opened the book; one in the
     * provisional page before it starts at its excerpt's start.
     */
    private void answer(View view) throws Exception {
        if (view instanceof TextReaderView page) {
            WebView web = web(page);
            if (web != null && reported.add(web))
                report(web, page == reader.textReader() ? reader.location() : Location.START);
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) answer(group.getChildAt(i));
    }

    /** The text surface's page reports that it shows the one chapter from start to its end. */
    void report(WebView web, Location start) throws Exception {
        int length = reader.document().chapters.get(0).text().length();
        String state = "{\"chapter\":0,\"page\":0,\"leaf\":0,\"start\":{\"chapter\":0,\"offset\":" + start.offset()
                + "},\"end\":{\"chapter\":0,\"offset\":" + length + "},\"counts\":[1],\"leafCounts\":[1],\"layoutKey\":\"k\"}";
        // The bridge's class is private to the reader package; its methods are what the script calls.
        Object bridge = shadowOf(web).getJavascriptInterface("ReaderBridge");
        var page = bridge.getClass().getMethod("page", String.class);
        page.setAccessible(true);
        page.invoke(bridge, "{\"state\":" + state + ",\"leaves\":1,\"links\":[],\"bounds\":[{\"leaves\":1}]}");
    }

    /** The WebView inside view that has loaded a book page, if any. */
    static WebView web(View view) {
        if (view instanceof WebView web) {
            String url = shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith("https://book.local/page/") ? web : null;
        }
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = web(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
