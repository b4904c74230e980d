/*
 * The page script (assets/reader/page.js) run where a script runs: headless chromium loads the
 * page document a TextReaderView serves for a small book, with the script the view serves and a
 * ReaderBridge shim that writes what the script reports into the page, and the test reads that
 * back from the dumped DOM. The book's first two chapters merge into one rendered chapter whose
 * second page starts at a page-break title; white space between blocks, an entity and an inline
 * element make the offsets count every text node as Chapter.text() does. A second, long book in a
 * landscape spread with a large font checks that the text ends above the page numbers.
 */
package me.seltedor.ibouquiniste.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import me.seltedor.ibouquiniste.Views;
import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {
    /**
     * Stands in for the view's bridge: once every chapter is counted it notes the counts, the
     * state of page 2 (which it shows), the page holding the offset OFFSET and, for each page
     * number label of page 2, the bottom of the last text line under it and the label's top as
     * meta elements.
     */
    private static final String SHIM = "<script>window.ReaderBridge={page:function(){},formatting:function(){},"
            + "link:function(){},note:function(){},selection:function(){},measured:function(json){"
            + "var counts=JSON.parse(json).counts;if(counts.indexOf(0)>=0||window.noted)return;window.noted=true;"
            + "setTimeout(function(){var note=function(name,value){var meta=document.createElement('meta');"
            + "meta.name=name;meta.content=value;document.head.appendChild(meta);};"
            + "note('counts',JSON.stringify(counts));note('page2',showPage(0,1,false));"
            + "note('locate',locate(0,OFFSET));note('lines',JSON.stringify(Array.prototype.map.call("
            + "document.querySelectorAll('.ibq-number'),function(label){var box=label.getBoundingClientRect(),last=0,"
            + "range=document.createRange(),walker=document.createTreeWalker(document.getElementById('text'),"
            + "NodeFilter.SHOW_TEXT);while(walker.nextNode()){range.selectNodeContents(walker.currentNode);"
            + "Array.prototype.forEach.call(range.getClientRects(),function(line){var middle=(line.left+line.right)/2;"
            + "if(middle>box.left&&middle<box.right)last=Math.max(last,line.bottom);});}return[last,box.top];})));"
            + "},0);}};</script>";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void pagesTheServedBookInChromium() throws Exception {
        var book = new BookDocument();
        book.format = "epub";
        book.chapters.add(new BookDocument.Chapter("One", "<p data-ibq-role=\"title\" data-ibq-break=\"page\">Alpha</p>\n"
                + "<p data-ibq-role=\"text\">Fish &amp; <i>chips</i>.</p>\n", "Alpha\nFish & chips.\n", "one.xhtml"));
        book.chapters.add(new BookDocument.Chapter("Two", "<p data-ibq-role=\"text\">Still one.</p>\n"
                + "<p data-ibq-role=\"title\" data-ibq-break=\"page\">Beta</p>\n<p data-ibq-role=\"text\">Second page.</p>",
                "Still one.\nBeta\nSecond page.", "two.xhtml"));
        book.chapters.add(new BookDocument.Chapter("Three", "<h1 data-ibq-role=\"title\" data-ibq-break=\"page\">Gamma</h1>"
                + "<p data-ibq-role=\"text\">Last.</p>", "GammaLast.", "three.xhtml"));
        String merged = book.chapters.get(0).text() + book.chapters.get(1).text();

        var options = new ReaderOptions();
        // Paper 0 loads no artwork (the paper images are not in the repository).
        options.paper = 0;
        var result = laidOut(book, options, merged.indexOf("page."));

        assertTrue(result.outerHtml(), result.selectFirst("meta[name=counts]") != null);
        assertEquals("[2,1]", result.select("meta[name=counts]").attr("content"));
        var second = new JSONObject(result.select("meta[name=page2]").attr("content"));
        assertEquals(0, second.getJSONObject("start").getInt("chapter"));
        assertEquals(merged.indexOf("Beta"), second.getJSONObject("start").getInt("offset"));
        assertEquals(merged.length(), second.getJSONObject("end").getInt("offset"));
        assertEquals("{\"chapter\":0,\"page\":1}", result.select("meta[name=locate]").attr("content"));

        // 1280x720 view pixels at density 2 and a 30 px font: both leaves of page 2 are full, and
        // each leaf's last line ends above its page number.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        var longBook = new BookDocument();
        longBook.format = "fb2";
        var paragraphs = new StringBuilder();
        for (int i = 0; i < 60; i++) paragraphs.append("<p data-ibq-role=\"text\">Paragraph ").append(i)
                .append(" of plain words that run over a line or two of the page.</p>\n");
        longBook.chapters.add(new BookDocument.Chapter("Long", paragraphs.toString(),
                Jsoup.parse(paragraphs.toString()).text(), "long.xhtml"));
        options.fontSize = 30;
        var spread = new JSONArray(laidOut(longBook, options, 0).select("meta[name=lines]").attr("content"));
        assertEquals(2, spread.length());
        for (int i = 0; i < spread.length(); i++) {
            double lastLine = spread.getJSONArray(i).getDouble(0), label = spread.getJSONArray(i).getDouble(1);
            assertTrue("leaf " + i + ": " + spread, lastLine > label - 60 && lastLine <= label);
        }
    }

    /**
     * Opens a book in a TextReaderView and lays the page it serves out in headless chromium, with
     * a window of the view's size and density; returns the dumped DOM.
     */
    private org.jsoup.nodes.Document laidOut(BookDocument book, ReaderOptions options, int offset) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        var view = new TextReaderView(activity);
        activity.setContentView(view);
        // Laid out first, so the page takes the view's size.
        shadowOf(Looper.getMainLooper()).idle();
        view.openAsync(book, options, Location.START, null, TextReaderView.prepareMarkup(book), null,
                new TextReaderView.Listener() {
                    public void position(Location location, double progress, int page, int total) {}
                    public void formatting() {}
                    public void controls() {}
                    public void link(String href) {}
                    public void note(String content) {}
                    public void quote(String selected, Location location) {}
                    public void ready() {}
                });
        ShadowWebView web = shadowOf(Views.first(view, WebView.class));
        String page = served(web, web.getLastLoadedUrl()), script = served(web, "https://book.local/reader/page.js");
        float density = activity.getResources().getDisplayMetrics().density;
        String window = Math.round(view.getWidth() / density) + "," + Math.round(view.getHeight() / density);
        view.close();

        // Everything the page asks of book.local comes from the folder instead; only the script
        // and the document exist there, so fonts fall back to the system's.
        var root = folder.newFolder().toPath();
        File html = root.resolve("page.html").toFile();
        Files.writeString(html.toPath(), page.replace("https://book.local/", "")
                .replace("<script>var ibqConfig", SHIM.replace("OFFSET", "" + offset) + "<script>var ibqConfig"));
        Files.createDirectories(root.resolve("reader"));
        Files.writeString(root.resolve("reader/page.js"), script);
        File dump = root.resolve("dump.html").toFile();
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--host-resolver-rules=MAP * ~NOTFOUND", "--user-data-dir=" + root.resolve("profile"),
                "--window-size=" + window, "--force-device-scale-factor=" + density, "--virtual-time-budget=10000",
                "--dump-dom", html.toURI().toString())
                .redirectOutput(dump).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (!chromium.waitFor(90, TimeUnit.SECONDS)) chromium.destroyForcibly();
        return Jsoup.parse(dump, "UTF-8");
    }

    /** What the view's request interceptor serves for a URL. */
    private static String served(ShadowWebView web, String url) throws Exception {
        var response = PageRequests.get(web.getWebViewClient(), url);
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

}
