/*
 * Prepares page snapshots for the screen rotations the device is not in. request() picks the
 * rotations to cover and works out the size and insets for each. It keeps one hidden WebView per
 * rotation in an inner Layout, which renders the book's markup, waits for a measurement, moves to
 * the wanted location and captures a bitmap through the PageRasterizer. get() and pending() look
 * those images up for the display's rotation, and exchange() swaps a prepared WebView with the
 * live one. Every async callback checks closed, destroyed and a ticket counter before touching
 * shared state.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one hidden WebView per other rotation and prepares page images for it.
 */
final class OrientationPages implements AutoCloseable {
    /**
     * Runs a script in the given WebView and hands its JSON-encoded result to the callback; Layout
     * uses it for rebaseLocation calls.
     */
    interface Evaluate { void run(WebView web, String script, ValueCallback<String> callback); }
    /**
     * Produces page markup for the given insets and size and delivers it to the consumer; the
     * Layout constructor ignores a delivery that arrives after close or destroy.
     */
    interface Html { void render(Rect insets, int width, int height, Consumer<String> markup); }

    /**
     * Parent of the hidden preparers; its width, height and display rotation drive every size and
     * rotation computed here.
     */
    private final FrameLayout host;
    /**
     * Shared client: preparers pass unhandled requests and render-process loss to it, and a Layout
     * built by exchange() uses it directly.
     */
    private final WebViewClient client;
    private final Html html;
    private final int textZoom;
    private final Supplier<WebView> factory;
    private final PageRasterizer rasterizer;
    private final List<Layout> layouts = new ArrayList<>();
    /**
     * Images per rotation that outlive a Layout: each Layout's images field is the very map stored
     * here, so a later Layout of that rotation reuses captures whose size and insets still match,
     * and destroy() empties it.
     */
    private final Map<Integer, Map<Location, Image>> retainedImages = new HashMap<>();
    /**
     * Locations to capture; request() narrows it to the first requested location, and a capture is
     * dropped once its location leaves this list.
     */
    private List<Location> wanted = List.of();
    /**
     * Counter that gives each new preparer a distinct document path, such as /orientation/1/3.
     */
    private int documents;
    private final Evaluate evaluate;
    /**
     * Set once by close(); callbacks check it so late results do nothing.
     */
    private boolean closed;
    /**
     * While true, next() starts no capture and pages are told setReadingActive(false).
     */
    private boolean suspended;
    /**
     * Number of successful lookups in get().
     */
    int hits;
    /**
     * Number of bitmaps stored by next().
     */
    int captures;

    OrientationPages(FrameLayout host, WebViewClient client, Html html, int textZoom,
            Supplier<WebView> factory, PageRasterizer rasterizer, Evaluate evaluate) {
        this.host = host;
        this.client = client;
        this.html = html;
        this.textZoom = textZoom;
        this.factory = factory;
        this.rasterizer = rasterizer;
        this.evaluate = evaluate;
    }

    void request(List<Location> locations, Rect insets) {
        // Does nothing once closed or while the host is under 30 pixels in either direction. The
        // list must not be empty, because only its first entry is used.
        if (closed || host.getWidth() < 30 || host.getHeight() < 30) return;
        wanted = List.of(locations.get(0));
        rasterizer.refresh();
        int current = host.getDisplay().getRotation();
        var iterator = layouts.iterator();
        // No preparer is needed for the rotation the display already shows, so its Layout is
        // destroyed.
        while (iterator.hasNext()) { var layout = iterator.next(); if (layout.rotation == current) { layout.destroy(); iterator.remove(); } }
        for (int rotation : readingRotations(current, host.getWidth(), host.getHeight())) {
            if (rotation == current) continue;
            // Turns the insets by the quarter turns from current to target; for current 3 and
            // target 1 that is (1 - 3 + 4) % 4 = 2 turns.
            var layoutInsets = rotate(insets, (rotation - current + 4) % 4);
            var size = sizeForRotation(current, rotation, host.getWidth(), host.getHeight());
            final int width = size.x, height = size.y;
            // A Layout is reused only if rotation, size and insets all match; otherwise any Layout
            // for that rotation is torn down, so at most one exists per rotation.
            Layout layout = layouts.stream()
                    .filter(candidate -> candidate.rotation == rotation && candidate.width == width
                            && candidate.height == height && candidate.insets.equals(layoutInsets))
                    .findFirst().orElse(null);
            if (layout == null) {
                for (var old = layouts.iterator(); old.hasNext();) { var discarded = old.next(); if (discarded.rotation == rotation) { discarded.destroy(); old.remove(); } }
                layout = new Layout(rotation, width, height, layoutInsets);
                layouts.add(layout);
            }
            // Drops images for locations no longer wanted, then starts a capture if the Layout is
            // loaded and idle.
            layout.images.keySet().retainAll(wanted);
            layout.next();
        }
    }

