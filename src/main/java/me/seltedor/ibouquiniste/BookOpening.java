/*
 * Plays a full-screen transition from the library to a book. A snapshot of the library window is
 * drawn as a backdrop, the cover flies from its shelf slot to the screen centre, then folds open
 * like a page to reveal the opening pages, after which the overlay removes itself and runs a
 * callback. The static prepare methods fill one static Pending slot, and attach consumes that slot
 * only when the book id matches. The caller then uses requestPages and delivers pages through
 * pageReady. Phases run 0 flight, 1 waiting for pages, 2 unfolding, 3 done, and Choreographer
 * advances them only while the window has focus.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.util.function.Consumer;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.libraryui.BookCoverView;
import me.seltedor.ibouquiniste.reader.OpeningPages;

final class BookOpening extends View {
    /**
     * Durations in milliseconds; fraction weights the two stages by them, so the flight is 500 of
     * 1800 total.
     */
    static final float FLIGHT_MILLIS = 500f;
    static final float OPEN_MILLIS = 1_300f;

    /**
     * Vertical strips of the bitmap mesh; vertices holds two rows of STRIPS + 1 points, two floats
     * each, so 204 floats.
     */
    private static final int STRIPS = 50;

    /**
     * The one snapshot slot shared between the prepare methods and attach; every prepare discards
     * what was here first.
     */
    private static Pending pending;
    /**
     * Generation counter bumped by discard, so a PixelCopy result from an older prepareAsync is
     * recognised as stale and dropped.
     */
    private static int snapshotRequest;

    private final Pending images;
    private final boolean spreadEnabled;
    private final Runnable finished;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF frame = new RectF();
    private final RectF center = new RectF();
    private final RectF left = new RectF();
    private final RectF right = new RectF();
    private final Rect screen = new Rect();
    private final int[] where = new int[2];
    private final float[] vertices = new float[(STRIPS + 1) * 4];
    private final PathInterpolator flightCurve = new PathInterpolator(0.42f, 0f, 0.58f, 1f);

    private final Choreographer.FrameCallback tick = this::frame;
    private int phase;
    private OpeningPages pages;
    private boolean spread;
    private float flightProgress;
    private float openProgress;
    private float elapsed;
    private long lastFrame;
    /**
     * Set by the first draw made while focused; animation starts only after that frame is
     * committed.
     */
    private boolean committed;
    /**
     * True while a frame callback is posted, so start never queues a second one.
     */
    private boolean started;
    private boolean captureRequested;
    private boolean handoffRequested;
    private boolean closed;

    private BookOpening(Activity activity, Pending images, boolean spreadEnabled, Runnable finished) {
        super(activity);
        this.images = images;
        this.spreadEnabled = spreadEnabled;
        this.finished = finished;
        // Without a cover there is no flight, so the opening waits for pages at once and pageReady
        // then jumps to phase 3.
        if (images.cover == null) phase = 1;
        setTag("book-opening");
        // Being clickable lets the overlay consume touches so taps don't reach the library beneath
        // it.
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Synchronous variant that software-draws the decor view; returns false and leaves the slot
     * empty when the cover is not rendered or any size is zero.
     */
    static boolean prepare(Activity activity, BookCoverView source) {
        discard();
        var decor = activity.getWindow().getDecorView();
        if (!source.isRendered() || source.getWidth() == 0 || source.getHeight() == 0
                || decor.getWidth() == 0 || decor.getHeight() == 0) return false;
        var bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        var cover = source.openingCover();
        var sourceLocation = new int[2];
        source.getLocationInWindow(sourceLocation);
        var bounds = source.openingBounds();
        // Scales the cover to fit inside the shelf bounds, keeping its aspect; e.g. bounds 200x300
        // and cover 400x500 give fit 0.5, a 200x250 cover centred with 25 px above and below.
        var fit = Math.min(bounds.width() / cover.getWidth(), bounds.height() / cover.getHeight());
        var width = cover.getWidth() * fit;
        var height = cover.getHeight() * fit;
        // Origin is in window coordinates; onDraw subtracts the overlay's own window location.
        var origin = new RectF(
                sourceLocation[0] + bounds.centerX() - width / 2f,
                sourceLocation[1] + bounds.centerY() - height / 2f,
                sourceLocation[0] + bounds.centerX() + width / 2f,
                sourceLocation[1] + bounds.centerY() + height / 2f
        );
        pending = new Pending(source.bookId(), bitmap, cover, origin,
                bounds.width(), bounds.height());
        return true;
    }

    /**
     * Captures the window with PixelCopy and reports the outcome on the main thread. A null or
     * unrendered source leaves cover null and origin empty, so the opening skips the flight.
     */
    static void prepareAsync(
            Activity activity,
            BookCoverView source,
            long bookId,
            Consumer<Boolean> completed
    ) {
        discard();
        // Remembered before any work so a later discard or prepare makes this request stale.
        var generation = snapshotRequest;
        var decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            completed.accept(false);
            return;
        }
        var bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap cover = null;
        var origin = new RectF();
        var shelfWidth = 0f;
        var shelfHeight = 0f;
        if (source != null && source.isRendered()
                && source.getWidth() > 0 && source.getHeight() > 0) {
            cover = source.openingCover();
            var location = new int[2];
            source.getLocationInWindow(location);
            var bounds = source.openingBounds();
            var fit = Math.min(bounds.width() / cover.getWidth(), bounds.height() / cover.getHeight());
            var width = cover.getWidth() * fit;
            var height = cover.getHeight() * fit;
            origin.set(
                    location[0] + bounds.centerX() - width / 2f,
                    location[1] + bounds.centerY() - height / 2f,
                    location[0] + bounds.centerX() + width / 2f,
                    location[1] + bounds.centerY() + height / 2f
            );
            shelfWidth = bounds.width();
            shelfHeight = bounds.height();
        }
        // Staged rather than published, so attach never sees a bitmap the copy has not filled yet.
        var staged = new Pending(bookId, bitmap, cover, origin, shelfWidth, shelfHeight);
        try {
            PixelCopy.request(activity.getWindow(), bitmap, result -> {
                // A newer request or a finishing activity wins; the staged bitmaps are recycled
                // and false is reported.
                if (generation != snapshotRequest || activity.isFinishing()
                        || activity.isDestroyed()) {
                    staged.close();
                    completed.accept(false);
                    return;
                }
                if (result != PixelCopy.SUCCESS) {
                    staged.close();
                    ReaderDiagnostics.error(
                            ReaderDiagnostics.Event.UI_ERROR,
                            new IllegalStateException("Library PixelCopy status " + result)
                    );
                    completed.accept(false);
                    return;
                }
                pending = staged;
                completed.accept(true);
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException exception) {
            staged.close();
            ReaderDiagnostics.error(ReaderDiagnostics.Event.UI_ERROR, exception);
            completed.accept(false);
        }
    }

    /**
     * Backdrop-only variant: no cover and an empty origin, so attach produces an opening that
     * waits for pages and then shows them flat.
     */
    static boolean prepare(Activity activity, long bookId) {
        discard();
        var decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return false;
        var bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        pending = new Pending(bookId, bitmap, null, new RectF(), 0f, 0f);
        return true;
    }

    static void discard() {
        snapshotRequest++;
        if (pending != null) {
            pending.close();
            pending = null;
        }
    }

    /**
     * Takes ownership of the prepared bitmaps; a missing slot or a different book id yields null,
     * recycling a mismatched snapshot.
     */
    static BookOpening attach(
            Activity activity,
            FrameLayout root,
            long bookId,
            boolean spreadEnabled,
            Runnable finished
    ) {
        var images = pending;
        pending = null;
        if (images == null) return null;
        if (images.book != bookId) {
            images.close();
            return null;
        }
        var opening = new BookOpening(activity, images, spreadEnabled, finished);
        root.addView(opening, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return opening;
    }

    /**
     * Returns true once so the caller issues one page fetch; false after close or while a fetch is
     * outstanding, until invalidatePages clears it.
     */
    boolean requestPages() {
        if (closed || captureRequested) return false;
        captureRequested = true;
        return true;
    }

    /** Drops the fetched page pair; an opening already unfolding waits for a replacement. */
    void invalidatePages() {
        captureRequested = false;
        if (pages != null) {
            pages.close();
            pages = null;
        }
        // An unfolding or finished opening returns to waiting; resetting phase also makes an
        // already queued handoff return early.
        if (phase >= 2) {
            phase = 1;
            openProgress = 0f;
            elapsed = 0f;
            lastFrame = 0L;
            handoffRequested = false;
        }
        invalidate();
    }

    /**
     * Pages arriving after close are released here; a null while open throws. Pages arriving
     * during the flight are kept and picked up when the flight ends.
     */
    void pageReady(OpeningPages readyPages) {
        if (closed) {
            if (readyPages != null) readyPages.close();
            return;
        }
        if (readyPages == null) throw new IllegalArgumentException("Opening pages missing");
        if (pages != null) pages.close();
        pages = readyPages;
        spread = readyPages.spread();
        if (phase == 1) {
            // Only a waiting opening is restarted here; the no-cover case has nothing to animate
            // and goes straight to the final phase.
            phase = images.cover == null ? 3 : 2;
            elapsed = 0f;
            lastFrame = 0L;
            start();
        }
        invalidate();
    }

    private void start() {
        if (closed || !committed || !hasWindowFocus() || phase >= 3 || started) return;
        started = true;
        Choreographer.getInstance().postFrameCallback(tick);
    }

    /**
     * Accumulates elapsed milliseconds from nanosecond frame times; a lastFrame of zero makes the
     * first frame after a reset or refocus add no time, so pauses don't cause jumps.
     */
    private void frame(long time) {
        started = false;
        if (closed || !hasWindowFocus()) {
            lastFrame = 0L;
            return;
        }
        if (lastFrame != 0L) elapsed += (time - lastFrame) / 1_000_000f;
        lastFrame = time;

        if (phase == 0) {
            // E.g. elapsed 250 ms gives value 0.5, which the symmetric ease curve maps to about
            // 0.5.
            var value = Math.min(1f, elapsed / FLIGHT_MILLIS);
            flightProgress = flightCurve.getInterpolation(value);
            if (value == 1f) {
                phase = 1;
                elapsed = 0f;
                lastFrame = 0L;
                // With pages already present the unfold starts directly; otherwise no callback is
                // posted and pageReady resumes it.
                if (pages != null) phase = 2;
            }
        } else if (phase == 2) {
            var value = Math.min(1f, elapsed / OPEN_MILLIS);
            // Cosine easing: value 0.5 gives 0.5, value 1 gives 1.
            openProgress = (float) ((1.0 - Math.cos(value * Math.PI)) / 2.0);
            if (value == 1f) phase = 3;
        }
        invalidate();
        if (phase == 0 || phase == 2) start();
    }

    /**
     * Overall progress across both stages; waiting gives 500/1800 ≈ 0.278, and openProgress 0.5
     * gives (500 + 650) / 1800 ≈ 0.639.
     */
    float fraction() {
        if (phase == 0) return flightProgress * FLIGHT_MILLIS / (FLIGHT_MILLIS + OPEN_MILLIS);
        if (phase == 1) return FLIGHT_MILLIS / (FLIGHT_MILLIS + OPEN_MILLIS);
        return (FLIGHT_MILLIS + openProgress * OPEN_MILLIS) / (FLIGHT_MILLIS + OPEN_MILLIS);
    }

    int phase() { return phase; }
    float unfoldProgress() { return openProgress; }
    RectF coverFrame() { return new RectF(frame); }
    boolean isSpread() { return spread; }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        // Delivered pages decide the layout; otherwise a two-page spread is assumed only when
        // enabled, landscape and wider than 700 dp, e.g. 2400 px at density 3 is 800 dp.
        spread = pages != null
                ? pages.spread()
                : spreadEnabled && width / getResources().getDisplayMetrics().density > 700f
                && width > height;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (closed) return;
        if (!committed && hasWindowFocus()) {
            committed = true;
            // Start animating only once this frame has been committed to the display.
            commit(this::start);
        }
        paint.setAlpha(0xff);
        paint.setColor(Color.BLACK);
        screen.set(0, 0, getWidth(), getHeight());
        // The library snapshot always fills the whole view as the backdrop.
        canvas.drawBitmap(images.library, null, screen, paint);

        if (images.cover == null) {
            if (pages != null) {
                if (pages.spread()) {
                    // Splits the screen in proportion to page widths; pages 600 and 400 wide on a
                    // 1000 px view split at 600.
                    var split = Math.round((float) (getWidth() * pages.first().getWidth())
                            / (pages.first().getWidth() + pages.second().getWidth()));
                    canvas.drawBitmap(pages.first(), null, new Rect(0, 0, split, getHeight()), paint);
                    canvas.drawBitmap(pages.second(), null, new Rect(split, 0, getWidth(), getHeight()), paint);
                } else {
                    canvas.drawBitmap(pages.first(), null, screen, paint);
                }
            }
            handoff();
            return;
        }
        // Paint colour is black, so this is a scrim that darkens up to alpha 0x99 as the cover
        // flies.
        paint.setAlpha(Math.round(0x99 * flightProgress));
        canvas.drawRect(screen, paint);
        paint.setAlpha(0xff);

        var ratio = images.cover.getWidth() / (float) images.cover.getHeight();
        // Target size is at least a quarter of the width and grows to 1.12x the shelf size, capped
        // at 90% width or 80% height; e.g. 1000x2000 view, ratio 0.5, shelf 200x300 gives 250x500.
        var fitWidth = Math.min(getWidth() / 4f, getHeight() * 0.55f * ratio);
        var sourceWidth = Math.max(images.shelfWidth, images.shelfHeight * ratio);
        var maximumWidth = Math.min(getWidth() * 0.9f, getHeight() * 0.8f * ratio);
        var width = Math.min(maximumWidth, Math.max(fitWidth, sourceWidth * 1.12f));
        var height = width / ratio;
        center.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);

        if (phase == 0) {
            // Converts the window-based origin into this view's coordinates.
            getLocationInWindow(where);
            frame.set(
                    mix(images.origin.left - where[0], center.left, flightProgress),
                    mix(images.origin.top - where[1], center.top, flightProgress),
                    mix(images.origin.right - where[0], center.right, flightProgress),
                    mix(images.origin.bottom - where[1], center.bottom, flightProgress)
            );
            canvas.drawBitmap(images.cover, null, frame, paint);
        } else {
            // Phase 1 has openProgress 0, so this draws the cover flat at the centre while pages
            // load.
            drawOpening(canvas, width, height);
        }
        handoff();
    }

    /**
     * Removal waits until the final frame is committed so the reader never sees a gap; the
     * callback rechecks the phase because invalidatePages may have reset it.
     */
    private void handoff() {
        if (phase != 3 || handoffRequested) return;
        handoffRequested = true;
        commit(() -> {
            if (closed || phase != 3) return;
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup group) group.removeView(this);
            close();
            finished.run();
        });
    }

    /**
     * In the first half the cover folds towards its left edge with its width scaled by cosine and
     * its edges bowed. In the second half the first page swings out left of the spine while the
     * book grows to screen height and the spine slides to the page split. The second page is drawn
     * underneath throughout.
     */
    private void drawOpening(Canvas canvas, float width, float height) {
        var angle = openProgress;
        var leftPage = spread && pages != null
                ? (float) (getWidth() * pages.first().getWidth()) / (pages.first().getWidth() + pages.second().getWidth())
                : spread ? getWidth() / 2f : getWidth();
        var rightPage = spread ? getWidth() - leftPage : getWidth();
        // openHeight keeps the open book within the centred cover's size while matching the
        // screen's page aspect.
        var aspect = Math.max(leftPage, rightPage) / getHeight();
        var openHeight = Math.min(height, width / aspect);
        // Zero until angle 0.5, then rises to 1; angle 0.75 gives 0.5.
        var emerge = Math.max(0f, (angle - 0.5f) * 2f);
        var bookHeight = mix(openHeight, getHeight(), emerge);
        var leftWidth = bookHeight * leftPage / getHeight();
        var rightWidth = bookHeight * rightPage / getHeight();
        var spine = mix(center.left, spread ? leftPage : getWidth(), emerge);
        right.set(spine, (getHeight() - bookHeight) / 2f, spine + rightWidth, (getHeight() + bookHeight) / 2f);
        left.set(spine - leftWidth, right.top, spine, right.bottom);
        // Callers see the cover rectangle until the pages begin to unfold.
        frame.set(center);

        if (pages != null) canvas.drawBitmap(pages.second(), null, right, paint);
        if (angle < 0.5f) {
            var local = angle * Math.PI;
            // At angle 0.25, turn is cos(π/4) ≈ 0.707, so the cover shows at about 71% width.
            var turn = (float) Math.cos(local);
            var belly = height * 0.08f * (float) Math.sin(local);
            for (var i = 0; i <= STRIPS; i++) {
                var fraction = i / (float) STRIPS;
                vertex(i, center.left + width * fraction * turn, center.top - belly * fraction, center.bottom + belly * fraction);
            }
            canvas.drawBitmapMesh(images.cover, STRIPS, 1, vertices, 0, null, 0, paint);
        } else if (pages != null) {
            var local = emerge * Math.PI / 2.0;
            var belly = left.height() * 0.08f * (1f - emerge);
            var turn = (float) Math.sin(local);
            for (var i = 0; i <= STRIPS; i++) {
                // Reversed so the bitmap's left edge lands at the outer edge and its right edge at
                // the spine.
                var fraction = 1f - i / (float) STRIPS;
                vertex(i, spine - leftWidth * fraction * turn,
                        left.top - belly * fraction, left.bottom + belly * fraction);
            }
            canvas.drawBitmapMesh(pages.first(), STRIPS, 1, vertices, 0, null, 0, paint);
            frame.set(left);
            frame.union(right);
        }
    }

    /**
     * Top-row points sit at indices 0..STRIPS and bottom-row points at STRIPS+1..2·STRIPS+1, the
     * row-major order drawBitmapMesh uses for a mesh one cell high.
     */
    private void vertex(int index, float x, float top, float bottom) {
        vertices[index * 2] = x;
        vertices[index * 2 + 1] = top;
        vertices[(index + STRIPS + 1) * 2] = x;
        vertices[(index + STRIPS + 1) * 2 + 1] = bottom;
    }

    /**
     * On API 29+ with hardware rendering the runnable runs after the next frame is committed;
     * otherwise two animation frames approximate that. The final invalidate makes sure such a
     * frame happens.
     */
    private void commit(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= 29 && isHardwareAccelerated()) {
            getViewTreeObserver().registerFrameCommitCallback(() -> post(runnable));
        } else {
            postOnAnimation(() -> postOnAnimation(runnable));
        }
        postInvalidateOnAnimation();
    }

    /**
     * Resetting lastFrame keeps the unfocused gap out of elapsed; before the first commit an
     * invalidate lets onDraw take that step.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) {
            lastFrame = 0L;
            if (committed) start();
            else invalidate();
        }
    }

    /**
     * Idempotent; stops frame callbacks and recycles every owned bitmap, after which onDraw draws
     * nothing.
     */
    void close() {
        if (closed) return;
        closed = true;
        Choreographer.getInstance().removeFrameCallback(tick);
        if (pages != null) pages.close();
        images.close();
    }

    @Override protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    /**
     * Linear interpolation: value 0 gives a, 1 gives b.
     */
    private static float mix(float a, float b, float value) {
        return a + (b - a) * value;
    }

    /**
     * Snapshot bundle for one book; a null cover and empty origin mean the opening has no flight.
     */
    private static final class Pending {
        final long book;
        final Bitmap library;
        final Bitmap cover;
        final RectF origin;
        final float shelfWidth;
        final float shelfHeight;

        Pending(long book, Bitmap library, Bitmap cover, RectF origin, float shelfWidth, float shelfHeight) {
            this.book = book;
            this.library = library;
            this.cover = cover;
            this.origin = origin;
            this.shelfWidth = shelfWidth;
            this.shelfHeight = shelfHeight;
        }

        /**
         * Holders drop their reference right after calling this, so each bundle is recycled once.
         */
        void close() {
            library.recycle();
            if (cover != null) cover.recycle();
        }
    }
}
