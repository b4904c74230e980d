/*
 * Loads the pages of an opened book on one background worker thread and shows them on the main
 * thread, keeping composed page bitmaps cached around the current page. Opening builds the PDF
 * renderer, DjVu document or image list on the worker. schedule() then decodes the current page,
 * then the requested page, then the neighbours, one job at a time. Each job checks a generation
 * counter, so results made for an old size, rotation or style are dropped. Taps, edge drags and
 * swipes request a turn, which starts on the curl view only when both frames are cached; publish()
 * swaps the shown bitmap and notifies the listener.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.core.ReaderOptions;
import me.seltedor.ibouquiniste.djvu.DjvuDocument;

/**
 * Reader view that renders PDF, DjVu and image books page by page.
 *
 * A paper-composed bitmap is kept for the current page and its neighbours;
 * the curl view animates a turn between them.
 */
public final class ImageReaderView extends FrameLayout implements AutoCloseable {
    /**
     * Every callback is invoked from the main thread: page after a page is first reported,
     * controls on a middle tap, and error when opening or rendering fails.
     */
    public interface Listener {
        void page(int page, int count);
        void controls();
        void error(String message);
    }

    /**
     * Snapshot of everything that shapes a composed frame, taken on the main thread so the worker
     * composes with values that cannot change under it.
     */
    private record FrameSpec(int width, int height, float density, int rotation,
                             int margin, int paper, boolean night, boolean removeWhitePdf,
                             boolean pdf) {
    }
    /**
     * raw is the decoded page that onDraw scales live; frame is the same page already composed
     * onto paper at view size, handed to the curl view for turns.
     */
    private record PageImage(Bitmap raw, Bitmap frame) {
        /**
         * Both bitmaps count against the cache budget by allocation size; for example a 1000x1414
         * ARGB_8888 raw alone takes 5,656,000 bytes.
         */
        long bytes() {
            return raw.getAllocationByteCount()
                    + frame.getAllocationByteCount();
        }
    }

    /**
     * A single thread serializes opening, decoding, composing and releasing the decoders, so the
     * release queued by close runs only after any job already running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "ibq-image-pages"));
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Paint and matrix are reused by every onDraw; drawFrame resets the matrix and clears the
     * filter and xfermode after each draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final PageTurnView curl;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestures;
    private BookDocument book;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer pdf;
    private DjvuDocument djvu;
    private Bitmap bitmap;
    private Listener listener;
    /**
     * Volatile because worker jobs read it to stop early after close.
     */
    private volatile boolean closed;
    private boolean active = true;
    private boolean night;
    private ReaderOptions options = new ReaderOptions();
    /**
     * The paper background is kept with the index and night flag it was built for, so
     * updateOptions rebuilds it only when one of them changes.
     */
    private PaperBackground paper;
    private int paperIndex = -1;
    private boolean paperNight;
    /**
     * notified means the listener has heard about the current page since it last changed;
     * everPublished turns off publish's wait for a neighbour after the first report.
     */
    private boolean notified;
    private boolean everPublished;
    private int count;
    private int current;
    /**
     * Target page of a pending or running turn, or -1 when there is none; direction holds its sign
     * as -1 or 1.
     */
    private int requested = -1;
    private int direction;
    /**
     * Zoom stays between 1 and 6; dx and dy are pan offsets in view pixels, applied after scaling.
     */
    private float zoom = 1f;
    private float dx;
    private float dy;
    private int rotation;
    /**
     * Insertion order matters: budget eviction walks this map from the oldest inserted page
     * onward.
     */
    private final Map<Integer, PageImage> pages = new LinkedHashMap<>();
    /**
     * Neighbours skipped because the cache was full; trim clears the set so they are tried again
     * once the current page moves.
     */
    private final Set<Integer> budgetSkipped = new HashSet<>();
    /**
     * Directions of taps that arrived while a turn was busy, replayed in order by finishTurn.
     */
    private final ArrayDeque<Integer> pendingTurns = new ArrayDeque<>();
    private final long cacheBudget;
    private boolean turning;
    private boolean dragging;
    private boolean waitingDrag;
    private boolean fingerDown;
    private float downX;
    private float downY;
    private float heldX;
    private float heldY;
    private long downTime;
    private VelocityTracker velocity;
    /**
     * Bumped whenever cached frames become stale and on close; async callbacks compare their
     * captured value with it and drop their result on a mismatch.
     */
    private int generation;
    private int decodeCount;
    /**
     * cachedTurns counts turns that began with both frames already cached; requestedCached records
     * that fact when the turn is requested.
     */
    private int cachedTurns;
    private boolean requestedCached;
    private int renderedPage = -1;
    private boolean decoderReady;
    /**
     * True while a render job is on the worker, so schedule never queues a second one.
     */
    private boolean rendering;
    /**
     * Callback from captureOpeningPages waiting for its pages; publish runs it once the neighbour
     * is cached.
     */
    private Consumer<OpeningPages> openingCapture;