    /** Host size after turning from the current to the target rotation; swapped for quarter turns. */
    static Point sizeForRotation(int current, int target, int width, int height) {
        // An odd difference is a quarter turn: on a 1080x2000 host, current 0 and target 1 give
        // 2000x1080, while target 2 keeps 1080x2000.
        boolean landscape = (target - current + 4) % 2 != 0;
        return new Point(landscape ? height : width, landscape ? width : height);
    }

    /** Rotations to prepare; the third depends on whether the host is wider than tall in rotation 0. */
    static int[] readingRotations(int current, int width, int height) {
        // In rotations 0 and 2 the host has its natural shape; in 1 and 3 that shape is swapped.
        // Example: current 1 on a 2000x1080 host tests height > width, which is false, so the
        // result is {0, 1, 3} and request() prepares 0 and 3.
        boolean landscape = current % 2 == 0 ? width > height : height > width;
        return landscape ? new int[]{0, 1, 2} : new int[]{0, 1, 3};
    }

    /** Whether the view has the same orientation as the window, or the window is square. */
    static boolean matchesWindowShape(View view) {
        // A view not yet laid out never matches.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        var windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Rect bounds;
        // API 30 and later read the window bounds; older versions use the display size as a rect
        // at the origin.
        if (Build.VERSION.SDK_INT >= 30) {
            bounds = windowManager.getCurrentWindowMetrics().getBounds();
        } else {
            var point = new Point();
            //noinspection deprecation -- WindowMetrics is unavailable before API 30
            windowManager.getDefaultDisplay().getSize(point);
            bounds = new Rect(0, 0, point.x, point.y);
        }
        // Both flags mean taller than wide, so a 1080x2000 window matches a 500x900 view but not a
        // 900x500 view.
        boolean windowLandscape = bounds.width() != bounds.height() && bounds.height() > bounds.width();
        boolean viewLandscape = view.getHeight() > view.getWidth();
        return bounds.width() == bounds.height() || windowLandscape == viewLandscape;
    }

    // Turns the insets by the given number of quarter turns.
    static Rect rotate(Rect insets, int clockwiseQuarterTurns) {
        // Works on a copy, so the caller's Rect is not changed. Each turn moves top to left, right
        // to top, bottom to right and left to bottom, so (10, 20, 30, 40) becomes (20, 30, 40, 10)
        // after one turn.
        var result = new Rect(insets);
        for (int i = 0; i < clockwiseQuarterTurns; i++)
            result = new Rect(result.top, result.right, result.bottom, result.left);
        return result;
    }

    Image get(Location chapterStart, int width, int height, Rect insets) {
        // An image counts as a hit only for the rotation the display shows now, with exact size
        // and insets; the first matching Layout wins.
        int rotation = host.getDisplay().getRotation();
        for (var layout : layouts) {
            Image image = layout.images.get(chapterStart);
            if (image != null && image.rotation() == rotation && image.width() == width &&
                    image.height() == height && image.insets().equals(insets)) {
                hits++;
                return image;
            }
        }
        return null;
    }

    /** Hands out the prepared renderer for the image's rotation and keeps the given view as the preparer for the replacement. */
    WebView exchange(Image image, WebView web, Image replacement) {
        // Takes the last Layout whose rotation is the image's rotation.
        Layout owner = null;
        for (var layout : layouts) if (layout.rotation == image.rotation()) owner = layout;
        if (owner == null) throw new IllegalStateException("Prepared renderer missing");
        // The owner leaves the list and its ticket moves on, so its pending callbacks stop.
        // destroy() is not called, because its WebView is handed out and its images must stay in
        // retainedImages.
        layouts.remove(owner);
        owner.destroyed = true; owner.ticket++;
        WebView liveWeb = owner.web;
        // The given WebView becomes the new preparer: sized to the replacement, made invisible and
        // stripped of its touch listener.
        web.setLayoutParams(new FrameLayout.LayoutParams(replacement.width(), replacement.height()));
        web.setAlpha(0);
        web.setOnTouchListener(null);
        // Any existing Layout for the replacement's rotation is destroyed, so only the new one
        // serves it.
        for (var old = layouts.iterator(); old.hasNext();) {
            var layout = old.next();
            if (layout.rotation == replacement.rotation()) {
                layout.destroy();
                old.remove();
            }
        }
        layouts.add(new Layout(replacement, web));
        // The returned WebView still has alpha 0, as it had while preparing.
        return liveWeb;
    }

