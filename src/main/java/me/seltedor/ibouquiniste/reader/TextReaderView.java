/*
 * Shows a text book in a WebView and pages through it. The page document, its stylesheet, its
 * fonts, the book's resources and the page script are all served from https://book.local/ by this
 * view's own request interceptor. The page script (assets/reader/page.js) lays the chapters out in
 * pages and reports back through the ReaderBridge interface; this class keeps the page model
 * (BookPagination), the turn images (PreparedPages through PageRasterizer), the page-turn and
 * rotation animations, the overlays and the Listener. Locations inside the page are in the
 * rendered document of a ReadingProjection; every location that leaves this class is in the
 * original book's coordinates.
 *
 * The page contract, in one place:
 *
 * Page document. The complete HTML document is built by html() for one size and set of insets and
 * served at https://book.local/page/<n> for the live WebView and at
 * https://book.local/orientation/<rotation>/<n> for OrientationPages' preparers:
 *   <!DOCTYPE html><html lang=...><head><meta charset="utf-8">
 *   <meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no">
 *   <style> @font-face rules, page rules, TypographyCss </style></head>
 *   <body><div id="text"><section data-ibq-chapter="0">chapter 0 html</section>...</div>
 *   <script>var ibqConfig = {...};</script>
 *   <script src="https://book.local/reader/page.js"></script></body></html>
 * Each rendered chapter is one section; a chapter's offsets count the UTF-16 units of all its text
 * nodes in document order, exactly as BookDocument.Chapter.text() does. The page itself stays
 * transparent: this view paints the paper (PaperBackground) under the WebView; the stylesheet
 * sets the ink colour on body.
 *
 * ibqConfig (all pixel values in view pixels; the script divides by devicePixelRatio):
 *   {"width":w,"height":h                               the view's size
 *    "insets":{"left":l,"top":t,"right":r,"bottom":b}    cutout safe insets the text must avoid
 *    "margin":m                                          page margin; the text keeps
 *                                                        max(margin, inset) from each edge,
 *                                                        at the bottom at least the page number's strip
 *    "spread":bool, "binding":f                          two leaves per screen, spine at f*width
 *    "start":{"chapter":c,"offset":o}                    location to show first
 *    "anchor":{"chapter":c,"offset":o}|null              flow anchor: a page starts exactly here
 *    "provisional":bool                                  one-page excerpt surface
 *    "bounds":[...]|null                                 a pageBounds() result to lay out again
 *    "number":{"page":p,"total":t}                       label of a provisional page (0: none)
 *    "notes":["id",...]                                  ids of the book's notes
 *    "live":bool, "active":bool}                         initial setLiveSurface/setReadingActive
 *
 * Page state (the "state" JSON, also Image.state and PreparedPages' state):
 *   {"chapter":c,"page":i,"leaf":l,"start":{"chapter":c,"offset":o},"end":{"chapter":c,"offset":o},
 *    "counts":[..],"leafCounts":[..],"layoutKey":"..."}
 * chapter is the rendered chapter, page the screen page within it (a turn stop: one leaf, or two
 * in a spread; each chapter starts on a new screen page), leaf the first leaf shown; start is the
 * first character shown and end the exclusive end (the chapter's text length on its last page).
 * counts[i] is
 * the number of screen pages and leafCounts[i] the number of leaves of chapter i, 0 while chapter
 * i is not paged yet. layoutKey changes whenever the geometry or style of the layout changes. The
 * page draws its own number as leaf + 1 + the leafCounts of earlier chapters (none while an
 * earlier count is 0), or the configured number on a provisional page.
 *
 * Functions Java evaluates in the page (results are JSON literals, as evaluateJavascript gives);
 * Java evaluates nothing before the page's first measured() or page() message:
 *   setReadingActive(bool)                 pauses or resumes background paging of other chapters
 *   setLiveSurface(bool)                   a non-live page sends only measured(), no other
 *                                          message; turning live it sends page() for its page
 *   rebaseLocation(chapter, offset)        re-cuts the flow so a page starts exactly there, shows
 *                                          it; returns the state as a JSON string; sends page()
 *   goLocation(chapter, offset)            shows the page of the current flow containing the
 *                                          location; returns the state string; sends page()
 *   goAnchor(chapter, id)                  shows the page holding element #id of the chapter;
 *                                          returns the state string; sends page()
 *   showPage(chapter, page, report)        shows screen page `page` of the chapter; returns the
 *                                          state string (null if not paged); page() if report
 *   paginate(chapter)                      pages that chapter now, even while inactive; sends
 *                                          measured() when done
 *   setGeometry(json)                      new {"width","height","insets","margin","spread",
 *                                          "binding"} (sent on every size or inset change):
 *                                          sends formatting(), measured(), page() for the page
 *                                          holding the old start
 *   setPageNumber(page, total)             redraws a provisional page's label; returns true
 *   rangeRects(chapter, offset, length)    JSON string: [[left,top,right,bottom],...] in view
 *                                          pixels of that range on the visible page, [] if none
 *   locate(chapter, offset)                JSON string {"chapter":c,"page":i} of the screen page
 *                                          holding it, or null while that chapter is not paged
 *   clearSelection()                       drops the text selection; sends selection()
 *
 * Messages the page sends back are the @JavascriptInterface methods of Bridge below.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.BookPagination;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderFonts;
import me.seltedor.ibouquiniste.core.ReaderOptions;
import me.seltedor.ibouquiniste.core.ReaderTypography;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextReaderView extends FrameLayout implements AutoCloseable {
    /**
     * Every callback runs on the main thread. Locations are in the original book's coordinates;
     * page and total are printed page numbers, 0 while unknown.
     */
    public interface Listener {
        void position(Location location, double progress, int page, int total);
        void formatting();
        void controls();
        void link(String href);
        void note(String content);
        void quote(String selected, Location location);
        void ready();
        /** A turn image was prepared, so isTurnPrepared may have changed. */
        default void turnImageReady() {}
        /** The reading point was moved by a jump while speech may be playing. */
        default void speechSeek(Location location) {}
        /** The reader turned the page by hand. */
        default void speechPageChanged(Location location) {}
    }

    /** Paints over the rotation snapshots; released runs once the rotation has ended. */
    public interface RotationArtwork {
        void paint(Canvas canvas, int width, int height, Rect insets);
        void released();
    }

    /**
     * The book's page markup, independent of options, size and insets: the reading projection and
     * one section per rendered chapter. Built once off the main thread and kept for later surfaces.
     */
    public static final class Markup {
        final ReadingProjection projection;
        final String body;

        private Markup(ReadingProjection projection, String body) {
            this.projection = projection;
            this.body = body;
        }
    }

    /** How the next page report came about, which decides the listener calls it makes. */
    private enum Move { LAYOUT, GO, TURN, FOLLOW }

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Builds the markup when openAsync gets none. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "ibq-text-markup"));
    /** Holds the live WebView and paints the paper beneath it; page captures draw this layer. */
    private final FrameLayout pageLayer;
    private final PageTurnView curl;
    private final CachedPageView cached;
    private final SearchHighlightView searchHighlight;
    private final SpeechHighlightView speechHighlight;
    private final ForegroundPage foreground;
    private final PageRasterizer rasterizer = new PageRasterizer();
    /** Turn images of the current page and its nearest neighbours, with their page states. */
    private final PreparedPages prepared = new PreparedPages();
    private final WebViewClient client;
    private final View.OnTouchListener touch = this::touch;
    private WebView web;
    /** Preparers for the other rotations; made once the full surface has its first page. */
    private OrientationPages orientations;
    /** The rotation cover, placed by setRotationArtwork; null on a provisional page. */
    private OrientationCover cover;
    private RotationArtwork rotationArtwork;
    private PaperBackground paper;

    private ReadingProjection projection;
    private Markup markup;
    private ReaderOptions options = new ReaderOptions();
    private File font;
    private Listener listener;
    /** Served at /page/<n>; each load of the live page takes a new path. */
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private int documentCount;

    /** Rendered location the page shows first, and the page-flow anchor, both rendered. */
    private Location start = Location.START;
    private Location flowAnchor;
    /** Cutout safe insets the text keeps clear of. */
    private final Rect safeInsets = new Rect();
    /** parked: a reflow replaces this surface, so its background work has stopped. */
    private boolean provisional, deferred, parked, active = true, closed;
    private String reusedBounds;
    private int provisionalNumber, provisionalTotal;
    /** Functions asked for before the page script answered, run once it does. */
    private final List<Runnable> queued = new ArrayList<>();
    /** The page script answered: from then on functions can be evaluated in it. */
    private boolean scriptReady;
    private String pushedGeometry = "";

    private boolean firstPageReady;
    private JSONObject state;
    /** The visible page, in rendered coordinates, from the last page report. */
    private Location visibleStart, visibleEnd;
    private BookPagination.Page current;
    private int[] counts, leafCounts;
    private String layoutKey = "";
    /** Screen pages for turning and leaves for printed numbers, from the page's counts. */
    private BookPagination pagination, leafPagination;
    private int leaves = 1;
    /** Link rectangles of the visible page, in view pixels. */
    private final List<RectF> links = new ArrayList<>();
    private String bounds = "[]";
    private boolean needsMore;
    private double extraLines;
    private JSONObject scriptTimings = new JSONObject();
    private long openedAt, firstPageAt, presentedAt;

    private Move move = Move.LAYOUT;
    private Runnable shown;
    /** Turns asked for while the page was busy, replayed in order. */
    private final ArrayDeque<Integer> turnRequests = new ArrayDeque<>();
    /** A turn was started and its page report has not arrived yet. */
    private boolean turning;
    /** Bumped to cancel turn-image preparation and rotation work in flight. */
    private int ticket;
    private boolean preparing;
    /** The live page shows a neighbour being captured, under the cached image of the current one. */
    private boolean away;
    /** The page relaid out while away: its report names the neighbour, so it goes back here first. */
    private Location homeAfterRelayout;
    /** captureTurnNeighbour calls waiting for their page's image; they run after each capture. */
    private final List<Runnable> neighbourWaits = new ArrayList<>();

    private boolean selecting;
    private String selectionText = "";
    private Location selectionStart = Location.START;
    private Runnable selectionFinished = () -> {};

    private Location searchLocation;
    private int searchLength;
    private Location speechLocation;
    private int speechLength;
    private boolean speechActive;

    /** Display rotation at the last size change, -1 before the first. */
    private int rotation = -1;
    private int turnDirection;
    private boolean dragging, linkTouch, gestureDown;
    private float downX, downY;
    private long downTime;
    private VelocityTracker velocity;

    /** Builds the view tree only: the page layer with its WebView, the overlays and the turn view. */
    public TextReaderView(Context context) {
        super(context);
        pageLayer = new FrameLayout(context) {
            @Override protected void dispatchDraw(Canvas canvas) {
                // The paper goes under the transparent page, split at the spine in a spread.
                if (paper != null) paper.draw(canvas, getWidth(), getHeight(),
                        getWidth() * bindingFraction(), spreadLayout());
                super.dispatchDraw(canvas);
            }
        };
        addView(pageLayer, new LayoutParams(-1, -1));
        cached = new CachedPageView(context);
        addView(cached, new LayoutParams(-1, -1));
        searchHighlight = new SearchHighlightView(context);
        addView(searchHighlight, new LayoutParams(-1, -1));
        speechHighlight = new SpeechHighlightView(context);
        addView(speechHighlight, new LayoutParams(-1, -1));
        // Once a relaid-out page replaces the held snapshot, turn images are prepared again.
        foreground = new ForegroundPage(context, this::whenPainted, this::prepareNext);
        addView(foreground, new LayoutParams(-1, -1));
        curl = new PageTurnView(context);
        curl.setTag("page-turn-preview");
        addView(curl, new LayoutParams(-1, -1));
        client = new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serve(request);
            }

            // Links are reported by the page script, so the page itself never navigates.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A lost live renderer is replaced by a fresh WebView at the same place.
                main.post(() -> { if (!closed && view == web) replaceLivePage(); });
                return true;
            }
        };
        web = webView();
        web.setOnTouchListener(touch);
        pageLayer.addView(web, new LayoutParams(-1, -1));
    }

    /** Builds the reading projection and the chapter sections; may run on any thread. */
    public static Markup prepareMarkup(BookDocument document) {
        var projection = ReadingProjection.of(document);
        var body = new StringBuilder();
        for (int i = 0; i < projection.rendered.chapters.size(); i++)
            body.append("<section data-ibq-chapter=\"").append(i).append("\">")
                    .append(projection.rendered.chapters.get(i).html()).append("</section>");
        return new Markup(projection, body.toString());
    }

    /**
     * Lays the book out at initial and reports through listener; anchor, when given, is the
     * location the page flow starts a page at. Without markup it is built in the background first.
     */
    public void openAsync(BookDocument document, ReaderOptions options, Location initial, File font,
            Markup markup, Location anchor, Listener listener) {
        this.options = options.copy();
        this.font = font;
        openedAt = SystemClock.uptimeMillis();
        paperFor(options);
        curl.paper(options.paper, options.night);
        searchHighlight.night(options.night);
        speechHighlight.night(options.night);
        if (markup != null) { opened(markup, initial, anchor, listener); return; }
        worker.execute(() -> {
            try {
                var built = prepareMarkup(document);
                main.post(() -> { if (!closed) opened(built, initial, anchor, listener); });
            } catch (RuntimeException e) {
                Log.e("TextReader", "Cannot prepare book markup", e);
            }
        });
    }

    /** Markup is ready: the listener is wrapped to report the book's own coordinates and the page loads. */
    private void opened(Markup markup, Location initial, Location anchor, Listener listener) {
        this.markup = markup;
        projection = markup.projection;
        this.listener = projection.listener(listener);
        start = projection.in(initial);
        flowAnchor = projection.in(anchor);
        load();
    }

    /** Loads a fresh page document into the live WebView. */
    private void load() {
        scriptReady = false;
        firstPageReady = false;
        String path = "/page/" + ++documentCount;
        documents.clear();
        documents.put(path, html(safeInsets, getWidth(), getHeight(), true));
        pushedGeometry = geometry(safeInsets, getWidth(), getHeight()).toString();
        web.getSettings().setTextZoom(textZoomPercent());
        web.loadUrl("https://book.local" + path);
    }

    /** The complete page document for one size and set of insets (see the contract above). */
    private String html(Rect insets, int width, int height, boolean live) {
        var family = ReaderFonts.find(options.font);
        var css = new StringBuilder();
        // An imported font replaces the default family's upright faces.
        if (family == null) {
            css.append(BundledFonts.css(ReaderFonts.find(ReaderFonts.DEFAULT)));
            if (font != null && font.isFile())
                css.append("@font-face{font-family:ReaderFont;src:url(https://book.local/fonts/imported/")
                        .append(Uri.encode(font.getName())).append(");font-weight:100 900;font-style:normal;font-display:block;}");
            family = ReaderFonts.find(ReaderFonts.DEFAULT);
        } else css.append(BundledFonts.css(family));
        css.append(BundledFonts.roles());
        double gap = options.paragraphSpacingLines ? options.paragraphSpacing * options.lineHeight
                : options.paragraphSpacing;
        css.append("html,body{margin:0;padding:0;background:transparent;color:#")
                .append(String.format(Locale.ROOT, "%06X", ink() & 0xFFFFFF))
                .append(";-webkit-text-size-adjust:none;}")
                .append("#text{font-family:").append(BundledFonts.stack(family))
                .append(";font-size:").append(options.fontSize).append("px;line-height:")
                .append(options.lineHeight).append(";word-spacing:")
                .append(String.format(Locale.ROOT, "%.3f", (options.wordSpacing - 1) * 0.25))
                .append("em;hyphens:").append(options.hyphenate ? "auto" : "manual")
                .append(";-webkit-hyphens:").append(options.hyphenate ? "auto" : "manual")
                .append(";--ibq-text-gap:").append(String.format(Locale.ROOT, "%.4f", gap))
                .append("em;--ibq-number-size:")
                .append(ReaderTypography.pageNumberSize(options.fontSize)).append("px;}")
                .append(TypographyCss.css(options,
                        getResources().getConfiguration().smallestScreenWidthDp >= 600));
        var config = geometry(insets, width, height);
        try {
            config.put("start", location(visibleStart != null ? visibleStart : start)).put("anchor", flowAnchor == null ? JSONObject.NULL : location(flowAnchor))
                    .put("provisional", provisional)
                    .put("bounds", reusedBounds == null ? JSONObject.NULL : new JSONArray(reusedBounds))
                    .put("number", new JSONObject().put("page", provisionalNumber).put("total", provisionalTotal))
                    .put("notes", new JSONArray(projection.rendered.notes.keySet()))
                    .put("live", live).put("active", background());
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid page bounds", e);
        }
        String language = projection.rendered.language == null ? "" : projection.rendered.language;
        return "<!DOCTYPE html><html lang=\"" + language.replace("\"", "") + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                + "<style>" + css + "</style></head><body><div id=\"text\">" + markup.body + "</div>"
                + "<script>var ibqConfig=" + config.toString().replace("</", "<\\/") + ";</script>"
                + "<script src=\"https://book.local/reader/page.js\"></script></body></html>";
    }

    /** Insets, margin, spread and spine of a page of the given size, as the page script takes them. */
    private JSONObject geometry(Rect insets, int width, int height) {
        try {
            return new JSONObject().put("width", width).put("height", height)
                    .put("insets", new JSONObject().put("left", insets.left).put("top", insets.top)
                            .put("right", insets.right).put("bottom", insets.bottom))
                    .put("margin", margin())
                    .put("spread", options.spread && width > height)
                    .put("binding", (double) binding(insets, width));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page margin option in view pixels. */
    private int margin() {
        return Math.round(options.margin * getResources().getDisplayMetrics().density);
    }

    /** The spine sits halfway between the text edges, each max(margin, inset) from its side. */
    private float binding(Rect insets, int width) {
        if (width <= 0) return 0.5f;
        int left = Math.max(margin(), insets.left), right = Math.max(margin(), insets.right);
        return (width + left - right) / 2f / width;
    }

    /** Text colour for the paper: light ink at night, dark ink by day. */
    private int ink() {
        return options.night ? 0xFFC9C1B4 : 0xFF231C15;
    }

    /** The paper painted under the page for these options. */
    private void paperFor(ReaderOptions options) {
        if (paper != null) paper.close();
        paper = new PaperBackground(getContext(), options.paper, options.night);
        pageLayer.invalidate();
    }

    /** A WebView for this book: the live page or a preparer, each with its own bridge. */
    private WebView webView() {
        var view = new WebView(getContext());
        view.setBackgroundColor(0);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(textZoomPercent());
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setSupportZoom(false);
        view.setWebViewClient(client);
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    Log.e("TextReader", message.message());
                return true;
            }
        });
        view.addJavascriptInterface(new Bridge(view), "ReaderBridge");
        return view;
    }

    /** Answers every https://book.local/ request: the page, its script, fonts and book resources. */
    private WebResourceResponse serve(WebResourceRequest request) {
        var url = request.getUrl();
        if (!"book.local".equals(url.getHost()) || url.getPath() == null) return null;
        String path = url.getPath();
        try {
            String page = documents.get(path);
            if (page != null)
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", Map.of("Cache-Control", "no-store"),
                        new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
            if (path.equals("/reader/page.js"))
                return response("text/javascript", getContext().getAssets().open("reader/page.js"));
            var segments = url.getPathSegments();
            if (segments.size() == 3 && segments.get(0).equals("fonts")) {
                String name = segments.get(1) + "/" + segments.get(2);
                String asset = ReaderFonts.asset(name);
                if (asset != null) return response("font/ttf", getContext().getAssets().open(asset));
                if (segments.get(1).equals("imported") && font != null && segments.get(2).equals(font.getName()))
                    return response("font/ttf", new FileInputStream(font));
            }
            if (segments.size() == 2 && segments.get(0).equals("res") && projection != null) {
                File file = projection.rendered.resources.get(segments.get(1));
                if (file != null) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    return response(type == null ? "application/octet-stream" : type, new FileInputStream(file));
                }
            }
        } catch (IOException e) {
            Log.e("TextReader", "Cannot serve " + path, e);
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Map.of(),
                new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceResponse response(String type, InputStream data) {
        return new WebResourceResponse(type, null, 200, "OK", Map.of("Cache-Control", "max-age=86400"), data);
    }

    /**
     * The ReaderBridge object of one WebView (the live one or a preparer). Its methods run on the
     * WebView's binder thread and post to the main thread; messages from a WebView that is no
     * longer the live one are ignored, apart from measured(), which preparers send too.
     */
    final class Bridge {
        final WebView web;

        Bridge(WebView web) {
            this.web = web;
        }

        /**
         * A layout measurement, sent after the first layout and whenever counts, leafCounts or
         * layoutKey change: {"state":state,"counts":[int,...]} where counts equals state.counts.
         */
        @JavascriptInterface public void measured(String json) {
            main.post(() -> measurement(web, json));
        }

        /**
         * The visible page, sent after every move (open, goLocation, rebaseLocation, goAnchor,
         * showPage with report, relayout):
         * {"state":state,
         *  "leaves":1|2, "first":bool, "last":bool,   first/last page of the book
         *  "links":[[left,top,right,bottom],...],      link rectangles, view pixels
         *  "bounds":[{"leaves":n,...},...],            layout JSON for reusePageBounds (element 0 has leaves)
         *  "needsMore":bool,            provisional: the text ran out before the page was full
         *  "extraLines":double,         the paragraph gap measured in line heights
         *  "timings":{...}}             the script's own timings in ms
         */
        @JavascriptInterface public void page(String json) {
            main.post(() -> pageReported(web, json));
        }

        /** A relayout has started (fonts, geometry); page() follows when it is done. */
        @JavascriptInterface public void formatting() {
            main.post(() -> relayout(web));
        }

        /**
         * A tapped link that is not a note: an external URL, or "booklink:<URL-encoded
         * path[#fragment]>" for a link inside the book, which Java resolves to a chapter and then
         * shows with goAnchor (or goLocation at the chapter start without a fragment).
         */
        @JavascriptInterface public void link(String href) {
            main.post(() -> linked(web, href));
        }

        /** A tapped "#id" link whose id is a note of the book (the page gets the ids in ibqConfig.notes). */
        @JavascriptInterface public void note(String id) {
            main.post(() -> {
                String content = projection == null ? null : projection.rendered.notes.get(id);
                if (live(web) && content != null) listener.note(content);
            });
        }

        /**
         * The text selection changed: {"active":bool,"text":"...","start":{"chapter":c,"offset":o}};
         * active false (text "") once the selection is gone.
         */
        @JavascriptInterface public void selection(String json) {
            main.post(() -> selected(web, json));
        }
    }

    /** Messages count only from the live WebView of an opened, unclosed surface. */
    private boolean live(WebView view) {
        return !closed && view == web && listener != null;
    }

    /** A preparer's measurement goes to OrientationPages; the live one updates the page model. */
    private void measurement(WebView view, String json) {
        if (closed) return;
        if (view != web) {
            if (orientations != null) orientations.measured(view, json);
            return;
        }
        try {
            counts(new JSONObject(json).getJSONObject("state"));
        } catch (JSONException e) {
            Log.e("TextReader", "Invalid page measurement", e);
            return;
        }
        scriptReady();
        prepareNext();
        drainTurns();
    }

    /** Takes counts, leaf counts and layout key from a page state; a new key drops every turn image. */
    private void counts(JSONObject state) throws JSONException {
        var countArray = state.getJSONArray("counts");
        var leafArray = state.getJSONArray("leafCounts");
        counts = new int[countArray.length()];
        leafCounts = new int[countArray.length()];
        for (int i = 0; i < counts.length; i++) { counts[i] = countArray.getInt(i); leafCounts[i] = leafArray.getInt(i); }
        String key = state.getString("layoutKey");
        if (!key.equals(layoutKey)) { prepared.clear(); ticket++; preparing = false; }
        layoutKey = key;
        leafPagination = BookPagination.partial(leafCounts);
        // A provisional page knows only itself, numbered from outside; the full surface pages the
        // whole book from the counts.
        pagination = provisional && current != null
                ? BookPagination.windowed(counts, List.of(new BookPagination.Edge(current, null, null,
                        true, true, provisionalNumber)))
                : BookPagination.partial(counts);
        prepared.invalidateNumbers(leafPagination);
    }

    /**
     * The live page moved or was laid out: the page model, listener, highlights, preparers and
     * turn images all follow it.
     */
    private void pageReported(WebView view, String json) {
        if (!live(view)) return;
        if (homeAfterRelayout != null) {
            var home = homeAfterRelayout;
            homeAfterRelayout = null;
            evaluate("goLocation(" + home.chapter() + "," + home.offset() + ")", null);
            return;
        }
        Move reason = move;
        move = Move.LAYOUT;
        try {
            var message = new JSONObject(json);
            state = message.getJSONObject("state");
            current = new BookPagination.Page(state.getInt("chapter"), state.getInt("page"));
            counts(state);
            visibleStart = location(state.getJSONObject("start"));
            visibleEnd = location(state.getJSONObject("end"));
            leaves = message.optInt("leaves", 1);
            links.clear();
            var rects = message.optJSONArray("links");
            if (rects != null) links.addAll(rects(rects));
            bounds = message.has("bounds") ? message.getJSONArray("bounds").toString() : "[]";
            needsMore = message.optBoolean("needsMore");
            extraLines = message.optDouble("extraLines", 0);
            scriptTimings = message.has("timings") ? message.getJSONObject("timings") : new JSONObject();
        } catch (JSONException e) {
            Log.e("TextReader", "Invalid page report", e);
            return;
        }
        if (firstPageAt == 0) firstPageAt = SystemClock.uptimeMillis();
        firstPageReady = true;
        turning = false;
        scriptReady();
        int number = pageNumber();
        listener.position(visibleStart, projection.rendered.progress(visibleStart), number,
                provisional ? provisionalTotal : leafPagination.total());
        if (reason == Move.GO) listener.speechSeek(visibleStart);
        if (reason == Move.TURN) listener.speechPageChanged(visibleStart);
        Runnable done = shown;
        shown = null;
        if (done != null) done.run();
        highlight();
        // A jump or relayout uncovers the page once it is painted; a cached turn image stays on
        // top until then.
        whenPainted(() -> { if (!away) cached.clear(); foreground.release(); });
        if (orientations == null && !provisional && isAttachedToWindow()) orientations = new OrientationPages(this, client,
                (insets, width, height, markup) -> markup.accept(html(insets, width, height, false)),
                textZoomPercent(), this::webView, rasterizer, (target, script, callback) -> target.evaluateJavascript(script, callback));
        requestOrientations();
        rotated();
        listener.ready();
        prepareNext();
        drainTurns();
    }

    /** The printed number of the first visible leaf, 0 while unknown. */
    private int pageNumber() {
        if (provisional) return provisionalNumber;
        int leaf = state.optInt("leaf", current.index());
        var page = new BookPagination.Page(current.chapter(), leaf);
        return leaf < leafCounts[current.chapter()] ? leafPagination.number(page) : 0;
    }

    /** The first message of a freshly loaded page: it gets the state that changed meanwhile. */
    private void scriptReady() {
        if (scriptReady) return;
        scriptReady = true;
        String geometry = geometry(safeInsets, getWidth(), getHeight()).toString();
        if (!geometry.equals(pushedGeometry)) { pushedGeometry = geometry; evaluate("setGeometry(" + geometry + ")", null); }
        evaluate("setReadingActive(" + background() + ")", null);
        var waiting = new ArrayList<>(queued);
        queued.clear();
        for (var run : waiting) run.run();
    }

    /** A relayout makes the page unready and its turn images stale until the next page report. */
    private void relayout(WebView view) {
        if (!live(view)) return;
        if (away) { away = false; homeAfterRelayout = visibleStart; }
        firstPageReady = false;
        prepared.clear();
        ticket++;
        preparing = false;
        listener.formatting();
    }

    /** External links go to the listener; links inside the book move the page to their target. */
    private void linked(WebView view, String href) {
        if (!live(view)) return;
        if (!href.startsWith("booklink:")) { listener.link(href); return; }
        // A link inside the book names the source file of a chapter and maybe an element id,
        // form-encoded by BookParser (URLEncoder), so a space comes as "+".
        String target = java.net.URLDecoder.decode(href.substring("booklink:".length()), StandardCharsets.UTF_8);
        int hash = target.indexOf('#');
        String source = hash < 0 ? target : target.substring(0, hash);
        var chapters = projection.original.chapters;
        for (int i = 0; i < chapters.size(); i++) {
            if (!source.equals(chapters.get(i).source())) continue;
            var place = projection.in(new Location(i, 0));
            move = Move.GO;
            if (hash < 0) evaluate("goLocation(" + place.chapter() + "," + place.offset() + ")", null);
            else evaluate("goAnchor(" + place.chapter() + "," + JSONObject.quote(target.substring(hash + 1)) + ")", null);
            return;
        }
    }

    /** Keeps the selection the page reports; its end runs the selection-finished callback. */
    private void selected(WebView view, String json) {
        if (!live(view)) return;
        boolean was = selecting;
        try {
            var message = new JSONObject(json);
            selecting = message.getBoolean("active");
            selectionText = message.optString("text", "");
            if (message.has("start")) selectionStart = location(message.getJSONObject("start"));
        } catch (JSONException e) {
            Log.e("TextReader", "Invalid selection report", e);
            return;
        }
        if (was && !selecting) selectionFinished.run();
    }

    /** The selection's floating toolbar gets a quote item, which hands the selection to the listener. */
    @Override public ActionMode startActionModeForChild(View original, ActionMode.Callback callback, int type) {
        return super.startActionModeForChild(original, new ActionMode.Callback2() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                boolean created = callback.onCreateActionMode(mode, menu);
                menu.add(Menu.NONE, me.seltedor.ibouquiniste.R.string.add_quote, 0,
                        me.seltedor.ibouquiniste.R.string.add_quote);
                return created;
            }

            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return callback.onPrepareActionMode(mode, menu); }

            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != me.seltedor.ibouquiniste.R.string.add_quote) return callback.onActionItemClicked(mode, item);
                if (listener != null && !selectionText.isEmpty()) listener.quote(selectionText, selectionStart);
                evaluate("clearSelection()", null);
                mode.finish();
                return true;
            }

            @Override public void onDestroyActionMode(ActionMode mode) { callback.onDestroyActionMode(mode); }

            @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                if (callback instanceof ActionMode.Callback2 second) second.onGetContentRect(mode, view, outRect);
                else super.onGetContentRect(mode, view, outRect);
            }
        }, type);
    }

    private static JSONObject location(Location location) throws JSONException {
        return new JSONObject().put("chapter", location.chapter()).put("offset", location.offset());
    }

    private static Location location(JSONObject json) throws JSONException {
        return new Location(json.getInt("chapter"), json.getInt("offset"));
    }

    private static List<RectF> rects(JSONArray array) throws JSONException {
        var result = new ArrayList<RectF>();
        for (int i = 0; i < array.length(); i++) {
            var rect = array.getJSONArray(i);
            result.add(new RectF((float) rect.getDouble(0), (float) rect.getDouble(1),
                    (float) rect.getDouble(2), (float) rect.getDouble(3)));
        }
        return result;
    }

    /** Runs a function in the live page, or queues it until its script is up. */
    private void evaluate(String script, Consumer<String> result) {
        if (closed) return;
        if (!scriptReady) { queued.add(() -> evaluate(script, result)); return; }
        web.evaluateJavascript(script, result == null ? null : value -> { if (!closed) result.accept(value); });
    }

    /** Turns an evaluation result (a JSON literal) back into the string the page returned, or null. */
    private static String decoded(String result) {
        if (result == null || result.equals("null")) return null;
        try {
            Object value = new JSONArray("[" + result + "]").get(0);
            return value == JSONObject.NULL ? null : value.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Runs after the live page has drawn its latest change, then after the next frame. */
    private void whenPainted(Runnable painted) {
        int expected = ticket;
        var view = web;
        view.postVisualStateCallback(expected, new WebView.VisualStateCallback() {
            @Override public void onComplete(long id) {
                postOnAnimation(() -> { if (!closed && view == web) painted.run(); });
            }
        });
    }

    /** Background work runs only while active, not deferred and not parked for a reflow. */
    private boolean background() {
        return active && !deferred && !parked && !closed;
    }

    /** Asks the page where the search match and the spoken range are, when they are on it. */
    private void highlight() {
        if (searchLocation != null) {
            var location = searchLocation;
            evaluate("rangeRects(" + location.chapter() + "," + location.offset() + "," + searchLength + ")", result -> {
                if (location == searchLocation) searchHighlight.show(parsedRects(result));
            });
        }
        if (speechLocation != null && onPage(speechLocation)) {
            var location = speechLocation;
            evaluate("rangeRects(" + location.chapter() + "," + location.offset() + "," + speechLength + ")", result -> {
                if (location == speechLocation) speechHighlight.show(parsedRects(result));
            });
        }
    }

    /** The rectangles a rangeRects call returned; none when the page had none. */
    private static List<RectF> parsedRects(String result) {
        String json = decoded(result);
        if (json == null) return List.of();
        try {
            return rects(new JSONArray(json));
        } catch (JSONException e) {
            return List.of();
        }
    }

    /** Whether a rendered location lies on the visible page. */
    private boolean onPage(Location location) {
        if (visibleStart == null || visibleEnd == null) return false;
        return compare(location, visibleStart) >= 0 && compare(location, visibleEnd) < 0;
    }

    /** Orders locations by chapter, then offset. */
    private static int compare(Location a, Location b) {
        return a.chapter() != b.chapter() ? Integer.compare(a.chapter(), b.chapter()) : Integer.compare(a.offset(), b.offset());
    }

    // --- Turn images -------------------------------------------------------------------------

    /**
     * Captures the current page, then its neighbours one at a time. For a neighbour the live page
     * moves there under the cached image of the current page and comes back afterwards.
     */
    private void prepareNext() {
        if (!background() && neighbourWaits.isEmpty() || !firstPageReady || preparing || turning || provisional || current == null
                || pagination == null || getWidth() == 0 || dragging || foreground.getVisibility() == VISIBLE
                || cover != null && cover.getVisibility() == VISIBLE) return;
        prepared.window(nearby());
        BookPagination.Page target = prepared.missing();
        if (target == null) {
            texturesFor();
            return;
        }
        preparing = true;
        int operation = ++ticket;
        var home = current;
        String homeState = state.toString();
        if (target.equals(home)) {
            captureInto(operation, home, homeState, () -> { preparing = false; prepareNext(); });
            return;
        }
        var homeImage = prepared.get(home);
        if (homeImage == null) { preparing = false; return; }
        cached.present(homeImage.bitmap());
        away = true;
        evaluate("showPage(" + target.chapter() + "," + target.index() + ",false)", result -> {
            if (operation != ticket) return;
            String targetState = decoded(result);
            Runnable back = () -> evaluate("showPage(" + home.chapter() + "," + home.index() + ",false)", ignored -> {
                if (operation != ticket) return;
                away = false;
                whenPainted(() -> { if (operation == ticket) { cached.clear(); preparing = false; prepareNext(); } });
            });
            if (targetState == null) { back.run(); return; }
            captureInto(operation, target, targetState, back);
        });
    }

    /** Captures the page layer once the page has painted and files it under page. */
    private void captureInto(int operation, BookPagination.Page page, String pageState, Runnable next) {
        whenPainted(() -> {
            if (operation != ticket || pageLayer.getWidth() == 0) return;
            rasterizer.capture(pageLayer, pageLayer.getWidth(), pageLayer.getHeight(),
                    page.equals(current) ? PageRasterizer.CURRENT : PageRasterizer.NEIGHBOUR,
                    () -> operation == ticket && !closed, () -> { if (operation == ticket) { preparing = false; } },
                    bitmap -> {
                        prepared.put(page, bitmap, pageState);
                        texturesFor();
                        listener.turnImageReady();
                        var waiting = new ArrayList<>(neighbourWaits);
                        neighbourWaits.clear();
                        for (var run : waiting) run.run();
                        next.run();
                    });
        });
    }

    /** The current page and its nearest neighbours: the pages that keep turn images. */
    private List<BookPagination.Page> nearby() {
        var window = pagination.window(current);
        return window.subList(0, Math.min(3, window.size()));
    }

    /** Off-centre spines need padded turn textures for the prepared pages. */
    private void texturesFor() {
        var images = new ArrayList<Bitmap>();
        for (var page : nearby()) {
            var entry = prepared.get(page);
            if (entry != null) images.add(entry.bitmap());
        }
        curl.prepareTextures(images, spreadLayout(), bindingFraction());
    }

    /** Asks the preparers of the other rotations for the current page. */
    private void requestOrientations() {
        if (orientations == null || visibleStart == null) return;
        orientations.suspend(!background());
        if (background() && getDisplay() != null) orientations.request(List.of(visibleStart), safeInsets);
    }

    // --- Turns -------------------------------------------------------------------------------

    /** Turns one page forward (1) or back (-1); turns asked for while busy wait their turn. */
    public void turn(int direction) {
        if (closed) return;
        int step = direction < 0 ? -1 : 1;
        if (!firstPageReady || turning || dragging || current == null) { turnRequests.add(step); return; }
        var target = pagination.move(current, step);
        if (target == null) {
            int missing = pagination.missingNeighbor(current, step);
            // The neighbouring chapter is paged first; the measurement replays the turn.
            if (missing >= 0) { turnRequests.add(step); evaluate("paginate(" + missing + ")", null); }
            return;
        }
        var from = prepared.get(current);
        var to = prepared.get(target);
        turning = true;
        ticket++;
        preparing = false;
        if ("none".equals(options.animation) || from == null || to == null) { show(target, to); return; }
        curl.begin(from.bitmap(), step, options.animation, .5f, spreadLayout(), step > 0 ? 1f : 0f, bindingFraction());
        curl.paper(options.paper, options.night);
        curl.underneath(to.bitmap());
        curl.finish(true, () -> show(target, to));
    }

    /** Moves the live page to target; its prepared image, if any, covers it until painted. */
    private void show(BookPagination.Page target, PreparedPages.Entry image) {
        if (closed) return;
        if (image != null) cached.present(image.bitmap());
        curl.clear();
        away = false;
        move = Move.TURN;
        evaluate("showPage(" + target.chapter() + "," + target.index() + ",true)", null);
    }

    /** Replays queued turns once the page is free; a turn into an unpaged chapter waits for it. */
    private void drainTurns() {
        while (!turnRequests.isEmpty() && firstPageReady && !turning && !dragging) {
            int step = turnRequests.removeFirst();
            var target = current == null ? null : pagination.move(current, step);
            if (target == null && current != null && pagination.missingNeighbor(current, step) >= 0) {
                turnRequests.addFirst(step);
                evaluate("paginate(" + pagination.missingNeighbor(current, step) + ")", null);
                return;
            }
            turn(step);
        }
    }

    /**
     * The live page's touch handling: links and long presses reach the page, a quick tap turns in
     * the outer fifths or shows the controls, and a sideways drag curls the page.
     */
    private boolean touch(View view, MotionEvent event) {
        if (closed || selecting || listener == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch brings the page back from a neighbour being captured.
            if (away) { ticket++; preparing = false; evaluateHome(); }
            gestureDown = true;
            downX = event.getX(); downY = event.getY(); downTime = event.getEventTime();
            turnDirection = 0;
            linkTouch = isTextLink(downX, downY);
            if (velocity != null) velocity.recycle();
            velocity = VelocityTracker.obtain();
            velocity.addMovement(event);
            return false;
        }
        if (!gestureDown || linkTouch && turnDirection == 0 && action != MotionEvent.ACTION_MOVE) return false;
        if (velocity != null) velocity.addMovement(event);
        float dx = event.getX() - downX, dy = event.getY() - downY;
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (turnDirection == 0 && action == MotionEvent.ACTION_MOVE) {
            if (Math.hypot(dx, dy) <= slop || Math.abs(dx) <= Math.abs(dy)) return false;
            turnDirection = dx < 0 ? 1 : -1;
            cancelPageTouch(event);
            startDrag();
        }
        if (turnDirection != 0) {
            if (action == MotionEvent.ACTION_MOVE && dragging) curl.drag(dx, dy);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) endDrag(event, dx);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            gestureDown = false;
            if (linkTouch || event.getEventTime() - downTime >= 500) return false;
            cancelPageTouch(event);
            float width = getWidth();
            if (downX < width * .22f) turn(options.reverseTaps ? 1 : -1);
            else if (downX > width * .78f) turn(options.reverseTaps ? -1 : 1);
            else listener.controls();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) gestureDown = false;
        return false;
    }

    /** Ends the page's own handling of a touch that became a tap or a turn. */
    private void cancelPageTouch(MotionEvent event) {
        var cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        web.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Curls the current page's image over the neighbour's, when both are prepared. */
    private void startDrag() {
        if (turning || !firstPageReady || current == null || "none".equals(options.animation)) return;
        var target = pagination.move(current, turnDirection);
        var from = prepared.get(current);
        var to = target == null ? null : prepared.get(target);
        if (from == null || to == null) return;
        ticket++;
        preparing = false;
        dragging = true;
        curl.begin(from.bitmap(), turnDirection, options.animation, downY / Math.max(1, getHeight()),
                spreadLayout(), downX / Math.max(1, getWidth()), bindingFraction());
        curl.paper(options.paper, options.night);
        curl.underneath(to.bitmap());
    }

    /** Settles a drag: a committed curl lands on the neighbour, a cancelled one springs back. */
    private void endDrag(MotionEvent event, float dx) {
        gestureDown = false;
        float velocityX = 0, velocityY = 0;
        if (velocity != null) {
            velocity.computeCurrentVelocity(1000);
            velocityX = velocity.getXVelocity(); velocityY = velocity.getYVelocity();
            velocity.recycle(); velocity = null;
        }
        // A drag over 22% of the width commits; a fast fling decides by its own direction.
        boolean commit = event.getActionMasked() == MotionEvent.ACTION_UP && -turnDirection * dx > getWidth() * .22f;
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(velocityX) > getResources().getDisplayMetrics().density * 600f) commit = -turnDirection * velocityX > 0;
        int step = turnDirection;
        turnDirection = 0;
        if (!dragging) { if (commit) turn(step); return; }
        var target = pagination.move(current, step);
        var to = target == null ? null : prepared.get(target);
        boolean landed = commit && to != null;
        if (landed) turning = true;
        curl.drag(dx, event.getY() - downY);
        curl.finish(landed, velocityX, velocityY, () -> {
            dragging = false;
            if (landed) show(target, to);
            else { curl.clear(); prepareNext(); drainTurns(); }
        });
    }

    // --- Rotation ----------------------------------------------------------------------------

    /**
     * A new size: on a rotation the cover turns from the old page to the prepared or relaid-out
     * one; otherwise the current image is held while the page lays out again.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int now = getDisplay() == null ? rotation : getDisplay().getRotation();
        int quarters = rotation < 0 || now < 0 ? 0 : (now - rotation + 4) % 4;
        int previous = rotation;
        rotation = now;
        if (quarters != 0 && oldWidth > 0 && firstPageReady && !provisional && exchange(quarters, previous, oldWidth, oldHeight)) return;
        if (quarters != 0 && cover != null && firstPageReady) {
            // No prepared image: the old page turns as a still until the relaid-out page is ready.
            var entry = current == null ? null : prepared.get(current);
            if (entry != null) cover.freeze(entry.bitmap(), quarters, new Rect(safeInsets));
            else if (!cover.freezeCurrent(quarters) && rotationArtwork != null) rotationArtwork.released();
        } else if (quarters != 0 && rotationArtwork != null) rotationArtwork.released();
        else if (firstPageReady && current != null && prepared.get(current) != null) foreground.hold(prepared.get(current).bitmap());
        pushGeometry();
    }

    /**
     * Swaps in the WebView prepared for the new rotation and runs the cover from the old page to
     * its image; false when no image is ready for this size.
     */
    private boolean exchange(int quarters, int previous, int oldWidth, int oldHeight) {
        if (orientations == null || cover == null || visibleStart == null) return false;
        var insets = OrientationPages.rotate(safeInsets, quarters);
        var image = orientations.get(visibleStart, getWidth(), getHeight(), insets);
        if (image == null || image.bitmap() == null) return false;
        var old = current == null ? null : prepared.get(current);
        String oldState = state.toString();
        String oldCounts;
        try { oldCounts = state.getJSONArray("counts").toString(); }
        catch (JSONException e) { return false; }
        var outgoing = web;
        pageLayer.removeView(outgoing);
        addView(outgoing, 0, new LayoutParams(oldWidth, oldHeight));
        var replacement = new OrientationPages.Image(old == null ? null : old.bitmap(), oldState, oldCounts,
                visibleStart, previous, oldWidth, oldHeight, new Rect(safeInsets));
        var incoming = orientations.exchange(image, outgoing, replacement);
        removeView(incoming);
        incoming.setAlpha(0f);
        pageLayer.addView(incoming, new LayoutParams(-1, -1));
        incoming.setOnTouchListener(touch);
        incoming.setFocusable(true);
        incoming.setClickable(true);
        incoming.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        web = incoming;
        web.evaluateJavascript("setLiveSurface(true)", null);
        safeInsets.set(insets);
        pushedGeometry = geometry(safeInsets, getWidth(), getHeight()).toString();
        prepared.clear();
        ticket++;
        preparing = false;
        try {
            state = new JSONObject(image.state());
            current = new BookPagination.Page(state.getInt("chapter"), state.getInt("page"));
            counts(state);
            visibleStart = location(state.getJSONObject("start"));
            visibleEnd = location(state.getJSONObject("end"));
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid prepared state", e);
        }
        var shownImage = composed(image.bitmap());
        cover.present(shownImage, old == null ? null : old.bitmap(), quarters, replacement.insets(), insets);
        whenPainted(cover::livePainted);
        return true;
    }

    /** Rotation: the relaid-out live page replaces the frozen snapshot once it is painted. */
    private void rotated() {
        if (cover == null || !cover.isFrozen() || pageLayer.getWidth() == 0) return;
        int operation = ticket;
        whenPainted(() -> rasterizer.capture(pageLayer, pageLayer.getWidth(), pageLayer.getHeight(),
                PageRasterizer.CURRENT, () -> operation == ticket && !closed, () -> {}, bitmap -> {
                    cover.presentLive(bitmap, new Rect(safeInsets));
                    cover.livePainted();
                }));
    }

    /** A transparent preparer capture laid over this book's paper. */
    private Bitmap composed(Bitmap page) {
        var bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        var canvas = new Canvas(bitmap);
        paper.draw(canvas, page.getWidth(), page.getHeight(), page.getWidth() * bindingFraction(), spreadLayout());
        canvas.drawBitmap(page, 0, 0, null);
        return bitmap;
    }

    /** Tells the page its new size and insets when they changed. */
    private void pushGeometry() {
        String geometry = geometry(safeInsets, getWidth(), getHeight()).toString();
        if (!scriptReady || geometry.equals(pushedGeometry)) return;
        pushedGeometry = geometry;
        evaluate("setGeometry(" + geometry + ")", null);
    }

    /** A lost renderer is replaced by a new live WebView that lays the book out again. */
    private void replaceLivePage() {
        var lost = web;
        pageLayer.removeView(lost);
        lost.removeJavascriptInterface("ReaderBridge");
        lost.destroy();
        web = webView();
        web.setOnTouchListener(touch);
        pageLayer.addView(web, new LayoutParams(-1, -1));
        if (visibleStart != null) start = visibleStart;
        if (markup != null) load();
    }

    // --- Members the reader calls ------------------------------------------------------------

    /** Pauses or resumes background preparation; the first layout runs either way. */
    public void deferPreparation(boolean deferred) {
        this.deferred = deferred;
        backgroundChanged();
    }

    /** Applies the background state to the page, its preparers and the turn images. */
    private void backgroundChanged() {
        if (closed) return;
        if (!background()) { ticket++; preparing = false; if (away) evaluateHome(); }
        evaluate("setReadingActive(" + background() + ")", null);
        requestOrientations();
        prepareNext();
    }

    /** Brings the live page back to the current page after interrupted preparation. */
    private void evaluateHome() {
        if (current == null) return;
        away = false;
        evaluate("showPage(" + current.chapter() + "," + current.index() + ",false)", ignored ->
                whenPainted(cached::clear));
    }

    /** True once the page has reported its first layout, until the next relayout starts. */
    public boolean isFirstPageReady() {
        return firstPageReady;
    }

    /** Start of the visible page in the book's coordinates, null before the first page. */
    public Location visibleLocation() {
        return visibleStart == null ? null : projection.out(visibleStart);
    }

    /** Exclusive end of the visible page in the book's coordinates. */
    public Location visibleEndLocation() {
        return visibleEnd == null ? null : projection.out(visibleEnd);
    }

    /** Whether the turn image that way is ready; true where the book ends that way. */
    public boolean isTurnPrepared(int direction) {
        if (current == null || pagination == null) return false;
        var target = pagination.move(current, direction);
        if (target == null) return pagination.missingNeighbor(current, direction) < 0;
        return prepared.contains(current) && prepared.contains(target) && curl.texturesPrepared();
    }

    /** Highlights the spoken range and follows it onto the page that holds it. */
    public void followSpeech(Location start, int length) {
        if (projection == null) return;
        speechLocation = projection.in(start);
        speechLength = length;
        if (onPage(speechLocation) || !firstPageReady) { highlight(); return; }
        move = Move.FOLLOW;
        evaluate("goLocation(" + speechLocation.chapter() + "," + speechLocation.offset() + ")", null);
    }

    /** Speech playing state: the spoken highlight fades only while it plays. */
    public void setSpeechActive(boolean active) {
        speechActive = active;
        speechHighlight.setActive(active && this.active);
        if (!active) speechHighlight.clear();
    }

    /** Forgets the spoken range and its highlight. */
    public void resetSpeechPosition() {
        speechLocation = null;
        speechLength = 0;
        speechHighlight.clear();
    }

    /**
     * Hands over owned copies of the current page and the one after it (the two halves of a
     * spread); null when they cannot be made.
     */
    public void captureOpeningPages(Consumer<OpeningPages> callback) {
        if (closed || current == null || pageLayer.getWidth() == 0) { callback.accept(null); return; }
        int operation = ticket;
        var home = prepared.get(current);
        Consumer<Bitmap> withCurrent = page -> {
            if (spreadLayout()) {
                rasterizer.splitOwned(page, Math.round(page.getWidth() * bindingFraction()), () -> !closed,
                        () -> callback.accept(null), halves -> callback.accept(new OpeningPages(halves[0], halves[1], true)));
                return;
            }
            var target = pagination.move(current, 1);
            var next = target == null ? null : prepared.get(target);
            if (next == null) {
                // Past the last page, or before the next one is prepared, a blank sheet follows.
                var blank = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                paper.draw(new Canvas(blank), blank.getWidth(), blank.getHeight(), blank.getWidth() / 2f, false);
                callback.accept(new OpeningPages(page, blank, false));
                return;
            }
            rasterizer.copy(next.bitmap(), () -> !closed, () -> { page.recycle(); callback.accept(null); },
                    copy -> callback.accept(new OpeningPages(page, copy, false)));
        };
        if (home != null) {
            rasterizer.copy(home.bitmap(), () -> !closed, () -> callback.accept(null), withCurrent);
            return;
        }
        whenPainted(() -> rasterizer.capture(pageLayer, pageLayer.getWidth(), pageLayer.getHeight(),
                PageRasterizer.CURRENT, () -> !closed && operation == ticket, () -> callback.accept(null), withCurrent));
    }

    /** The page is on screen: warms the capture target for the turn images to come. */
    public void pagePresented() {
        presentedAt = SystemClock.uptimeMillis();
        if (pageLayer.getWidth() > 0 && pageLayer.getHeight() > 0)
            rasterizer.initializeViewport(pageLayer, () -> !closed, () -> {}, this::prepareNext);
    }

    /** Cutout safe insets the text keeps clear of; copied, since the caller reuses its Rect. */
    public void setPageSafeInsets(Rect insets) {
        if (safeInsets.equals(insets)) return;
        safeInsets.set(insets);
        if (firstPageReady && current != null && prepared.get(current) != null) foreground.hold(prepared.get(current).bitmap());
        pushGeometry();
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        ticket++;
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
        if (cover != null) {
            // A rotation still running ends here, so the artwork is released.
            if (cover.getVisibility() == VISIBLE) cover.clear();
            if (cover.getParent() instanceof ViewGroup owner) owner.removeView(cover);
        }
        curl.clear();
        if (curl.getParent() != this && curl.getParent() instanceof ViewGroup owner) owner.removeView(curl);
        if (orientations != null) orientations.close();
        rasterizer.close();
        prepared.clear();
        cached.clear();
        foreground.clear();
        searchHighlight.clear();
        speechHighlight.clear();
        if (velocity != null) { velocity.recycle(); velocity = null; }
        web.removeJavascriptInterface("ReaderBridge");
        web.stopLoading();
        pageLayer.removeView(web);
        web.destroy();
        if (paper != null) { paper.close(); paper = null; }
    }

    /** Resumes or pauses the page, its preparers and the turn-image cache. */
    public void setActive(boolean active) {
        if (closed) return;
        this.active = active;
        if (active) web.onResume(); else web.onPause();
        if (orientations != null) orientations.activityActive(active);
        prepared.active(active, rasterizer, pageLayer);
        searchHighlight.setActive(active);
        speechHighlight.setActive(active && speechActive);
        if (active && current != null && pagination != null)
            for (var page : nearby())
                prepared.restore(page, rasterizer, pageLayer, PageRasterizer.NEIGHBOUR, () -> {
                    if (listener != null) listener.turnImageReady();
                });
        backgroundChanged();
    }

    /**
     * Places the rotation cover in host at index; artwork paints over its snapshots and is
     * released when each rotation ends.
     */
    public void setRotationArtwork(ViewGroup host, int index, RotationArtwork artwork) {
        rotationArtwork = artwork;
        cover = new OrientationCover(getContext(), () -> web.setAlpha(1f), this::whenPainted, bitmap -> {
            if (closed || current == null || state == null) return;
            prepared.window(List.of(current));
            prepared.put(current, bitmap, state.toString());
            prepareNext();
        });
        cover.setArtwork(artwork::paint, artwork::released);
        host.addView(cover, index, new ViewGroup.LayoutParams(-1, -1));
    }

    /** Highlights a search hit of length characters at location. */
    public void setSearchMatch(Location location, int length) {
        if (projection == null) return;
        searchLocation = projection.in(location);
        searchLength = length;
        highlight();
    }

    /** Removes the search highlight. */
    public void clearSearchMatch() {
        searchLocation = null;
        searchHighlight.clear();
    }

    /** A reflow replaces this surface: its background work stops to leave it the resources. */
    public void prioritizeReflow() {
        parked = true;
        backgroundChanged();
    }

    /** Makes this a one-page surface for an excerpt: no neighbours and no other rotations. */
    public void provisionalPage() {
        provisional = true;
    }

    /** Lays the page out again with an earlier pageBounds() result for the same start. */
    public void reusePageBounds(String bounds) {
        reusedBounds = bounds;
    }

    /** The number printed on the provisional page; applied runs once it is drawn. */
    public void provisionalNumber(int page, int total, Runnable applied) {
        provisionalNumber = page;
        provisionalTotal = total;
        evaluate("setPageNumber(" + page + "," + total + ")", result -> {
            try { if (state != null) counts(state); }
            catch (JSONException e) { throw new IllegalStateException(e); }
            if (applied != null) whenPainted(applied);
        });
    }

    /** Whether the excerpt ran out before the provisional page was full. */
    public boolean provisionalNeedsMore() {
        return needsMore;
    }

    /** The paragraph gap the page measured, in line heights. */
    public double paragraphExtraLines() {
        return extraLines;
    }

    /** Options that leave the layout alone (animation, taps); used from the next gesture on. */
    public void updateInteractionOptions(ReaderOptions options) {
        this.options = options.copy();
    }

    /** The page script's timings with this surface's own counters, as a JSON object. */
    public String reflowTimings() {
        try {
            var timings = new JSONObject(scriptTimings.toString())
                    .put("firstPageMs", firstPageAt == 0 ? -1 : firstPageAt - openedAt)
                    .put("presentedMs", presentedAt == 0 ? -1 : presentedAt - openedAt)
                    .put("rasterCaptures", rasterizer.captures)
                    .put("rasterDiscarded", rasterizer.discardedJobs)
                    .put("rasterUiMaxMs", rasterizer.maximumUiNanos / 1_000_000.0)
                    .put("cachedPresentations", cached.presentations)
                    .put("cachedSubmitMaxMs", cached.maximumSubmitNanos / 1_000_000.0)
                    .put("turnFirstFrameMs", curl.firstFrameMillis())
                    .put("preparedPages", prepared.size())
                    .put("preparedBytes", prepared.bytes());
            if (orientations != null) timings.put("orientationHits", orientations.hits).put("orientationCaptures", orientations.captures);
            return timings.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** End of the visible page as an offset into chapter 0's text (an excerpt has one chapter). */
    public int visibleEndOffset() {
        if (visibleEnd == null) return 0;
        return visibleEnd.chapter() == 0 ? visibleEnd.offset() : projection.rendered.chapters.get(0).text().length();
    }

    /** The layout JSON of the visible page; element 0 has its leaf count. */
    public String pageBounds() {
        return bounds;
    }

    /** The text zoom follows the system font scale: 1.15 gives 115. */
    public int textZoomPercent() {
        return Math.round(getResources().getConfiguration().fontScale * 100);
    }

    /** Shows a page starting at target. */
    public void go(Location target) {
        go(target, false);
    }

    /** Shows target, by content or as a page start (see below). */
    public void go(Location target, boolean byContent) {
        go(target, byContent, null);
    }

    /**
     * Shows target: by content, the page of the current flow that holds it; otherwise a page that
     * starts exactly there, which rebases the page flow. shown runs once it is reported.
     */
    public void go(Location target, boolean byContent, Runnable shown) {
        if (closed || projection == null) return;
        var place = projection.in(target);
        if (!byContent) flowAnchor = place;
        this.shown = shown;
        move = Move.GO;
        ticket++;
        preparing = false;
        evaluate((byContent ? "goLocation(" : "rebaseLocation(") + place.chapter() + "," + place.offset() + ")", null);
    }

    /** The image of the page that way and the location it starts at, or nulls past the book's end. */
    public void captureTurnNeighbour(int direction, BiConsumer<Bitmap, Location> done) {
        var target = current == null ? null : pagination.move(current, direction < 0 ? -1 : 1);
        if (target == null) { done.accept(null, null); return; }
        var entry = prepared.get(target);
        if (entry == null) {
            // Not prepared yet: it is prepared next, even while preparation is deferred.
            neighbourWaits.add(() -> captureTurnNeighbour(direction, done));
            prepareNext();
            return;
        }
        Location start;
        try {
            start = projection.out(location(new JSONObject(entry.state()).getJSONObject("start")));
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid prepared state", e);
        }
        rasterizer.copy(entry.bitmap(), () -> !closed, () -> done.accept(null, null), copy -> done.accept(copy, start));
    }

    /** An owned image of the current page, taken at once. */
    public Bitmap currentPreparedImage() {
        var entry = current == null ? null : prepared.get(current);
        if (entry != null) return entry.bitmap().copy(Bitmap.Config.ARGB_8888, false);
        return prepared.capture(pageLayer);
    }

    /** Captures the visible page once it is painted; the caller owns the bitmap. */
    public void captureVisiblePage(Consumer<Bitmap> done) {
        whenPainted(() -> rasterizer.capture(pageLayer, pageLayer.getWidth(), pageLayer.getHeight(), done));
    }

    /** Returns and forgets the turns still waiting. */
    public List<Integer> takeTurnRequests() {
        var requests = new ArrayList<>(turnRequests);
        turnRequests.clear();
        return requests;
    }

    /** The location the page flow is cut at, or null when it starts at the book's start. */
    public Location pageFlow() {
        return flowAnchor == null || projection == null ? null : projection.out(flowAnchor);
    }

    /** Whether location lies on the visible page. */
    public boolean containsVisibleLocation(Location location) {
        return projection != null && onPage(projection.in(location));
    }

    /** Answers whether location lies within five pages of the current one; null while unknown. */
    public void withinPageWindow(Location location, Consumer<Boolean> answer) {
        if (projection == null || current == null || !scriptReady) { answer.accept(null); return; }
        var place = projection.in(location);
        evaluate("locate(" + place.chapter() + "," + place.offset() + ")", result -> {
            String json = decoded(result);
            if (json == null) { answer.accept(null); return; }
            try {
                var page = new JSONObject(json);
                answer.accept(pagination.window(current).contains(
                        new BookPagination.Page(page.getInt("chapter"), page.getInt("page"))));
            } catch (JSONException e) {
                answer.accept(null);
            }
        });
    }

    /** Hands over the selected text, "" without a selection. */
    public void selection(Consumer<String> selected) {
        selected.accept(selecting ? selectionText : "");
    }

    /** Replaces the callback run when a selection ends. */
    public void onSelectionFinished(Runnable finished) {
        selectionFinished = finished;
    }

    /** True while the page has a text selection. */
    public boolean isSelecting() {
        return selecting;
    }

    /** Two leaves side by side: landscape with the spread option. */
    public boolean spreadLayout() {
        return options.spread && getWidth() > getHeight();
    }

    /** Leaves on screen: 1, or 2 in a spread. */
    public int pageLeafCount() {
        return firstPageReady ? leaves : spreadLayout() ? 2 : 1;
    }

    /** Where the spine sits, as a fraction of the width. */
    public float bindingFraction() {
        return binding(safeInsets, getWidth());
    }

    /** Feeds a touch straight to the page, bypassing the turn gestures. */
    public boolean dispatchTextTouch(MotionEvent event) {
        return web.onTouchEvent(event);
    }

    /** Whether a point of the view lies on a link of the visible page. */
    public boolean isTextLink(float x, float y) {
        for (var rect : links) if (rect.contains(x, y)) return true;
        return false;
    }
}