    public ImageReaderView(Context context) {
        super(context);
        // onDraw paints the page, so drawing must stay enabled.
        setWillNotDraw(false);
        setContentDescription("Book page");
        curl = new PageTurnView(context);
        curl.setTag("page-turn-preview");
        addView(curl, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The budget is a third of the heap, clamped to 32..96 MiB; a 256 MiB heap gives about
        // 85.3 MiB and a 512 MiB heap gives 96 MiB.
        long memoryCeiling = Runtime.getRuntime().maxMemory();
        cacheBudget = Math.max(32L * 1024 * 1024,
                Math.min(96L * 1024 * 1024, memoryCeiling / 3L));
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // A pinch changes the page scale, so any turn in progress is dropped
                        // first.
                        cancelTurn();
                        zoom = Math.max(1f, Math.min(6f, zoom
                                * detector.getScaleFactor()));
                        invalidate();
                        return true;
                    }
                });
        gestures = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent event) { return true; }
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        cancelTurn();
                        // Double tap toggles between fit and 2.5x and recentres the page.
                        zoom = zoom > 1f ? 1f : 2.5f;
                        dx = dy = 0;
                        invalidate();
                        return true;
                    }
                    @Override public boolean onScroll(MotionEvent start, MotionEvent end,
                                                      float deltaX, float deltaY) {
                        // Panning applies only when zoomed; at zoom 1 the scroll is consumed and
                        // swipes are handled by onTouchEvent instead.
                        if (zoom > 1f) {
                            dx -= deltaX;
                            dy -= deltaY;
                            invalidate();
                        }
                        return true;
                    }
                    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                        performClick();
                        float width = getWidth();
                        float x = event.getX();
                        // The outer 22% on each side turns pages, swapped by reverseTaps; at width
                        // 1080, x below 237.6 goes back, x above 842.4 goes forward, and anything
                        // between opens the controls.
                        if (x < width * .22f)
                            turn(options.reverseTaps ? 1 : -1);
                        else if (x > width * .78f)
                            turn(options.reverseTaps ? -1 : 1);
                        else if (listener != null)
                            listener.controls();
                        return true;
                    }
                });
    }

    public void open(BookDocument source, int startPage,
                     boolean initialNight, Listener source_listener)
            throws IOException {
        // Convenience overload: default options except the night flag.
        ReaderOptions source_options = new ReaderOptions();
        source_options.night = initialNight;
        open(source, startPage, source_options, source_listener);
    }

    public void open(BookDocument source, int startPage,
                     ReaderOptions source_options,
                     Listener source_listener) throws IOException {
        // A view owns at most one document for its lifetime; a second open is refused rather than
        // replacing the first.
        if (book != null)
            throw new IOException("Image renderer already owns a document");
        book = source;
        listener = source_listener;
        // The start page is clamped below here and above only once the page count is known.
        current = Math.max(0, startPage);
        // Runs before any page count exists; with paper still null this invalidates frames, but
        // schedule returns at once because decoderReady is false.
        updateOptions(source_options);
        ReaderDiagnostics.event(ReaderDiagnostics.Event.RENDER_OPEN,
                ReaderDiagnostics.Metric.KIND, source.kind.ordinal());

        // The decoders are created on the worker, and readPage later uses them on that same
        // thread.
        worker.execute(() -> {
            try {
                final int openedCount;
                if (source.kind == BookDocument.Kind.PDF) {
                    descriptor = ParcelFileDescriptor.open(source.original,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    pdf = new PdfRenderer(descriptor);
                    openedCount = pdf.getPageCount();
                } else if (source.kind == BookDocument.Kind.DJVU) {
                    djvu = new DjvuDocument(source.original);
                    openedCount = djvu.count();
                } else
                    openedCount = source.images.size();
                // A document with no pages is reported through failure and never becomes ready.
                if (openedCount < 1)
                    throw new IOException("No document pages");
                // count and decoderReady are set on the main thread, and the result is dropped if
                // the view was closed while opening.
                main.post(() -> {
                    if (closed) return;
                    count = openedCount;
                    // A start page past the end lands on the last page; 500 in a 120-page book
                    // becomes 119.
                    current = Math.min(current, count - 1);
                    decoderReady = true;
                    schedule();
                });
            } catch (Exception e) { failure(e); }
        });
    }

    public int page() { return current; }
    public int count() { return count; }
    public int preparedPageCount() { return pages.size(); }
    public int cachedTurns() { return cachedTurns; }
    public int decodeCount() { return decodeCount; }
    /**
     * Recomputed on every call, including on each step of the eviction loop in schedule.
     */
    public long cacheBytes() {
        long bytes = 0;
        for (PageImage image : pages.values()) bytes += image.bytes();
        return bytes;
    }
    public long cacheBudget() { return cacheBudget; }
    /**
     * Ready means the current page was reported and no turn is running or requested.
     */
    public boolean isFirstPageReady() { return notified && !turning
            && requested < 0; }
    public boolean isTurnActive() { return turning || waitingDrag; }

    public void setActive(boolean visibleToUser) {
        // Going inactive drops any turn and queued taps and stops new render jobs; becoming active
        // shows the cached page and resumes decoding.
        if (closed || active == visibleToUser) return;
        active = visibleToUser;
        if (!active) {
            cancelTurn();
            pendingTurns.clear();
        } else {
            publish();
            schedule();
        }
    }

    public void updateOptions(ReaderOptions source) {
        if (closed) return;
        // A page-style change forces every frame to be rebuilt; an animation or tap-direction
        // change only cancels the running turn, which was started with the old settings.
        boolean visualChange = paper == null
                || !options.samePageStyle(source);
        boolean animationChange = !options.animation.equals(source.animation)
                || options.reverseTaps != source.reverseTaps;
        // The old paper is closed before its replacement is built.
        if (paper == null || paperIndex != source.paper
                || paperNight != source.night) {
            if (paper != null) paper.close();
            paper = new PaperBackground(getContext(), source.paper, source.night);
            paperIndex = source.paper;
            paperNight = source.night;
        }
        options = source.copy();
        night = source.night;
        curl.paper(source.paper, source.night);
        // Without a style change the cached frames stay valid, so only a redraw and a scheduling
        // pass are needed.
        if (visualChange) invalidateFrames();
        else {
            if (animationChange) {
                cancelTurn();
                pendingTurns.clear();
            }
            invalidate();
            schedule();
        }
    }

    /**
     * Reads the current view size, so both sides are zero before layout; schedule refuses to
     * render in that state.
     */
    private FrameSpec spec() {
        return new FrameSpec(getWidth(), getHeight(),
                getResources().getDisplayMetrics().density, rotation,
                options.margin, options.paper, night,
                options.removeWhitePdf, book != null
                        && book.kind == BookDocument.Kind.PDF);
    }

    private void invalidateFrames() {
        // The new generation makes any in-flight result be thrown away and rescheduled; the view
        // keeps showing the old bitmap until publish replaces it with a fresh decode of the
        // current page.
        generation++;
        cancelTurn();
        pendingTurns.clear();
        pages.clear();
        budgetSkipped.clear();
        notified = false;
        renderedPage = -1;
        invalidate();
        schedule();
    }

    @Override protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Frames are composed at the view size, so a resize makes every cached frame stale.
        if (book != null) invalidateFrames();
    }

    /**
     * Steps 0, 90, 180, 270 and back to 0; zoom and pan are reset and frames recomposed because
     * composition depends on rotation.
     */
    public void rotate() { rotation = (rotation + 90) % 360; zoom = 1; dx = dy = 0; invalidateFrames(); }

    /**
     * Jumps straight to a page with no animation; out-of-range input is clamped, so go(-3) shows
     * page 0 and go(999) in a 120-page book shows 119.
     */
    public void go(int page) {
        if (closed || count == 0) return;
        cancelTurn();
        pendingTurns.clear();
        current = Math.max(0, Math.min(page, count - 1));
        zoom = 1; dx = dy = 0; notified = false;
        renderedPage = -1;
        // trim keeps only the new page's neighbours, and publish shows the page at once if it
        // happens to be cached.
        trim(); publish(); invalidate(); schedule();
    }

    /**
     * Turns one page in the direction of step.  While another turn is in
     * progress, taps are queued so that fast taps are not lost.
     */
    public void turn(int step) {
        // A zero step, an inactive or closed view, or no pages makes this a no-op.
        if (closed || !active || count == 0 || step == 0)
            return;
        int nextDirection = step < 0 ? -1 : 1;
        // While busy, taps are queued unless a finger is down, since the drag then owns the turn;
        // those taps are dropped.
        if (turning || waitingDrag || requested >= 0) {
            if (!fingerDown)
                pendingTurns.add(nextDirection);
            return;
        }
        int target = current + nextDirection;
        // Turning past the first or last page does nothing.
        if (target < 0 || target >= count)
            return;
        zoom = 1;
        dx = dy = 0;
        requested = target;
        direction = nextDirection;
        requestedCached = pages.containsKey(target)
                && pages.containsKey(current);
        // With either frame missing, schedule decodes it, and the render completion calls begin.
        if (pages.containsKey(target) && pages.containsKey(current))
            begin(false);
        else
            schedule();
    }

    /**
     * Needs both frames cached. A live drag with animation "none" starts nothing, so the release
     * path commits it through begin(false); a non-live "none" turn finishes instantly.
     */
    private void begin(boolean liveDrag) {
        PageImage from = pages.get(current), to = pages.get(requested);
        if (from == null || to == null) return;
        if (liveDrag && "none".equals(options.animation)) return;
        waitingDrag = false;
        turning = true;
        if (requestedCached) cachedTurns++;
        if ("none".equals(options.animation)) {
            if (!liveDrag) finishTurn(true);
            return;
        }
        // The fold starts at the finger for a drag, or mid-height at the edge the page leaves from
        // otherwise; a finger at (540, 1200) in a 1080x1920 view gives fractions 0.5 and 0.625.
        curl.begin(from.frame, direction, options.animation,
                liveDrag ? downY / Math.max(1f, getHeight()) : .5f,
                false, liveDrag ? downX / Math.max(1f, getWidth())
                        : direction > 0 ? 1f : 0f);
        curl.paper(options.paper, options.night);
        curl.underneath(to.frame);
        // A live drag jumps straight to the finger's current offset so the curl matches where the
        // finger already is.
        if (liveDrag) { dragging = true; curl.drag(heldX - downX, heldY - downY); }
        else animate(true, 0f, 0f);
    }

    private void animate(boolean commit, float velocityX, float velocityY) {
        // The captured generation makes a completion after resize, rotation or close do nothing.
        int captured = generation;
        curl.finish(commit, velocityX, velocityY, () -> {
            if (closed || captured != generation) return;
            finishTurn(commit);
        });
    }

    private void finishTurn(boolean commit) {
        // A committed turn moves current and clears notified so publish reports the new page.
        if (commit && requested >= 0) {
            current = requested;
            notified = false;
            renderedPage = -1;
        }
        requested = -1; waitingDrag = dragging = turning = false;
        curl.clear(); trim(); publish(); invalidate();
        // Replays queued taps until one starts a turn or waits for a decode; a tap that runs past
        // the book's end is removed without effect, and the loop goes on.
        while (!pendingTurns.isEmpty() && !turning
                && !waitingDrag && requested < 0) {
            turn(pendingTurns.remove());
        }
        schedule();
    }

    private void cancelTurn() {
        // Drops the turn without moving current; clearing fingerDown stops the rest of the same
        // gesture from starting a drag.
        if (curl != null) curl.clear();
        waitingDrag = dragging = turning = false;
        requested = -1;
        fingerDown = false;
        if (velocity != null) { velocity.recycle(); velocity = null; }
    }

    private void trim() {
        // Keeps the current page, its two neighbours and the requested page; with current 10 and
        // no request, only 9, 10 and 11 survive.
        pages.keySet().removeIf(value ->
                Math.abs(value - current) > 1 && value != requested);
        budgetSkipped.clear();
    }

    private boolean initialNeighbourReady() {
        // The neighbour is the next page, or the previous one on the last page; a one-page book
        // counts as ready.
        int neighbour = current + 1 < count ? current + 1 : current - 1;
        return neighbour < 0 || pages.containsKey(neighbour);
    }

    private void publish() {
        if (!active || closed) return;
        PageImage currentImage = pages.get(current);
        if (currentImage == null) return;
        // The raw bitmap is what onDraw scales, so only a change of identity needs a redraw.
        if (bitmap != currentImage.raw) {
            bitmap = currentImage.raw;
            invalidate();
        }
        // The first report waits for a neighbour so the first turn can animate without a decode;
        // later pages are reported as soon as their own bitmap exists.
        boolean currentChanged = !notified
                && (everPublished || initialNeighbourReady());
        if (currentChanged) {
            everPublished = true;
            notified = true;
            renderedPage = current;
            if (listener != null) listener.page(current, count);
        }
        if (openingCapture != null && initialNeighbourReady()) {
            Consumer<OpeningPages> capture = openingCapture;
            openingCapture = null;
            captureOpeningPages(capture);
        }
    }

    private void schedule() {
        // Only one job at a time, and only once the document is open and the view has a size.
        if (closed || !active || !decoderReady || rendering
                || getWidth() == 0 || getHeight() == 0)
            return;
        // Priority: the current page, then the requested page, then, when no finger is down and no
        // turn runs, the next and then the previous neighbour.
        int target = !pages.containsKey(current) ? current
                : requested >= 0 && !pages.containsKey(requested)
                ? requested : -1;
        if (target < 0 && !fingerDown && !turning) {
            int[] neighbours = {current + 1, current - 1};
            for (int candidate : neighbours) if (candidate >= 0
                    && candidate < count && !pages.containsKey(candidate)
                    && !budgetSkipped.contains(candidate)) {
                target = candidate;
                break;
            }
        }
        if (target < 0) return;
        // Neighbours are skipped when the cache is full, but only after the initial neighbour
        // exists, so the first turn always has its frame.
        if (target != current && target != requested
                && initialNeighbourReady()
                && cacheBytes() >= cacheBudget) {
            budgetSkipped.add(target);
            return;
        }
        rendering = true;
        // Effectively final copies for the worker lambda, taken on the main thread.
        int captured = generation;
        FrameSpec frameSpec = spec();
        int renderTarget = target;
        worker.execute(() -> {
            long begun = SystemClock.uptimeMillis();
            try {
                // After close the flag is still reset, but on the main thread where it is owned.
                if (closed) { main.post(() -> rendering = false); return; }
                // Keep a useful floor for small viewports and a cap for
                // large bitmap allocations.
                int width = Math.min(2200, Math.max(1000,
                        frameSpec.width * 2));
                // Decodes at the width computed above: a 1080-pixel view asks for 2160, a
                // 400-pixel view for the floor of 1000, and a 1440-pixel view for the cap of 2200.
                Bitmap raw = readPage(renderTarget, width);
                Bitmap composed = compose(raw, frameSpec);
                PageImage image = new PageImage(raw, composed);
                long duration = SystemClock.uptimeMillis() - begun;
                main.post(() -> {
                    rendering = false;
                    if (closed) return;
                    // Made for stale frames: the result is discarded and the current spec is
                    // rendered instead.
                    if (captured != generation) {
                        schedule();
                        return;
                    }
                    decodeCount++;
                    // A page that drifted out of range during a turn or jump is not stored.
                    if (Math.abs(renderTarget - current) > 1
                            && renderTarget != requested) {
                        schedule();
                        return;
                    }
                    // A page must be kept when it is current or requested, or when it is the
                    // neighbour the first report still waits for.
                    boolean mustKeep = renderTarget == current || renderTarget == requested
                            || (!everPublished && !initialNeighbourReady());
                    PageImage currentImage = pages.get(current);
                    // A next page that fits beside the current one within the budget may also
                    // evict older entries while no turn is pending.
                    boolean canUseCurrentMargin = currentImage == null
                            || currentImage.bytes() + image.bytes()
                            <= cacheBudget;
                    boolean mayTrim = mustKeep || (canUseCurrentMargin
                            && requested < 0 && renderTarget == current + 1);
                    if (mayTrim) {
                        // Eviction walks the pages in insertion order and never removes the
                        // current or requested page.
                        var iterator = pages.entrySet().iterator();
                        while (cacheBytes() + image.bytes() > cacheBudget
                                && iterator.hasNext()) {
                            int key = iterator.next().getKey();
                            if (key != current && key != requested)
                                iterator.remove();
                        }
                    }
                    // A neighbour that still does not fit is recorded as skipped; with a 64 MiB
                    // budget holding 60 MiB, a 10 MiB page is skipped unless it must be kept.
                    if (!mustKeep
                            && cacheBytes() + image.bytes() > cacheBudget)
                        budgetSkipped.add(renderTarget);
                    else
                        pages.put(renderTarget, image);
                    ReaderDiagnostics.event(ReaderDiagnostics.Event.RENDER_READY,
                            Map.of(ReaderDiagnostics.Metric.DURATION_MS, duration,
                                    ReaderDiagnostics.Metric.WIDTH,
                                    (long) image.raw.getWidth(), ReaderDiagnostics.Metric.HEIGHT,
                                    (long) image.raw.getHeight()));
                    // While inactive the result stays cached but is neither shown nor followed by
                    // more work; setActive resumes both.
                    if (!active) return;
                    publish();
                    // A turn that was waiting for this page starts now: as a live drag if the
                    // finger is still dragging, or animated if the finger is up.
                    if (requested >= 0 && pages.containsKey(requested)
                            && !turning) {
                        if (fingerDown && waitingDrag)
                            begin(true);
                        else if (!fingerDown)
                            begin(false);
                    }
                    // Chains the next job, so the neighbours fill in one after another.
                    schedule();
                });
            } catch (Exception e) { main.post(() -> {
                // On failure the page is marked skipped, the turn and queued taps are dropped, and
                // publish runs without a new schedule, so the chain stops until something else
                // schedules.
                rendering = false;
                if (closed || captured != generation) { schedule(); return; }
                budgetSkipped.add(renderTarget);
                cancelTurn();
                pendingTurns.clear();
                // Once the current page exists, later pages are reported without waiting for their
                // neighbour.
                if (pages.containsKey(current)) everPublished = true;
                if (listener != null) listener.error("Cannot render page: "
                        + e.getMessage());
                publish();
            }); ReaderDiagnostics.error(ReaderDiagnostics.Event.RENDER_ERROR, e); }
        });
    }

    private void failure(Exception e) {
        // Logged on the calling thread, while the listener is told on the main thread.
        ReaderDiagnostics.error(ReaderDiagnostics.Event.RENDER_ERROR, e);
        main.post(() -> { if (!closed && listener != null) listener.error("Cannot open document: " + e.getMessage()); });
    }

    /**
     * Renders the page onto its paper background once, so that turn
     * animations can reuse the resulting bitmap.
     */
    private Bitmap compose(Bitmap raw, FrameSpec frameSpec) throws IOException {
        // Composed at full view size with its own paper background, closed when done; a null raw
        // yields a blank paper page.
        Bitmap output = Bitmap.createBitmap(frameSpec.width, frameSpec.height,
                Bitmap.Config.ARGB_8888);
        try (PaperBackground background = new PaperBackground(
                getContext().getApplicationContext(), frameSpec.paper,
                frameSpec.night)) {
            Canvas canvas = new Canvas(output);
            drawFrame(canvas, raw, frameSpec, 1f, 0f, 0f, background,
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), new Matrix());
            // Asks for the bitmap to be uploaded ahead of use so that a turn started with it can
            // draw at once.
            output.prepareToDraw();
        }
        return output;
    }

    /**
     * Hands the current page and the following one to the callback; past the
     * last page a blank paper page stands in.
     */
    public void captureOpeningPages(
            Consumer<OpeningPages> callback) {
        // Without the current page, or without a next page that exists, the callback waits and
        // publish fulfils it later; a second waiting call replaces the first.
        PageImage currentPage = pages.get(current);
        PageImage nextPage = pages.get(current + 1);
        if (currentPage == null || (current + 1 < count && nextPage == null)) {
            openingCapture = callback;
            schedule();
            return;
        }
        // The frames handed over belong to the cache, not to the callback.
        if (nextPage != null) {
            callback.accept(OpeningPages.borrowed(currentPage.frame,
                    nextPage.frame, false));
            return;
        }
        // On the last page, a blank paper page is composed on the worker; the callback gets null
        // if frames went stale meanwhile or composing failed.
        int captured = generation;
        FrameSpec frameSpec = spec();
        PageImage current = currentPage;
        worker.execute(() -> {
            try {
                Bitmap right = compose(null, frameSpec);
                main.post(() -> {
                    if (closed) return;
                    callback.accept(captured == generation
                            ? OpeningPages.borrowed(current.frame,
                                    right, false) : null);
                });
            } catch (IOException e) {
                failure(e);
                main.post(() -> { if (!closed) callback.accept(null); });
            }
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Unlike compose, this path applies the live zoom and pan and uses the view's long-lived
        // paper.
        drawFrame(canvas, bitmap, spec(), zoom, dx, dy, paper, paint, matrix);
    }

    private static void drawFrame(Canvas canvas, Bitmap raw,
                                  FrameSpec frameSpec, float zoom,
                                  float dx, float dy, PaperBackground paper,
                                  Paint paintTarget, Matrix matrixTarget) {
        boolean night = frameSpec.night;
        int rotation = frameSpec.rotation;
        // The base colour fills the view first, then the paper texture is drawn over it.
        canvas.drawColor(night ? Color.rgb(22, 22, 22) : Color.rgb(224, 213, 194));
        if (paper != null) paper.draw(canvas, frameSpec.width, frameSpec.height,
                frameSpec.width / 2f, false);
        if (raw == null) return;
        // At 90 or 270 degrees the page's sides swap before fitting.
        boolean quarter = rotation % 180 != 0;
        float sourceWidth = quarter ? raw.getHeight() : raw.getWidth();
        float sourceHeight = quarter ? raw.getWidth() : raw.getHeight();
        float viewMargin = frameSpec.margin * frameSpec.density;
        // Fits inside the margins; at 1080x1920 with margin 16 and density 3, 48 px margins and a
        // 2160x3055 page give min(984/2160, 1824/3055) = 0.4556.
        float fit = Math.min(
                Math.max(1f, frameSpec.width - viewMargin * 2f) / sourceWidth,
                Math.max(1f, frameSpec.height - viewMargin * 2f) / sourceHeight);
        // Order matters: centre the page at the origin, rotate about it, scale, then move to the
        // view centre plus pan.
        matrixTarget.reset();
        matrixTarget.postTranslate(-raw.getWidth() / 2f, -raw.getHeight() / 2f);
        matrixTarget.postRotate(rotation);
        float scale = fit * zoom;
        matrixTarget.postScale(scale, scale);
        matrixTarget.postTranslate(frameSpec.width / 2f + dx, frameSpec.height / 2f + dy);
        // By day, multiply blending lets white PDF areas take the paper colour; at night, channels
        // are inverted to 255 minus their value and screen-blended, so former white becomes black
        // and leaves the dark paper showing.
        if (frameSpec.pdf && frameSpec.removeWhitePdf) {
            if (night) paintTarget.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f,
                    0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f}));
            paintTarget.setXfermode(new PorterDuffXfermode(night
                    ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.MULTIPLY));
        }
        canvas.drawBitmap(raw, matrixTarget, paintTarget);
        // The paint is shared across draws, so its blending state is reset at once.
        paintTarget.setXfermode(null);
        paintTarget.setColorFilter(null);
    }

    /**
     * Every touch is taken here so the curl child never consumes gestures.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (closed || !active) return true;
        scaleDetector.onTouchEvent(event);
        // A second finger or a pinch cancels any turn so scaling and turning never overlap.
        if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
            if (turning || waitingDrag) cancelTurn();
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            fingerDown = true;
            downX = heldX = event.getX(); downY = heldY = event.getY(); downTime = event.getEventTime();
            velocity = VelocityTracker.obtain(); velocity.addMovement(event);
        } else if (velocity != null) velocity.addMovement(event);
        // A drag can only start unzoomed and with no turn already running.
        if (action == MotionEvent.ACTION_MOVE && fingerDown && zoom == 1f && !turning) {
            heldX = event.getX(); heldY = event.getY();
            float deltaX = heldX - downX, deltaY = heldY - downY;
            boolean edge = downX < getWidth() * .22f || downX > getWidth() * .78f;
            // A move counts once it passes touch slop and either began in an edge zone or is
            // mostly horizontal.
            if (Math.hypot(deltaX, deltaY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && (edge || Math.abs(deltaX) > Math.abs(deltaY))) {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // An edge press with little sideways travel turns by screen half; otherwise a
                // leftward swipe goes forward, so a mostly vertical drag from x 1000 in a 1080
                // view turns forward.
                boolean forward = edge && Math.abs(deltaX) < slop
                        ? downX > getWidth() * .5f : deltaX < 0;
                direction = forward ? 1 : -1;
                int target = current + direction;
                // At the first or last page the drag is ignored.
                if (target >= 0 && target < count) {
                    if (requested != target)
                        requestedCached = pages.containsKey(target)
                                && pages.containsKey(current);
                    requested = target;
                    waitingDrag = true;
                    // A cached target starts the curl under the finger at once; otherwise a decode
                    // is scheduled and its completion calls begin(true).
                    if (!"none".equals(options.animation)
                            && pages.containsKey(target))
                        begin(true);
                    else
                        schedule();
                }
            }
        }
        // Moves during a drag are consumed here and never reach the gesture detector.
        if (action == MotionEvent.ACTION_MOVE && (dragging || waitingDrag)) {
            heldX = event.getX(); heldY = event.getY();
            if (dragging) curl.drag(heldX - downX, heldY - downY);
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean manipulating = dragging || waitingDrag;
            float velocityX = 0f, velocityY = 0f;
            if (velocity != null) {
                velocity.computeCurrentVelocity(1000);
                velocityX = velocity.getXVelocity(); velocityY = velocity.getYVelocity();
                velocity.recycle(); velocity = null;
            }
            fingerDown = false;
            if (manipulating) {
                // Commit needs travel opposite to direction over 22% of the width, 237.6 px on a
                // 1080 view; a fling faster than 600 dp/s, 1800 px/s at density 3, decides by its
                // own sign instead.
                boolean commit = action == MotionEvent.ACTION_UP && -direction * (event.getX() - downX) > getWidth() * .22f;
                if (action == MotionEvent.ACTION_UP && Math.abs(velocityX) > getResources().getDisplayMetrics().density * 600f)
                    commit = -direction * velocityX > 0;
                // A drag settles through the curl animation; a recognised drag that never began
                // commits through begin(false) or a decode, or drops its request.
                if (dragging) { curl.drag(event.getX() - downX, event.getY() - downY); dragging = false; animate(commit, velocityX, velocityY); }
                else { waitingDrag = false; if (commit) { if (pages.containsKey(requested)) begin(false); else schedule(); } else { requested = -1; turning = false; schedule(); } }
                // A synthetic cancel stops the gesture detector from reading the release as a tap.
                MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
                gestures.onTouchEvent(cancel); cancel.recycle();
                return true;
            }
            // A plain release schedules the neighbour decodes that were held back while the finger
            // was down.
            schedule();
        }
        if (!scaleDetector.isInProgress())
            gestures.onTouchEvent(event);
        return true;
    }

    /**
     * Clicks are always reported as handled; the tap handlers call this before acting.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public void close() {
        if (closed) return;
        // Bumping the generation makes every pending callback a no-op.
        closed = true; generation++; cancelTurn(); openingCapture = null; pendingTurns.clear(); pages.clear(); bitmap = null;
        // The curl view is detached only if something has moved it under another parent.
        if (curl.getParent() != this && curl.getParent() instanceof ViewGroup owner)
            owner.removeView(curl);
        // Releasing the decoders is queued behind any running render, and shutdown still lets that
        // queued job run.
        worker.execute(() -> {
            if (pdf != null) pdf.close();
            try { if (djvu != null) djvu.close(); if (descriptor != null) descriptor.close(); } catch (IOException ignored) {}
        });
        worker.shutdown();
        if (paper != null) { paper.close(); paper = null; }
    }

    /** Decodes one page at the requested width from the book's DjVu, PDF or image source. */
    private Bitmap readPage(int index, int width) throws IOException {
        // DjVu pixels arrive as an ARGB array that is copied into a new bitmap.
        if (djvu != null) {
            DjvuDocument.Pixels pixels = djvu.render(index, width, 3200);
            return Bitmap.createBitmap(pixels.argb(), pixels.width(),
                    pixels.height(), Bitmap.Config.ARGB_8888);
        }
        if (pdf != null) {
            try (PdfRenderer.Page page = pdf.openPage(index)) {
                // Width is fixed and height follows the page's aspect, capped at 3200; a 612x792
                // page at width 2160 gets a scale of 3.529 and a height of 2795.
                float scale = width / (float) page.getWidth();
                int height = Math.min(3200,
                        Math.max(1, (int) (page.getHeight() * scale)));
                Bitmap raw = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                // PdfRenderer draws onto the existing content without filling a background, so the
                // bitmap starts white.
                raw.eraseColor(Color.WHITE);
                try {
                    page.render(raw, null, null,
                            PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return raw;
                } catch (RuntimeException e) {
                    // The bitmap is freed before rethrowing so a failed page leaves no allocation
                    // behind.
                    raw.recycle();
                    throw e;
                }
            }
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only pass reads the size without decoding pixels.
        bounds.inJustDecodeBounds = true;
        String path = book.images.get(index).getAbsolutePath();
        BitmapFactory.decodeFile(path, bounds);
        // Zero or negative bounds mean the file could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Damaged image page");
        // The sample size doubles until both sides fit 2400x3200; a 6000x8000 image goes 1, 2, 4
        // and decodes at 1500x2000.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > 2400 || bounds.outHeight / options.inSampleSize > 3200) options.inSampleSize *= 2;
        Bitmap raw = BitmapFactory.decodeFile(path, options);
        if (raw == null) throw new IOException("Cannot decode page");
        return raw;
    }
}