    boolean ready(Location chapterStart, int rotation) {
        // Unlike get(), this ignores size and insets: any image for the chapter start in a Layout
        // of that rotation counts.
        return layouts.stream().anyMatch(layout -> layout.rotation == rotation && layout.images.containsKey(chapterStart));
    }

    Image pending(Location chapterStart, int width, int height, Rect insets) {
        // Returns a placeholder with no bitmap and empty state and counts when a Layout for the
        // current rotation has this size and insets. The empty state makes the adopting Layout
        // constructor ask the page for a fresh measurement.
        int rotation = host.getDisplay().getRotation();
        return layouts.stream().anyMatch(layout -> layout.rotation == rotation && layout.width == width &&
                layout.height == height && layout.insets.equals(insets))
                ? new Image(null, "", "", chapterStart, rotation, width, height, new Rect(insets)) : null;
    }

    String debugState() {
        // For each Layout, lists the intended and actual WebView size, the flags, the image keys
        // and the measurement, for logging.
        return "suspended=" + suspended + ", wanted=" + wanted + ", layouts=" + layouts.stream().map(layout ->
                layout.rotation + ":" + layout.width + "x" + layout.height + " actual=" + layout.web.getWidth() +
                        "x" + layout.web.getHeight() + " loaded=" + layout.loaded + " working=" + layout.working +
                        " images=" + layout.images.keySet() + " measured=" + layout.measurement)
                .collect(Collectors.toList());
    }

    void measured(WebView web, String result) {
        // Routes a measurement to the Layout whose WebView produced it; a result from any other
        // WebView is dropped.
        for (var layout : layouts) if (layout.web == web) { layout.measured(result); break; }
    }

    void suspend(boolean suspended) {
        // A repeated call with the same value does nothing, so pages are not told twice.
        if (this.suspended == suspended) return;
        this.suspended = suspended;
        for (var layout : layouts) {
            // The typeof guard keeps the call harmless on a page without setReadingActive.
            // Resuming also restarts captures that stopped while suspended.
            layout.web.evaluateJavascript("if(typeof setReadingActive==='function')setReadingActive("
                    + (!suspended) + ")", null);
            if (!suspended) layout.next();
        }
    }

    void activityActive(boolean active) {
        // Forwards activity pause and resume to every preparer's WebView.
        for (var layout : layouts) { if (active) layout.web.onResume(); else layout.web.onPause(); }
    }

    @Override public void close() {
        // Setting closed first makes callbacks during or after teardown return early; destroy()
        // also empties the shared per-rotation image maps.
        closed = true;
        for (var layout : layouts) layout.destroy();
        layouts.clear();
    }

