/*
 * The text-reading jobs through ReaderActivity as the library starts it: a book imported into
 * BookStore, the reader launched with its "book" extra, views clicked and keys pressed. No page
 * script runs under Robolectric, so Script speaks for each live page through its ReaderBridge (as
 * ReaderScreen does for one page): it cuts every rendered chapter into 60-character pages from the
 * flow anchor and reports the page that a load or an evaluated function asks for, while the test
 * draws the window so frame callbacks run. ReaderApplication hosts the reader, since the hand-over
 * to the full surface asks it for the speech session; native graphics, since the page raster
 * renders through HardwareRenderer.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.Settings;
import me.seltedor.ibouquiniste.reader.PageRequests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ReaderApplication.class, shadows = TextReadingTest.Page.class)
public class TextReadingTest {
    /** Keeps every function evaluated in a WebView, not only the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * scripts and callbacks are parallel lists: entry i of each comes from the same
         * evaluateJavascript call. answer walks both with Script.run.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The base shadow is still called, so its own record of the last evaluation keeps
            // working next to these lists.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /**
     * Characters per simulated page. Script.cuts starts a new page every SIZE characters of a
     * chapter's text.
     */
    static final int SIZE = 60;
    private ActivityController<ReaderActivity> reader;
    private ReaderActivity activity;
    /**
     * Set by each open and read by marks, so after the epub test reopens, marks see the new book.
     */
    private long bookId;
    /**
     * One Script per WebView. answer replaces it when the view loads another URL, and open clears
     * the map when a book is reopened.
     */
    private final Map<WebView, Script> scripts = new HashMap<>();

    @Rule public final FreshSingletons singletons = new FreshSingletons();

    /**
     * The library has started (it claims the cold launch) and turns pages with no animation; the
     * book has two parts and a footnote.
     */
    @Before public void open() throws Exception {
        var app = (ReaderApplication) RuntimeEnvironment.getApplication();
        app.claimColdLaunch();
        var settings = new Settings(app);
        var options = settings.read();
        options.animation = "none";
        settings.save(options);
        // A FictionBook with two sections. The first paragraph links with type note to id n1,
        // which is the section in the notes body; the footnote test asks for "n1".
        var fb2 = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook xmlns=\"http://www.gribuna.com/fb2\""
                + " xmlns:l=\"http://www.w3.org/1999/xlink\"><description><title-info><book-title>Sea</book-title>"
                + "<lang>en</lang></title-info></description><body><section><title><p>Part 1</p></title>"
                + "<p>Waves roll over the stones<a l:href=\"#n1\" type=\"note\">1</a>.</p>");
        // The five repeated paragraphs make Part 1 span several SIZE pages. Part 2's four lines
        // hold "harbour" four times, which the search test expects as "1 / 4".
        for (int i = 0; i < 5; i++) fb2.append("<p>Waves roll over the grey stones of the bay at dawn.</p>");
        fb2.append("</section><section><title><p>Part 2</p></title>");
        for (int i = 0; i < 4; i++) fb2.append("<p>Gulls cry above the harbour wall.</p>");
        fb2.append("</section></body><body name=\"notes\"><section id=\"n1\"><p>A note.</p></section></body></FictionBook>");
        open(fb2.toString().getBytes(StandardCharsets.UTF_8), "sea.fb2");
    }

    /** Imports the book, opens it in the reader and waits until the full surface has taken over. */
    private void open(byte[] book, String name) throws Exception {
        var app = RuntimeEnvironment.getApplication();
        bookId = ReaderScreen.importBook(book, name);
        // A second open, as in the epub test, first tears down the activity from @Before. The map
        // is then emptied so no Script of an old WebView remains.
        if (reader != null) reader.pause().stop().destroy();
        scripts.clear();
        reader = Robolectric.buildActivity(ReaderActivity.class, new Intent(app, ReaderActivity.class).putExtra("book", bookId)).setup();
        activity = reader.get();
        // Settles while the reflow page is still shown or textReader is null, which means the full
        // surface has not taken over yet. This is capped at 200 rounds of 200 ms of looper time.
        // One more settle lets the new surface load and report its first page.
        for (int i = 0; i < 200 && (view("reader-reflow-page") != null || activity.textReader() == null); i++) settle();
        settle();
    }

    @Test public void turnsPagesByTapSwipeVolumeKeysAndPageKeys() throws Exception {
        // A tap at x=300 and a right-to-left swipe from 250 to 150 each go forward one page.
        assertEquals("1 of 9", status());
        tap(300);
        assertEquals("2 of 9", status());
        touch(web(), MotionEvent.ACTION_DOWN, 250);
        touch(web(), MotionEvent.ACTION_MOVE, 150);
        touch(web(), MotionEvent.ACTION_UP, 150);
        settle();
        assertEquals("3 of 9", status());
        // Two volume-up presses go back from page 3 to page 1. Volume-down and page-down each go
        // forward one.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("1 of 9", status());
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("3 of 9", status());
        // DPAD_LEFT goes back to page 2, and a tap near the left edge at x=20 goes back to page 1.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        tap(20);
        assertEquals("1 of 9", status());
    }

    @Test public void theProgressSliderSeeksToItsPlace() throws Exception {
        var bar = (ReadingProgressPanel.DragSeekBar) view("reading-progress");
        touch(bar, MotionEvent.ACTION_DOWN, 20);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        int value = bar.getProgress();
        // While the thumb is still dragged, the label previews one of the nine pages from the
        // progress, which runs up to 10000. For example, 5000 gives round(8 × 0.5) + 1 = 5, so "5
        // of 9".
        assertEquals(Math.round(8 * value / 10_000.0) + 1 + " of 9", status());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        settle();
        // After release, the reader seeks to atProgress. The total of 10 follows from Script.cuts:
        // an anchor whose offset is not a multiple of SIZE adds a short page in front of it.
        assertEquals("5 of 10", status());
        assertEquals(activity.document().atProgress(value / 10_000.0), activity.location());
    }

    @Test public void aContentsRowOpensItsChapter() throws Exception {
        view("reading-contents-tab").performClick();
        settle();
        // Contents rows are tagged with their Location. "6 of 9" shows that Part 1's five pages
        // come first, and page-up then crosses back into Part 1's last page.
        view(new Location(1, 0)).performClick();
        settle();
        assertEquals(new Location(1, 0), activity.location());
        assertEquals("6 of 9", status());
        key(KeyEvent.KEYCODE_PAGE_UP);
        assertEquals("5 of 9", status());
    }

    @Test public void bookmarksAreAddedRenamedFollowedAndRemoved() throws Exception {
        var navigation = (ReadingNavigation) view("reading-navigation");
        view("reading-bookmark-ribbon").performClick();
        settle();
        assertTrue(navigation.isMarked());
        // The ribbon click stored one bookmark, and its row is named after the chapter heading
        // "Part 1".
        var mark = marks("bookmark").get(0);
        var row = (TextView) view("reading-bookmark-" + mark.id());
        assertEquals("Part 1", row.getText().toString());
        row.performLongClick();
        var rename = ShadowAlertDialog.getLatestAlertDialog();
        Views.first(rename.getWindow().getDecorView(), EditText.class).setText("Dawn");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Dawn", ((TextView) view("reading-bookmark-" + mark.id())).getText().toString());
        // Moving one page off the marked page clears the ribbon's marked state. Following the
        // bookmark restores it, and a second ribbon click deletes the mark and shows the empty
        // list.
        key(KeyEvent.KEYCODE_PAGE_DOWN);
        assertFalse(navigation.isMarked());
        view("reading-bookmark-" + mark.id()).performClick();
        settle();
        assertEquals("1 of 9", status());
        assertTrue(navigation.isMarked());
        view("reading-bookmark-ribbon").performClick();
        settle();
        assertEquals(List.of(), marks("bookmark"));
        assertFalse(navigation.isMarked());
        assertTrue(view("reading-bookmarks-empty") != null);
    }

    @Test public void aSelectionIsQuotedWithANoteListedAndExported() throws Exception {
        // Plays the page script reporting an active selection of "grey stones" at chapter 0,
        // offset 40. A floating action mode then exposes the reader's menu, whose Add quote item
        // has the string resource id as its item id.
        script().call("selection", "{\"active\":true,\"text\":\"grey stones\",\"start\":{\"chapter\":0,\"offset\":40}}");
        settle();
        var mode = web().startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }, ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(R.string.add_quote, 0);
        var quote = ShadowAlertDialog.getLatestAlertDialog();
        Views.first(quote.getWindow().getDecorView(), EditText.class).setText("Morning");
        quote.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Saving the quote must tell the page to drop its selection.
        assertTrue(evaluated().contains("clearSelection()"));
        var mark = marks("quote").get(0);
        assertEquals(List.of("grey stones", "Morning", new Location(0, 40)), List.of(mark.text(), mark.note(), mark.location()));
        menu(R.string.quotes);
        var list = Views.first(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
        assertEquals("grey stones\nMorning", list.getAdapter().getItem(0));
        // A long press on the first quote opens a menu whose first item edits the note. Its dialog
        // then replaces "Morning" with "Evening".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        var note = ShadowAlertDialog.getLatestAlertDialog();
        Views.first(note.getWindow().getDecorView(), EditText.class).setText("Evening");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Evening", marks("quote").get(0).note());
        menu(R.string.export_notes);
        // Export goes through a chooser: the started intent carries the share intent under
        // EXTRA_INTENT. Its text quotes each mark with "> ".
        var shared = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("> grey stones\n\nEvening"));
    }

    /** The back key leaves search for where reading was; after a jump, so does the header's back button. */
    @Test public void searchStepsThroughHitsAndReturnsToWhereReadingWas() throws Exception {
        view("reading-search-button").performClick();
        ((EditText) view("reading-search-query")).setText("harbour");
        settle();
        String chapter = activity.document().chapters.get(1).text();
        // Both offsets are found in the document's own chapter text, so the expected locations do
        // not depend on how the text was laid out.
        int first = chapter.indexOf("harbour"), second = chapter.indexOf("harbour", first + 1);
        assertEquals("1 / 4", ((TextView) view("reading-search-count")).getText().toString());
        assertEquals(new Location(1, first), activity.location());
        // The first hit is shown, and the page is asked for its rectangles: chapter 1, offset
        // first, length 7, which is the length of "harbour".
        assertTrue(evaluated().contains("rangeRects(1," + first + ",7)"));
        view("reading-search-next").performClick();
        settle();
        assertEquals(new Location(1, second), activity.location());
        key(KeyEvent.KEYCODE_BACK);
        // Back leaves search and returns to Location.START, where reading was before the search
        // began.
        assertEquals(Location.START, activity.location());
        view("reading-search-button").performClick();
        // Reopening search keeps the query and the current hit, so next moves on to the third
        // occurrence.
        view("reading-search-next").performClick();
        settle();
        assertEquals(new Location(1, chapter.indexOf("harbour", second + 1)), activity.location());
        // x=160 is neither of the turning taps used above. After it, the header's back button
        // returns to START instead of finishing the activity.
        tap(160);
        view("reading-back").performClick();
        settle();
        assertEquals(Location.START, activity.location());
        assertFalse(activity.isFinishing());
    }

    @Test public void aFootnoteShowsItsTextAndALinkOpensTheBrowser() throws Exception {
        // Plays a tap on the note link. The dialog shows the text of the notes section with id n1.
        script().call("note", "n1");
        settle();
        var note = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A note.", ((TextView) note.getWindow().getDecorView().findViewWithTag("reading-note-text")).getText().toString());
        note.dismiss();
        // A tapped web link first asks for confirmation. Its positive button starts ACTION_VIEW on
        // that address.
        script().call("link", "https://example.org/sea");
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        var opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, Uri.parse("https://example.org/sea")), List.of(opened.getAction(), opened.getData()));
    }

    /** BookParser writes a link to another file form-encoded, so a space in its name comes as "+". */
    @Test public void aLinkToAFileWithASpaceInItsNameGoesThere() throws Exception {
        // Builds a two-chapter EPUB in memory. The manifest lists the file as "part%20two.xhtml"
        // while the zip entry is "part two.xhtml". one.xhtml links to that file's #end anchor.
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            for (String[] entry : new String[][]{{"mimetype", "application/epub+zip"},
                    {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                            + "<rootfiles><rootfile full-path=\"book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                    {"book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\"><metadata "
                            + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two</dc:title></metadata><manifest>"
                            + "<item id=\"a\" href=\"one.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"b\" href=\"part%20two.xhtml\" "
                            + "media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>"},
                    {"one.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>One</h1><p><a href=\"part%20two.xhtml#end\">On</a></p></body></html>"},
                    {"part two.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>Two</h1><p id=\"end\">End.</p></body></html>"}}) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        open(bytes.toByteArray(), "two.epub");
        // Sends the link as the rendered page carries it. The reader must resolve it to chapter 1
        // and evaluate goAnchor with anchor "end" as the page's last function.
        script().call("link", script().links.get(0));
        settle();
        assertEquals("goAnchor(1,\"end\")", evaluated().get(evaluated().size() - 1));
    }

    // --- Helpers -----------------------------------------------------------------------------

    /** Lets the main looper, the workers and the page script run for 200 ms, drawing a frame each 10 ms. */
    private void settle() throws Exception {
        // Each of the 20 rounds advances the looper by 10 ms, answers every WebView, and draws the
        // decor so frame callbacks run. The 5 ms real sleep lets worker threads make progress
        // between rounds.
        View decor = activity.getWindow().getDecorView();
        var frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            answer(decor);
            decor.draw(frame);
            Thread.sleep(5);
        }
    }

    /**
     * Tags may be strings or other objects, such as the Location that tags a contents row.
     */
    private View view(Object tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    /** The page label of the progress panel. */
    private String status() { return ((TextView) view("reading-page-total")).getText().toString(); }

    private List<BookStore.Mark> marks(String kind) {
        // Opens a short-lived store on each call, so it reads whatever the activity has written by
        // then.
        try (var store = new BookStore(activity)) {
            return store.marks(bookId, kind);
        }
    }

    /** Opens the book menu (a long press on the detailed-settings button) and picks an item. */
    private void menu(int item) throws Exception {
        view("reading-detailed-settings").performLongClick();
        var menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is picked by the position of its text among the dialog's items.
        menu.clickOnItem(List.of(menu.getItems()).indexOf(activity.getString(item)));
        settle();
    }

    /** A quick tap at x on the page. */
    private void tap(float x) throws Exception {
        touch(web(), MotionEvent.ACTION_DOWN, x);
        touch(web(), MotionEvent.ACTION_UP, x);
        settle();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Always at y=200, with the down time equal to the event time. The event is recycled after
        // dispatch, back to MotionEvent's pool.
        var event = MotionEvent.obtain(now, now, action, x, 200, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void key(int code) throws Exception {
        // A full press is both a down and an up event, then a settle so the page can report the
        // move.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    /** The live WebView of the full text surface. */
    private WebView web() {
        // Only an attached, live, non-provisional page counts. Without one the test fails at once
        // with an AssertionError.
        for (var entry : scripts.entrySet())
            if (entry.getKey().isAttachedToWindow() && entry.getValue().live && !entry.getValue().provisional) return entry.getKey();
        throw new AssertionError("no live page");
    }

    private Script script() { return scripts.get(web()); }

    /** Every function evaluated in the live page, in order. */
    private List<String> evaluated() { return Shadow.<Page>extract(web()).scripts; }

    /** The page script of every live WebView: a loaded page reports, then it runs what Java evaluates. */
    private void answer(View view) throws Exception {
        if (view instanceof WebView web) {
            Page page = Shadow.extract(web);
            var script = scripts.get(web);
            String url = page.getLastLoadedUrl();
            // A new Script is made only when the view has loaded a URL its Script was not built
            // for, and the page has a ReaderBridge to report through. A live page then reports its
            // starting page straight away.
            if (url != null && (script == null || !url.equals(script.url)) && page.getJavascriptInterface("ReaderBridge") != null) {
                script = new Script(page, url);
                scripts.put(web, script);
                if (script.live) script.report();
            }
            // Replays, in order, each function evaluated since this Script was made. run advances
            // past each one, so none is played twice.
            if (script != null && script.live) while (script.run < page.scripts.size()) script.evaluate(page.scripts.get(script.run), page.callbacks.get(script.run++));
        }
        // Recurses through the whole view tree, so WebViews nested at any depth are answered.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) answer(group.getChildAt(i));
    }

    /** Plays page.js for one loaded page document. */
    static final class Script {
        final String url;
        final Object bridge;
        final boolean provisional, live;
        final int[] lengths;
        /** A provisional page ends after SIZE characters or before a heading that starts a page. */
        int provisionalEnd = SIZE;
        /** The href of every link, as the page sends a tapped one. */
        final List<String> links;
        /**
         * anchorChapter -1 means no anchor, so every chapter is cut from offset 0.
         */
        int anchorChapter = -1, anchorOffset, chapter, page, run;

        Script(Page shadow, String url) throws Exception {
            this.url = url;
            bridge = shadow.getJavascriptInterface("ReaderBridge");
            // Fetches the page document through the reader's WebViewClient, as the WebView would.
            var response = PageRequests.get(shadow.getWebViewClient(), url);
            var document = Jsoup.parse(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
            String data = document.select("script").first().data();
            // The page configuration is the JSON object between the first '{' and the last '}' of
            // the first script block.
            var config = new JSONObject(data.substring(data.indexOf('{'), data.lastIndexOf('}') + 1));
            links = document.select("a[href]").eachAttr("href");
            var sections = document.select("section[data-ibq-chapter]");
            lengths = new int[sections.size()];
            for (int i = 0; i < lengths.length; i++) lengths[i] = sections.get(i).wholeText().length();
            int[] seen = {0};
            // Counts text characters in document order through the first section. The first
            // element marked as a page break after some text caps provisionalEnd; for example, a
            // heading after 45 characters gives 45.
            NodeTraversor.traverse((node, depth) -> {
                if (node instanceof TextNode text) seen[0] += text.getWholeText().length();
                else if (seen[0] > 0 && node.attr("data-ibq-break").equals("page")) provisionalEnd = Math.min(provisionalEnd, seen[0]);
            }, sections.first());
            provisional = config.getBoolean("provisional");
            live = config.getBoolean("live");
            // Functions evaluated before this document loaded belong to the previous page, so
            // replay starts after them.
            run = shadow.scripts.size();
            var anchor = config.optJSONObject("anchor");
            if (anchor != null) { anchorChapter = anchor.getInt("chapter"); anchorOffset = anchor.getInt("offset"); }
            var start = config.getJSONObject("start");
            chapter = start.getInt("chapter");
            page = pageOf(chapter, start.getInt("offset"));
        }

        /** Page starts in a chapter: every SIZE characters from the anchor; a provisional page is one page. */
        List<Integer> cuts(int chapter) {
            var cuts = new ArrayList<>(List.of(0));
            // The anchor sets the phase of the cuts. With anchorOffset 130 in a 150-character
            // chapter, the phase is 10 and the cuts are 0, 10, 70 and 130. The at > 0 test keeps a
            // phase of 0 from repeating cut 0. A provisional page keeps only cut 0.
            int phase = chapter == anchorChapter ? anchorOffset % SIZE : 0;
            for (int at = phase; !provisional && at < lengths[chapter]; at += SIZE) if (at > 0) cuts.add(at);
            return cuts;
        }

        int pageOf(int chapter, int offset) {
            var cuts = cuts(chapter);
            int index = 0;
            while (index + 1 < cuts.size() && cuts.get(index + 1) <= offset) index++;
            return index;
        }

        JSONObject state() throws Exception {
            var cuts = cuts(chapter);
            // The page ends at the next cut. On the last page it ends at the chapter's length, or
            // for a provisional page at the smaller of provisionalEnd and the first section's
            // length.
            int end = page + 1 < cuts.size() ? cuts.get(page + 1) : provisional ? Math.min(provisionalEnd, lengths[0]) : lengths[chapter];
            var counts = new JSONArray();
            // Pages per chapter. The same array serves as leafCounts, and leaf equals page, so
            // each page is one leaf.
            for (int c = 0; c < lengths.length; c++) counts.put(cuts(c).size());
            return new JSONObject().put("chapter", chapter).put("page", page).put("leaf", page)
                    .put("start", new JSONObject().put("chapter", chapter).put("offset", cuts.get(page)))
                    .put("end", new JSONObject().put("chapter", chapter).put("offset", end))
                    .put("counts", counts).put("leafCounts", counts).put("layoutKey", "k");
        }

        void report() throws Exception {
            call("page", new JSONObject().put("state", state()).put("leaves", 1).put("links", new JSONArray())
                    .put("bounds", new JSONArray().put(new JSONObject().put("leaves", 1))).toString());
        }

        /** Sends a message through the page's ReaderBridge, as the page script does. */
        void call(String method, String... argument) throws Exception {
            // Looks up the bridge's public method with no parameters or one String parameter.
            // setAccessible allows the call even when the bridge's class is not public.
            var message = bridge.getClass().getMethod(method, argument.length == 0 ? new Class<?>[0] : new Class<?>[]{String.class});
            message.setAccessible(true);
            message.invoke(bridge, (Object[]) argument);
        }

        /** The moves of the page contract; the other functions change nothing this page reports. */
        void evaluate(String function, ValueCallback<String> callback) throws Exception {
            String name = function.substring(0, function.indexOf('('));
            // Splits "name(a,b)" at the first '(' and on commas. For example, goAnchor(1,"end")
            // gives the name goAnchor and the arguments 1 and "end", quotes included.
            String[] args = function.substring(name.length() + 1, function.length() - 1).split(",");
            switch (name) {
                // showPage reports only when its third argument is true.
                case "showPage" -> { chapter = Integer.parseInt(args[0]); page = Integer.parseInt(args[1]); if (args[2].equals("true")) report(); }
                case "goLocation" -> { chapter = Integer.parseInt(args[0]); page = pageOf(chapter, Integer.parseInt(args[1])); report(); }
                case "rebaseLocation" -> {
                    anchorChapter = chapter = Integer.parseInt(args[0]);
                    anchorOffset = Integer.parseInt(args[1]);
                    page = pageOf(chapter, anchorOffset);
                    report();
                }
                case "locate" -> {
                    int c = Integer.parseInt(args[0]);
                    // evaluateJavascript hands back its result as JSON text, so the page object is
                    // passed as a quoted JSON string.
                    callback.onReceiveValue(JSONObject.quote(new JSONObject().put("chapter", c).put("page", pageOf(c, Integer.parseInt(args[1]))).toString()));
                }
                case "setGeometry" -> {
                    // A new geometry is answered as the page does it: formatting, then measured
                    // with the fresh counts, then the current page.
                    call("formatting");
                    call("measured", new JSONObject().put("state", state()).put("counts", state().get("counts")).toString());
                    report();
                }
                default -> { }
            }
        }
    }
}
