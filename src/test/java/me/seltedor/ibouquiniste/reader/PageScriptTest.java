/*
 * The page script (assets/reader/page.js) run where a script runs: headless chromium loads the
 * page document a TextReaderView serves for a small book, with the script the view serves and a
 * ReaderBridge shim that writes what the script reports into the page, and the test reads that
 * back from the dumped DOM. The book's first two chapters merge into one rendered chapter whose
 * second page starts at a page-break title; white space between blocks, an entity and an inline
 * element make the offsets count every text node as Chapter.text() does.
 */
package me.seltedor.ibouquiniste.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import me.seltedor.ibouquiniste.Views;
import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderOptions;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageScriptTest {
    /**
     * Stands in for the view's bridge: once every chapter is counted it notes the counts, the
     * state of page 2 and the page holding the offset OFFSET as meta elements.
     */
    private static final String SHIM = "<script>window.ReaderBridge={page:function(){},formatting:function(){},"
            + "link:function(){},note:function(){},selection:function(){},measured:function(json){"
            + "var counts=JSON.parse(json).counts;if(counts.indexOf(0)>=0||window.noted)return;window.noted=true;"
            + "setTimeout(function(){var note=function(name,value){var meta=document.createElement('meta');"
            + "meta.name=name;meta.content=value;document.head.appendChild(meta);};"
            + "note('counts',JSON.stringify(counts));note('page2',showPage(0,1,false));"
            + "note('locate',locate(0,OFFSET));},0);}};</script>";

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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        var view = new TextReaderView(activity);
        activity.setContentView(view);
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
        view.close();

        // Everything the page asks of book.local comes from the folder instead; only the script
        // and the document exist there, so fonts fall back to the system's.
        File html = folder.newFile("page.html");
        Files.writeString(html.toPath(), page.replace("https://book.local/", "")
                .replace("<script>var ibqConfig", SHIM.replace("OFFSET", "" + merged.indexOf("page.")) + "<script>var ibqConfig"));
        Files.createDirectories(folder.getRoot().toPath().resolve("reader"));
        Files.writeString(folder.getRoot().toPath().resolve("reader/page.js"), script);
        File dump = folder.newFile("dump.html");
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--host-resolver-rules=MAP * ~NOTFOUND", "--user-data-dir=" + folder.newFolder("profile"),
                "--window-size=600,800", "--virtual-time-budget=10000", "--dump-dom", html.toURI().toString())
                .redirectOutput(dump).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (!chromium.waitFor(90, TimeUnit.SECONDS)) chromium.destroyForcibly();
        var result = Jsoup.parse(dump, "UTF-8");

        assertTrue(result.outerHtml(), result.selectFirst("meta[name=counts]") != null);
        assertEquals("[2,1]", result.select("meta[name=counts]").attr("content"));
        var second = new JSONObject(result.select("meta[name=page2]").attr("content"));
        assertEquals(0, second.getJSONObject("start").getInt("chapter"));
        assertEquals(merged.indexOf("Beta"), second.getJSONObject("start").getInt("offset"));
        assertEquals(merged.length(), second.getJSONObject("end").getInt("offset"));
        assertEquals("{\"chapter\":0,\"page\":1}", result.select("meta[name=locate]").attr("content"));
    }

    /** What the view's request interceptor serves for a URL. */
    private static String served(ShadowWebView web, String url) throws Exception {
        var response = PageRequests.get(web.getWebViewClient(), url);
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

}