    Bitmap capture(WebView web) {
        // The bitmap has the view's own size, so the scale below is 1:1. The view must have a
        // non-zero size, because createBitmap rejects zero dimensions.
        int width = web.getWidth();
        int height = web.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) bitmap.getWidth() / width, (float) bitmap.getHeight() / height);
        web.draw(canvas);
        bitmap.prepareToDraw();
        return bitmap;
    }

    /**
     * One hidden WebView that renders the book at a target rotation's size and insets, plus the
     * images captured from it; next() captures one wanted location at a time once a measurement
     * has arrived.
     */
    private final class Layout {
        final int rotation;
        final int width;
        final int height;
        final Rect insets;
        final Map<Location, Image> images;
        final WebView web;
        /**
         * Last measurement JSON with state and counts, empty until the first one arrives; its
         * layoutKey is compared with each new measurement.
         */
        String measurement = "";
        /**
         * Set by a measurement or a retained image; next() does nothing until then.
         */
        boolean loaded;
        /**
         * True while a capture is in flight, so captures never overlap.
         */
        boolean working;
        /**
         * Set by destroy() or exchange(); callbacks check it and return.
         */
        boolean destroyed;
        /**
         * Bumped to start or cancel an operation; callbacks compare their copy with it and ignore
         * superseded work.
         */
        int ticket;

        Layout(int rotation, int width, int height, Rect insets) {
            this.rotation = rotation;
            this.width = width;
            this.height = height;
            this.insets = new Rect(insets);
            images = retainedImages.computeIfAbsent(rotation, ignored -> new LinkedHashMap<>());
            // Keep only retained images that match this size and these insets.
            images.values().removeIf(image -> image.width() != width || image.height() != height ||
                    !image.insets().equals(insets));
            web = factory.get();
            web.setTag("orientation-preparer-" + rotation);
            // Keep it in the real view hierarchy with a live surface, but invisible to users.
            web.setAlpha(0f);
            // The preparer takes no touch, focus or accessibility, since users see only the live
            // WebView.
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            web.setFocusable(false);
            web.setClickable(false);
            web.setBackgroundColor(0);
            WebSettings settings = web.getSettings();
            // Scripts must run for rebaseLocation; file, content and network loads are blocked, so
            // requests are answered by the interceptor below or by the shared client.
            settings.setJavaScriptEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setTextZoom(textZoom);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(true);
            settings.setSupportZoom(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Asks WebView to raster content while off screen, which the invisible preparer needs
            // for captures.
            settings.setOffscreenPreRaster(true);
            web.setWebChromeClient(new WebChromeClient() {
                // Only console errors are logged; returning true marks every message as handled.
                @Override public boolean onConsoleMessage(ConsoleMessage message) {
                    if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                        Log.e("ReaderOrientation", message.message());
                    return true;
                }
            });
            // ++documents runs before the path is built, so the first preparer for rotation 1 gets
            // /orientation/1/1.
            String path = "/orientation/" + rotation + "/" + ++documents;
            // Set to the rendered markup just before loadUrl and read when the page request is
            // intercepted.
            AtomicReference<String> content = new AtomicReference<>("");
            web.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(
                        WebView view, WebResourceRequest request) {
                    // Serves the markup for this Layout's own path with no-store caching; every
                    // other request goes to the shared client.
                    if ("book.local".equals(request.getUrl().getHost()) &&
                            path.equals(request.getUrl().getPath())) {
                        return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                                Map.of("Cache-Control", "no-store"),
                                new ByteArrayInputStream(content.get().getBytes(
                                        StandardCharsets.UTF_8)));
                    }
                    return client.shouldInterceptRequest(view, request);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        ReaderDiagnostics.event(ReaderDiagnostics.Event.RENDER_ERROR, ReaderDiagnostics.Metric.REASON, error.getErrorCode());
                        Log.e("ReaderOrientation", "Alternate page load failed");
                    }
                }

                // Every navigation inside the preparer is cancelled, so it stays on the book page.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }

                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    return client.onRenderProcessGone(view, detail);
                }
            });
            // Index 0 puts the preparer beneath the host's other children, at its own target size.
            host.addView(web, 0, new FrameLayout.LayoutParams(width, height));
            // Forces measure and layout at the target size, even though the host may have the
            // shape of another rotation.
            layoutAtOwnExtent();
            // Markup may arrive later and is dropped if this Layout or the whole object has ended
            // by then; the content is set before loadUrl so the interceptor can serve it.
            html.render(insets, width, height, markup -> {
                if (closed || destroyed) return;
                content.set(markup);
                web.loadUrl("https://book.local" + path);
            });
        }

        /**
         * Adopts the WebView passed to exchange() as the preparer for the replacement's rotation,
         * keeping its loaded page instead of rendering new markup.
         */
        Layout(Image retainedImage, WebView preparedWeb) {
            rotation = retainedImage.rotation();
            width = retainedImage.width();
            height = retainedImage.height();
            insets = new Rect(retainedImage.insets());
            web = preparedWeb;
            web.evaluateJavascript("setLiveSurface(false)", null);
            images = retainedImages.computeIfAbsent(rotation, ignored -> new LinkedHashMap<>());
            web.setTag("orientation-preparer-" + rotation);
            web.setFocusable(false);
            web.setClickable(false);
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The shared client replaces the earlier one; this Layout installs no interceptor of
            // its own.
            web.setWebViewClient(client);
            layoutAtOwnExtent();
            // An image with stored state is reused as it is: it becomes the image for its anchor,
            // and its state and counts form the measurement that later layoutKey checks compare
            // against.
            if (!retainedImage.state().isEmpty()) {
                images.put(retainedImage.anchor(), retainedImage); loaded = true;
                try { measurement = new JSONObject().put("state", new JSONObject(retainedImage.state()))
                        .put("counts", new JSONArray(retainedImage.counts())).toString(); }
                catch (JSONException e) { throw new IllegalStateException(e); }
                return;
            }
            // Without state, as with the placeholder from pending(), the page moves to the anchor
            // and its reply becomes the first measurement; loaded stays false until then.
            evaluate.run(web, "rebaseLocation(" + retainedImage.anchor().chapter() + "," +
                    retainedImage.anchor().offset() + ")", result -> {
                if (destroyed || closed || result == null || result.equals("null")) return;
                try {
                    // The callback gives a JSON literal; wrapping it in brackets and reading
                    // element 0 turns a quoted JSON string back into the raw object text.
                    var fingerprint = new JSONObject(new JSONArray("[" + result + "]").getString(0));
                    measured(new JSONObject().put("state", fingerprint)
                            .put("counts", fingerprint.getJSONArray("counts")).toString());
                } catch (JSONException e) { throw new IllegalStateException(e); }
            });
        }

        private void layoutAtOwnExtent() {
            // Returns early when the view is already measured and laid out at exactly width by
            // height, so repeated calls from next() cost little.
            if (web.getWidth() == width && web.getHeight() == height &&
                    web.getMeasuredWidth() == width && web.getMeasuredHeight() == height) return;
            web.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            web.layout(0, 0, width, height);
        }

        /** Applies a new measurement and fills in chapter counts that retained images still lack. */
        void measured(String result) {
            // A measurement that arrives while suspended tells the page again to stay inactive.
            if (destroyed || closed) return;
            if (suspended) web.evaluateJavascript("setReadingActive(false)", null);
            try {
                var measuredCounts = new JSONObject(result);
                JSONArray counts = measuredCounts.getJSONArray("counts");
                String geometry = geometryKey(measuredCounts.getJSONObject("state"));
                // Only a different layoutKey counts as a geometry change; the ticket bump also
                // cancels any capture in flight.
                if (!measurement.isEmpty() && !geometry.equals(
                        geometryKey(new JSONObject(measurement).getJSONObject("state")))) {
                    // The geometry changed, so the previous images no longer fit.
                    images.clear(); loaded = false; working = false; ticket++;
                }
                // Fills chapter counts that are 0 in an image from the new measurement. Example:
                // an image anchored in chapter 3 with counts [5,0,4,7] gets new counts [5,6,4,7];
                // chapter 1 is filled and lies before 3, so the image is removed. Image counts
                // need at least as many entries as the new counts, or getInt throws.
                JSONArray leafCounts = measuredCounts.getJSONObject("state").getJSONArray("leafCounts");
                for (var iterator = images.entrySet().iterator(); iterator.hasNext();) {
                    var entry = iterator.next();
                    var image = entry.getValue();
                    var state = new JSONObject(image.state());
                    var imageCounts = new JSONArray(image.counts());
                    var imageLeafCounts = state.getJSONArray("leafCounts");
                    boolean beforeScrolledChapter = false;
                    boolean updated = false;
                    for (int i = 0; i < counts.length(); i++) {
                        if (imageCounts.getInt(i) == 0 && counts.getInt(i) > 0) {
                            if (i < image.anchor().chapter()) beforeScrolledChapter = true;
                            imageCounts.put(i, counts.getInt(i)); imageLeafCounts.put(i, leafCounts.getInt(i));
                            updated = true;
                        }
                    }
                    if (beforeScrolledChapter) iterator.remove();
                    else if (updated) {
                        state.put("counts", imageCounts);
                        state.put("leafCounts", imageLeafCounts);
                        // Image is a record, so the entry is replaced by a copy with the new state
                        // and counts and this Layout's size and insets.
                        entry.setValue(new Image(image.bitmap(), state.toString(), imageCounts.toString(),
                                image.anchor(), rotation, width, height, new Rect(insets)));
                    }
                }
                measurement = result; loaded = true; next();
            } catch (JSONException e) {
                // A malformed measurement is only logged; measurement and loaded are left
                // unchanged.
                Log.e("ReaderOrientation", "Invalid alternate layout", e);
            }
        }

        void next() {
            // Captures run one at a time, only after a measurement, and only while active.
            if (closed || destroyed || suspended || !loaded || working) return;
            layoutAtOwnExtent();
            // Picks the first wanted location without an image; if none is missing, the Layout
            // stays idle.
            Location next = wanted.stream().filter(candidate -> !images.containsKey(candidate))
                    .findFirst().orElse(null);
            if (next == null) return;
            working = true;
            // Any later ticket bump (destroy, exchange, geometry change or a newer start) makes
            // this operation's callbacks return.
            int operation = ++ticket;
            // Move to the location, wait for the resulting frame, then capture it.
            evaluate.run(web, "rebaseLocation(" + next.chapter() + "," + next.offset() + ")", result -> {
                if (destroyed || closed || operation != ticket) return;
                String state;
                try {
                    // Turns the quoted JSON string the script returned back into raw text, as the
                    // adopting constructor does.
                    state = new JSONArray("[" + result + "]").getString(0);
                } catch (JSONException e) {
                    Log.e("ReaderOrientation", "Invalid prepared state", e); working = false; return;
                }
                // If the location stopped being wanted during the move, the next missing one is
                // tried instead.
                if (!wanted.contains(next)) { working = false; next(); return; }
                // Waits until the content from the move is ready to draw, then for the host's next
                // animation frame, before capturing.
                web.postVisualStateCallback(operation, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long frame) {
                        host.postOnAnimation(() -> {
                            if (destroyed || closed || operation != ticket) return;
                            // A suspended capture just stops; suspend(false) calls next() again.
                            if (suspended) { working = false; return; }
                            if (!wanted.contains(next)) { working = false; next(); return; }
                            String counts;
                            try { counts = new JSONObject(state).getJSONArray("counts").toString(); }
                            catch (JSONException e) {
                                Log.e("ReaderOrientation", "Invalid prepared counts", e); working = false; return;
                            }
                            // The condition keeps the capture going only while this operation is
                            // current and the location is still wanted. The runnable clears
                            // working and moves on if the operation is current, and the consumer
                            // receives the bitmap.
                            rasterizer.capture(web, width, height, 3,
                                    () -> !destroyed && !closed && operation == ticket && wanted.contains(next),
                                    () -> { if (!destroyed && !closed && operation == ticket) {
                                        working = false; next(); } },
                                    bitmap -> {
                                        // Stale bitmaps are recycled, not stored.
                                        if (destroyed || closed || operation != ticket) { bitmap.recycle(); return; }
                                        if (wanted.contains(next)) {
                                            images.put(next, new Image(bitmap, state, counts, next,
                                                    rotation, width, height, new Rect(insets)));
                                            captures++;
                                            // Re-applies the last measurement so zero chapter
                                            // counts in the new image get filled; the next() call
                                            // inside measured returns early because working is
                                            // still true.
                                            if (!measurement.isEmpty()) measured(measurement);
                                        } else {
                                            bitmap.recycle();
                                        }
                                        // Clearing working only here lets next() move on to the
                                        // following wanted location.
                                        working = false;
                                        next();
                                    });
                        });
                    }
                });
            });
        }

        /**
         * Two measurements have the same geometry when the layoutKey strings in their state are
         * equal.
         */
        String geometryKey(JSONObject state) throws JSONException { return state.getString("layoutKey"); }

        void destroy() {
            // The flag and the ticket are set first, so callbacks that fire during teardown return
            // early.
            destroyed = true;
            ticket++;
            web.removeJavascriptInterface("ReaderBridge");
            web.stopLoading();
            host.removeView(web);
            web.destroy();
            // Also clears the rotation's shared map in retainedImages, so no later Layout of this
            // rotation reuses these images; exchange() keeps them by not calling destroy().
            images.clear();
        }
    }

    /**
     * A captured page: the bitmap (null in pending() placeholders), the state JSON, the
     * per-chapter counts JSON and the anchor location, plus the rotation, size and insets that
     * get() requires to match exactly.
     */
    static final record Image(Bitmap bitmap, String state, String counts, Location anchor,
            int rotation, int width, int height, Rect insets) {}
}
