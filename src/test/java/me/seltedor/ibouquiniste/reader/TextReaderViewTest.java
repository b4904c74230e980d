/*
 * The text surface in a plain activity. Its WebView runs no script, so each test speaks for the
 * page through the ReaderBridge object the view registers, and reads what the view asked of the
 * page from the shadow WebView. The book has two chapters that the reading projection merges into
 * one rendered chapter, so rendered offsets differ from the book's own.
 */
package me.seltedor.ibouquiniste.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.seltedor.ibouquiniste.Views;
import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TextReaderViewTest {
    /**
     * Listener callbacks are recorded here as strings in call order, so each test can compare the
     * exact sequence the view produced.
     */
    private final List<String> events = new ArrayList<>();
    private TextReaderView view;
    private ShadowWebView page;
    /**
     * The object the view registered as ReaderBridge; calling its methods stands in for the page
     * script reporting back.
     */
    private TextReaderView.Bridge bridge;
    private File font;

    /**
     * Runs before each test: a two-chapter book with one note, an imported font and paper 0, which
     * loads no artwork.
     */
    @Before public void open() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        var book = new BookDocument();
        book.format = "epub";
        book.chapters.add(new BookDocument.Chapter("One", "<p>One two</p>", "One two", "one.xhtml"));
        book.chapters.add(new BookDocument.Chapter("Two", "<p>Three <a href='#n1'>four</a></p>", "Three four", "two.xhtml"));
        book.notes.put("n1", "A note.\nSecond line");
        var options = new ReaderOptions();
        options.paper = 0;
        options.font = "Test.ttf";
        font = new File(activity.getFilesDir(), "fonts/Test.ttf");
        font.getParentFile().mkdirs();
        // Not a real font; the first test only checks that the interceptor hands back exactly
        // these bytes.
        Files.write(font.toPath(), new byte[]{0, 1, 0, 0, 42});
        view = new TextReaderView(activity);
        activity.setContentView(view);
        view.openAsync(book, options, Location.START, font, TextReaderView.prepareMarkup(book), Location.START,
                new TextReaderView.Listener() {
                    public void position(Location location, double progress, int number, int total) {
                        events.add("position " + location + " " + number + "/" + total);
                    }
                    public void formatting() { events.add("formatting"); }
                    public void controls() { events.add("controls"); }
                    public void link(String href) { events.add("link " + href); }
                    public void note(String content) { events.add("note " + content); }
                    public void quote(String selected, Location location) { events.add("quote"); }
                    public void ready() { events.add("ready"); }
                });
        WebView web = Views.first(view, WebView.class);
        page = shadowOf(web);
        // Taken from the shadow's registered interfaces, because the WebView runs no script that
        // could call it.
        bridge = (TextReaderView.Bridge) page.getJavascriptInterface("ReaderBridge");
    }

    @After public void close() {
        view.close();
    }

    @Test public void opensAndServesTheBookFromBookLocal() throws Exception {
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://book.local/page/"));
        String markup = served(url);
        // Both book chapters appear under the single rendered chapter 0.
        assertTrue(markup.contains("<section data-ibq-chapter=\"0\"><div data-ibq-source='0'"));
        assertTrue(markup.contains("<script src=\"https://book.local/reader/page.js\">"));
        assertTrue(markup.contains("https://book.local/fonts/imported/Test.ttf"));
        // Decoding as ISO-8859-1 maps each byte to one char, so getBytes with the same charset
        // restores the five bytes exactly; UTF-8 could replace the invalid sequence and break the
        // comparison.
        assertArrayEquals(Files.readAllBytes(font.toPath()),
                served("https://book.local/fonts/imported/Test.ttf").getBytes(StandardCharsets.ISO_8859_1));
        // Nothing counts as ready until the page has reported a state.
        assertEquals(false, view.isFirstPageReady());
        report(0, 0, 7);
        assertTrue(view.isFirstPageReady());
        // The page number shown is the reported leaf plus one, and the total comes from
        // leafCounts, so leaf 0 of [3] gives 1/3.
        assertEquals(List.of("position Location[chapter=0, offset=0] 1/3", "ready"), events);
    }

    @Test public void aReportedTurnGivesTheBooksOwnPosition() {
        report(0, 0, 7);
        events.clear();
        view.turn(1);
        assertEquals("showPage(0,1,true)", page.getLastEvaluatedJavascript());
        report(1, 9, 14);
        // Rendered offset 9 is two characters into the book's second chapter; it is leaf 2 of 3.
        assertEquals(List.of("position Location[chapter=1, offset=2] 2/3", "ready"), events);
        // The end maps the same way: rendered offset 14 minus the first chapter's 7 characters
        // gives offset 7 in chapter 1.
        assertEquals(new Location(1, 2), view.visibleLocation());
        assertEquals(new Location(1, 7), view.visibleEndLocation());
    }

    @Test public void aSearchMatchIsHandedToThePage() {
        report(0, 0, 7);
        view.setSearchMatch(new Location(1, 6), 4);
        // The book location is turned into a rendered one: offset 6 in chapter 1 plus the 7
        // characters of "One two" gives 13 in merged chapter 0, with the match length 4 kept.
        assertEquals("rangeRects(0,13,4)", page.getLastEvaluatedJavascript());
    }

    @Test public void aTappedNoteLinkGivesTheNoteText() {
        report(0, 0, 7);
        events.clear();
        // The page reports only the note id; the listener receives the text stored for it in
        // book.notes.
        bridge.note("n1");
        // The listener call is delivered through the main looper, so it must be idled before the
        // events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("note A note.\nSecond line"), events);
    }

    /** The page reports leaf `leaf` of the merged chapter, shown from start to end, of three leaves. */
    private void report(int leaf, int start, int end) {
        // Always chapter 0 with three leaves, since the view sees the merged rendering; page and
        // leaf are both set to the given leaf.
        String state = "{\"chapter\":0,\"page\":" + leaf + ",\"leaf\":" + leaf
                + ",\"start\":{\"chapter\":0,\"offset\":" + start + "},\"end\":{\"chapter\":0,\"offset\":" + end
                + "},\"counts\":[3],\"leafCounts\":[3],\"layoutKey\":\"k\"}";
        // Wrapped as a single leaf with no links and one bound, the smallest report the view
        // accepts here.
        bridge.page("{\"state\":" + state + ",\"leaves\":1,\"links\":[],\"bounds\":[{\"leaves\":1}]}");
        // Idled so the posted position and ready callbacks have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String served(String url) throws Exception {
        var response = PageRequests.get(page.getWebViewClient(), url);
        // A missing resource would fail here rather than as an empty string later.
        assertEquals(200, response.getStatusCode());
        return new String(response.getData().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

}
