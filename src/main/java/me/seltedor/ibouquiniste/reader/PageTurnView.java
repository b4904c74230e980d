/*
 * Draws a page turn: the current page swaps, slides away or curls to reveal the page underneath,
 * optionally on a two-page spread split at a movable spine. Callers start a turn with begin, drive
 * it with drag or progress, and end it with finish, which animates to rest and then runs a
 * callback; clear drops all turn state. Each curl frame bends a grid of page points with
 * CurlGeometry, clips its triangles into front-facing and back-facing vertex buffers, and draws
 * them with bitmap shaders tinted by per-vertex gray. Paper-padded textures for off-center spines
 * are built on a worker thread and posted back under an epoch guard.
 */
package me.seltedor.ibouquiniste.reader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.seltedor.ibouquiniste.core.CurlGeometry;

public final class PageTurnView extends View {
    /**
     * Content drawn between the flat part of the turning page and its lifted part, so it can sit
     * above the page surface but below the curl; onDraw asks isVisible once per frame, and visible
     * is called whenever this view's own visibility flips.
     */
    public interface StationaryLayer {
        void draw(Canvas canvas);

        boolean isVisible();

        void visible(boolean visible);
    }



    /**
     * Grid resolution of the fold mesh: COLS columns of cells across the leaf and ROWS cells down
     * it, giving COLS+1 by ROWS+1 points once the pick row is added.
     */
    private static final int COLS = 64;
    private static final int ROWS = 33;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect destination = new Rect();
    private final float[] vertex = new float[5];
    private final CurlGeometry.Grip grip = new CurlGeometry.Grip();
    /**
     * ROWS evenly spaced fractions plus one extra entry for the pick row, kept sorted so each mesh
     * row lies below the one before it.
     */
    private final float[] rowFractions = new float[ROWS + 1];
    /**
     * One entry per grid point, seven floats each: screen x and y, source x and y as fractions of
     * the leaf, gray shade, a facing value whose sign picks the front or back side, and a value
     * that is zero where the point lies in the flat part.
     */
    private final float[][] mesh = new float[(COLS + 1) * (ROWS + 1)][7];
    private final float[][] triangleInput = new float[3][];
    /**
     * Room for a triangle clipped once against the facing sign, which has at most four corners.
     */
    private final float[][] polygon = new float[5][7];
    /**
     * Ping-pong buffers for clipping the four-corner page outline against two distance limits in
     * turn; each pass can add at most one corner.
     */
    private final float[][] materialClipA = new float[8][7];
    private final float[][] materialClipB = new float[8][7];
    /**
     * Sized for the worst case: every cell can contribute two front clipping passes of up to two
     * triangles each, which is twelve vertices or twenty-four floats per cell.
     */
    private final float[] frontVertices = new float[COLS * ROWS * 24];
    private final float[] backVertices = new float[frontVertices.length];
    private final float[] frontTexture = new float[frontVertices.length];
    private final float[] backTexture = new float[backVertices.length];
    /**
     * One color per vertex, so half as many entries as there are floats in the matching vertex
     * array.
     */
    private final int[] frontColors = new int[frontVertices.length / 2];
    private final int[] backColors = new int[backVertices.length / 2];

    private Bitmap page;
    private Bitmap underneath;
    private Bitmap paper;
    private Bitmap extendedFront;
    private Bitmap extendedBack;
    private int frontPadding;
    private int backPadding;
    private PaperBackground paperBackground;
    private Shader frontShader;
    private Shader backShader;
    private Shader frontPaperShader;
    private Shader backPaperShader;
    /**
     * -1 means no paper has been chosen yet, so the first call to paper always loads one.
     */
    private int paperIndex = -1;
    private boolean paperNight;

    /**
     * Sign of the turn: positive turns forward, negative turns back; several branches only test
     * the sign.
     */
    private int direction = 1;
    /**
     * Turn amount from 0, where only the current page shows, to 1, where the turn is complete.
     */
    private float progress;
    private float dragX;
    private float dragY;
    private float pickY;
    private boolean gripActive;
    private float gripX;
    private float gripY;
    /**
     * Fraction of the release animation that has elapsed for a grip turn; a negative value means
     * the finger still leads the grip.
     */
    private float releaseFraction;
    private float releaseStartX;
    private float releaseStartY;
    private float releaseVelocityX;
    private float releaseVelocityY;
    private float releaseSeconds;
    private boolean gripCommit;
    private float touchStartX;
    private boolean spread;
    private float bindingFraction = 0.5f;
    /**
     * Counts of vertices, not triangles, appended to each buffer during the current frame.
     */
    private int flatCount;
    private int backCount;
    private int frontCount;
    /**
     * Whether this frame draws the stationary layer between the flat and lifted front triangles;
     * it is refreshed at the start of every onDraw.
     */
    private boolean divideFront;
    private long started;

    /**
     * Milliseconds from the start of a turn to the first frame that showed movement, or -1 until
     * then.
     */
    private long firstFrame = -1L;
    private String mode = "curl";

    private ValueAnimator animator;

    private boolean detached;
    private StationaryLayer stationaryLayer;

    /**
     * A paper-extended copy of a page and the number of padding columns added on its left, used to
     * shift texture x coordinates into it.
     */
    private record Texture(Bitmap image, int padding) {
    }

    private final Map<Bitmap, Texture> textures = new IdentityHashMap<>();
    /**
     * Pages the caller currently wants extended textures for; results that arrive for other pages
     * are dropped.
     */
    private final Set<Bitmap> textureWanted = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pages with a worker task in flight, so each page is queued at most once per epoch.
     */
    private final Set<Bitmap> texturePending = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Bumped whenever binding fraction, paper or attachment changes, so worker results computed
     * under older settings are ignored when they arrive.
     */
    private int textureEpoch;
    private float textureFraction;
    /**
     * A single worker runs texture jobs one at a time; results are applied only on the UI thread
     * via post.
     */
    private ExecutorService textureWorker = Executors.newSingleThreadExecutor();
    /**
     * Paper chosen before the last detach, reloaded when the view is attached again; -1 when none.
     */
    private int detachedPaperIndex = -1;

    public PageTurnView(Context context) {
        super(context);
        setVisibility(View.INVISIBLE);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Shows a finished page with no animation: both layers point at the same image and progress is
     * 1, so onDraw takes its static path and draws underneath.
     */
    public void showPrepared(Bitmap image) {
        if (image == null || image.isRecycled()) {
            throw new IllegalArgumentException("No ready indexed image");
        }
        clear();
        started = SystemClock.uptimeMillis();
        firstFrame = -1L;
        page = image;
        underneath = image;
        mode = "none";
        progress = 1f;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Keeps extended textures only for the given pages and queues the missing ones. A changed
     * binding fraction discards every cached and pending texture, since padding depends on it.
     * Nothing is queued when wanted is false, the binding is centered at 0.5 (no padding is
     * needed) or the view is detached.
     */
    public void prepareTextures(List<Bitmap> pages, boolean wanted, float fraction) {
        if (Math.abs(textureFraction - fraction) > 0.00001f) {
            textureEpoch++;
            textures.clear();
            texturePending.clear();
            textureFraction = fraction;
        }
        textureWanted.clear();
        textureWanted.addAll(pages);
        textures.keySet().retainAll(textureWanted);
        if (!wanted || Math.abs(fraction - 0.5f) < 0.00001f || detached) {
            return;
        }
        // Snapshot the epoch and paper settings so the worker builds with the values in force when
        // the job was queued.
        var epoch = textureEpoch;
        var index = paperIndex;
        var night = paperNight;
        for (var image : pages) {
            // Set.add returns false for a page that is already pending, which skips duplicates
            // within one call and across calls.
            if (textures.containsKey(image) || !texturePending.add(image)) {
                continue;
            }
            textureWorker.execute(() -> {
                Texture extended;
                // Each job opens its own PaperBackground and closes it through try-with-resources
                // when the job ends.
                try (var background = new PaperBackground(getContext(), index, night)) {
                    // Padding covers how far the binding is off center. For example fraction 0.7
                    // gives excess 0.4, and a 1000-pixel page gets ceil(400) + 2 = 402 columns.
                    var excess = 2f * fraction - 1f;
                    var padding = (int) Math.ceil(Math.abs(excess) * image.getWidth()) + 2;
                    extended = new Texture(background.extend(image, fraction, padding), padding);
                }
                post(() -> {
                    // A result from an older epoch or one that arrives after detach is dropped;
                    // pending state for a new epoch was already reset.
                    if (detached || epoch != textureEpoch) {
                        return;
                    }
                    texturePending.remove(image);
                    if (textureWanted.contains(image)) {
                        textures.put(image, extended);
                    }
                    // Only rebuild shaders when the finished texture belongs to a page on screen
                    // now.
                    if (page == image || underneath == image) {
                        updateShaders();
                        invalidate();
                    }
                });
            });
        }
    }

    /**
     * True when every wanted page has its texture, or when the binding is centered and no textures
     * are needed at all.
     */
    public boolean texturesPrepared() {
        return textureWanted.stream().allMatch(textures::containsKey)
               || Math.abs(textureFraction - 0.5f) < 0.00001f;
    }

    public long firstFrameMillis() {
        return firstFrame;
    }

    public void setStationaryLayer(StationaryLayer layer) {
        // Hand the visible state over: the old layer is told it is hidden and the new one that it
        // is shown, but only while this view is visible.
        if (stationaryLayer != null && getVisibility() == VISIBLE) {
            stationaryLayer.visible(false);
        }
        stationaryLayer = layer;
        if (stationaryLayer != null && getVisibility() == VISIBLE) {
            layer.visible(true);
        }
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        // Notify the layer only on an actual change between visible and not visible, so repeated
        // calls with the same state do nothing.
        var wasVisible = getVisibility() == VISIBLE ? 1 : 0;
        super.setVisibility(visibility);
        if (stationaryLayer != null && wasVisible != (visibility == VISIBLE ? 1 : 0)) {
            stationaryLayer.visible(visibility == VISIBLE);
        }
    }

    private void drawStationaryLayer(Canvas canvas) {
        if (divideFront) {
            stationaryLayer.draw(canvas);
        }
    }

    /**
     * Shorter overloads default to a single page, a touch on the right edge when turning forward
     * or the left edge when turning back, and a centered binding.
     */
    public void begin(Bitmap image, int direction, String mode, float pickY) {
        begin(image, direction, mode, pickY, false);
    }

    public void begin(Bitmap image, int direction, String mode, float pickY, boolean spread) {
        begin(image, direction, mode, pickY, spread, direction > 0 ? 1f : 0f);
    }

    public void begin(Bitmap image, int direction, String mode, float pickY, boolean spread, float touchX) {
        begin(image, direction, mode, pickY, spread, touchX, 0.5f);
    }

    public void begin(Bitmap image, int direction, String mode, float pickY, boolean spread, float touchX,
                      float bindingX) {
        clear();
        started = SystemClock.uptimeMillis();
        firstFrame = -1L;
        page = image;
        this.direction = direction;
        this.mode = mode;
        this.spread = spread;
        // The binding is kept strictly inside the view so spine and leaf width never reach zero.
        bindingFraction = Math.max(0.01f, Math.min(0.99f, bindingX));
        progress = 0f;
        this.pickY = Math.max(0f, Math.min(1f, pickY));
        touchStartX = touchX;
        gripActive = false;
        releaseFraction = -1f;
        // ROWS fractions from 0 to 1 inclusive; for example with ROWS 33, row 16 sits at 16/32 =
        // 0.5.
        for (var row = 0; row < ROWS; row++) {
            rowFractions[row] = row / (float) (ROWS - 1);
        }
        // The extra row runs through the pick point so the fold bends exactly there.
        rowFractions[ROWS] = this.pickY;
        // After sorting, a pick point equal to an existing row gives two equal entries and an
        // empty row of cells, which adds nothing to the drawing.
        Arrays.sort(rowFractions);
        dragX = 0f;
        dragY = 0f;
        // Shaders depend on page, direction and spread, so they are rebuilt after those are set;
        // underneath is still null at this point.
        updateShaders();
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Loads the paper used on the back of a turning leaf and as filler around off-center spreads.
     * Calls with the current settings return early; otherwise the old background is closed and
     * every extended texture is dropped, because those were built on the old paper.
     */
    public void paper(int index, boolean night) {
        if (paperIndex == index && paperNight == night) {
            return;
        }
        if (paperBackground != null) {
            paperBackground.close();
        }
        paper = null;
        paperIndex = index;
        paperNight = night;
        textureEpoch++;
        textures.clear();
        texturePending.clear();
        textureWanted.clear();
        paperBackground = new PaperBackground(getContext(), index, night);
        paper = paperBackground.left;
        updateShaders();
    }

    /**
     * Takes the finger offset from where the turn began. Slide mode counts only horizontal travel
     * in the turn direction, so direction 1, dx -300 and width 1000 give 0.3. Curl mode divides
     * the full drag distance by twice the leaf width, with a floor of 0.0001 so any movement
     * leaves the rest state at 0.
     */
    public void drag(float dx, float dy) {
        dragX = dx;
        dragY = dy;
        releaseFraction = -1f;
        var distance = (float) Math.hypot(dx, dy);
        var span = mode.equals("slide")
                   ? Math.max(0f, -direction * dx) / Math.max(1, getWidth())
                   : distance == 0f ? 0f
                                    : Math.max(0.0001f, distance / (Math.max(1f, leafWidth()) * 2f));
        // Capped at 0.98 so a drag never reaches 1, which onDraw treats as a finished turn and
        // draws flat.
        progress = Math.min(0.98f, span);
        gripActive = mode.equals("curl");
        invalidate();
    }

    public void progress(float value) {
        gripActive = false;
        progress = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    /**
     * Ignored when no turn is under way; otherwise swaps the revealed page and rebuilds shaders,
     * since the back or front texture may come from it.
     */
    public void underneath(Bitmap image) {
        if (page == null) {
            return;
        }
        underneath = image;
        updateShaders();
        invalidate();
    }

    public void finish(boolean commit, Runnable done) {
        finish(commit, 0f, 0f, done);
    }

    /**
     * Animates to 1 on commit or to 0 on cancel, then runs done. A grip turn computes a release
     * path that starts from the current grip position and velocity. Other turns run a short eased
     * animation whose length scales with the remaining progress, and drag height relaxes to zero.
     */
    public void finish(boolean commit, float velocityX, float velocityY, Runnable done) {
        if (page == null || mode.equals("none")) {
            progress(commit ? 1f : 0f);
            done.run();
            return;
        }
        var from = progress;
        var startY = dragY;
        var active = gripActive;
        if (active) {
            // Grip coordinates are measured from the spine and mirrored for a backward spread
            // turn, matching how onDraw computes gripX.
            var side = spread && direction < 0 ? -1f : 1f;
            var pageStart = spine();
            releaseFraction = 0f;
            gripCommit = commit;
            releaseStartX = (touchStartX * getWidth() + dragX - pageStart) * side;
            releaseStartY = pickY * getHeight() + dragY;
            releaseVelocityX = velocityX * side;
            releaseVelocityY = velocityY;
            var replacing = !spread && direction < 0;
            // A normal commit carries the edge across to -leafWidth and a cancel returns it to
            // +leafWidth; a backward single-page turn swaps those targets because the new page
            // curls in rather than out.
            var endX = (commit == replacing ? 1f : -1f) * leafWidth();
            var endY = pickY * getHeight();
            var distance = (float) Math.hypot(endX - releaseStartX, endY - releaseStartY);
            // Speed is the release velocity projected onto the line toward the target, so flinging
            // the wrong way counts as zero carry.
            var speed = distance == 0f ? 0f
                                       : ((endX - releaseStartX) * releaseVelocityX
                                          + (endY - releaseStartY) * releaseVelocityY) / distance;
            // Base time is 0.28 s per leaf width of travel, kept within 0.18–0.36 s; a fast fling
            // shortens it through carry. For example distance 1200, leaf 1000 and speed 2000 give
            // 0.336 s, carry 0.224, about 0.2745 s, or 275 ms.
            var normalSeconds = Math.max(0.18f, Math.min(0.36f, 0.28f * distance / Math.max(1f, leafWidth())));
            var carry = Math.max(0f, speed) * normalSeconds / (Math.max(1f, leafWidth()) * 3f);
            releaseSeconds = normalSeconds / (1f + carry);
            if (speed > 1f) {
                // Faster releases are also capped at 2.5 times the distance divided by speed, and
                // every release lasts at least one 16 ms frame.
                releaseSeconds = Math.min(releaseSeconds, distance * 2.5f / speed);
            }
            releaseSeconds = Math.max(0.016f, releaseSeconds);
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        var duration = active ? Math.max(1, Math.round(releaseSeconds * 1000f))
                              : Math.max(64L, (long) (120f * Math.abs((commit ? 1f : 0f) - progress)));
        if (active) {
            // Use the rounded duration so the Hermite tangent in onDraw, which scales velocity by
            // releaseSeconds, matches the real animation length.
            releaseSeconds = duration / 1000f;
        }
        animator.setDuration(duration);
        if (active) {
            // A linear clock is needed because the Hermite path already shapes the motion; an
            // eased clock would distort it.
            animator.setInterpolator(new LinearInterpolator());
        }
        animator.addUpdateListener(value -> {
            var fraction = (float) value.getAnimatedValue();
            progress = from + ((commit ? 1f : 0f) - from) * fraction;
            if (active) {
                releaseFraction = fraction;
            } else {
                dragY = startY * (1f - fraction);
            }
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                done.run();
            }
        });
        animator.start();
    }

    public void clear() {
        if (animator != null) {
            // Listeners are removed before cancel, because ValueAnimator.cancel reports an end to
            // its listeners, which would otherwise run the done callback of an abandoned turn.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        setVisibility(View.INVISIBLE);
        page = null;
        underneath = null;
        frontShader = null;
        backShader = null;
        frontPaperShader = null;
        backPaperShader = null;
        extendedFront = null;
        extendedBack = null;
        frontPadding = 0;
        backPadding = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        if (textureWorker.isShutdown()) {
            textureWorker = Executors.newSingleThreadExecutor();
        }
        if (paperBackground == null && detachedPaperIndex >= 0) {
            paper(detachedPaperIndex, paperNight);
        }
        detachedPaperIndex = -1;
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        // Bumping the epoch makes any result still posted by the worker drop itself; shutdown
        // stops further jobs from starting.
        textureEpoch++;
        textureWorker.shutdown();
        textures.clear();
        textureWanted.clear();
        texturePending.clear();
        clear();
        if (paperBackground != null) {
            detachedPaperIndex = paperIndex;
            paperBackground.close();
            paperBackground = null;
            paper = null;
            paperIndex = -1;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order is: pages under the leaf, flat front triangles, the stationary layer,
        // lifted front triangles, then the back of the leaf.
        divideFront = stationaryLayer != null && stationaryLayer.isVisible();
        if (page == null) {
            drawStationaryLayer(canvas);
            return;
        }
        // While the finger leads, the grip follows the touch. During release, releaseFraction
        // drives a curve that also recomputes the grip position each frame.
        if (gripActive) {
            var pageStart = spine();
            var side = spread && direction < 0 ? -1f : 1f;
            // Example: touch started at the right edge (1), width 1000, spine 0 and dragX -300
            // give gripX 700.
            gripX = (touchStartX * getWidth() + dragX - pageStart) * side;
            gripY = pickY * getHeight() + dragY;
            if (releaseFraction < 0f) {
                var distance = (float) Math.hypot(dragX, dragY);
                // Progress is 0 only when the grip sits exactly on the untouched edge at the pick
                // height; any other position is at least 0.0001, so the curl is still drawn.
                var pristine = (spread || direction >= 0)
                               && Math.abs(gripX - leafWidth()) < 0.001f
                               && Math.abs(gripY - pickY * getHeight()) < 0.001f;
                progress = Math.min(0.98f, distance == 0f && pristine ? 0f
                                                                      : Math.max(0.0001f,
                                                                              distance / (Math.max(1f, leafWidth())
                                                                                          * 2f)));
            } else {
                // Cubic Hermite path from the release point and velocity to the resting edge.
                var replacing = !spread && direction < 0;
                var targetX = (gripCommit == replacing ? 1f : -1f) * leafWidth();
                var fraction = releaseFraction;
                var fraction2 = fraction * fraction;
                var fraction3 = fraction2 * fraction;
                // Hermite basis weights for start point, start tangent and end point; the
                // end-tangent term is left out, so the grip comes to rest at the target with zero
                // velocity.
                var startScale = 2f * fraction3 - 3f * fraction2 + 1f;
                var startVelocityScale = fraction3 - 2f * fraction2 + fraction;
                var endScale = -2f * fraction3 + 3f * fraction2;
                gripX = releaseStartX * startScale + startVelocityScale * releaseSeconds * releaseVelocityX
                        + targetX * endScale;
                gripY = releaseStartY * startScale + startVelocityScale * releaseSeconds * releaseVelocityY
                        + pickY * getHeight() * endScale;
            }
        }
        destination.set(0, 0, getWidth(), getHeight());
        if (underneath == null) {
            drawPage(canvas, page);
            drawStationaryLayer(canvas);
            return;
        }
        // Recorded once, on the first frame that shows movement.
        if (firstFrame < 0 && progress > 0f) {
            firstFrame = SystemClock.uptimeMillis() - started;
        }
        if (progress == 0f || progress == 1f) {
            drawPage(canvas, progress == 1f && underneath != null ? underneath : page);
            drawStationaryLayer(canvas);
            return;
        }
        if (mode.equals("none")) {
            // Without animation the pages swap at the halfway point.
            drawPage(canvas, progress >= 0.5f && underneath != null ? underneath : page);
            drawStationaryLayer(canvas);
            return;
        }
        if (mode.equals("slide")) {
            drawPage(canvas, underneath != null ? underneath : page);
            drawStationaryLayer(canvas);
            canvas.save();
            canvas.translate(-direction * progress * getWidth(), 0f);
            destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(page, null, destination, paint);
            canvas.restore();
            return;
        }
        if (paper == null) {
            paper(0, false);
        }

        var replacing = !spread && direction < 0;
        // The page lying under the leaf: the current page when a backward single-page turn brings
        // the new page in over it, otherwise the page being revealed.
        drawPage(canvas, replacing || underneath == null ? page : underneath);
        if (spread) {
            canvas.save();
            var spine = spine();
            // On a spread, the current page is kept on the half of the spine the leaf does not
            // sweep over.
            canvas.clipRect(direction > 0 ? 0 : spine, 0, direction > 0 ? spine : getWidth(), getHeight());
            drawPage(canvas, page);
            canvas.restore();
        }
        if (replacing && underneath == null) {
            return;
        }

        var width = leafWidth();
        var pageStart = spine();
        var side = spread && direction < 0 ? -1f : 1f;
        // A backward single-page turn runs the fold in reverse, so the new page starts fully
        // lifted and flattens as progress grows.
        var fold = replacing ? 1f - progress : progress;
        if (gripActive) {
            grip.configure(width, getHeight(), pickY * getHeight(), gripX, gripY);
        }
        // With a centered pick, no vertical drag and no grip, the fold has no vertical variation,
        // so one band from the first sorted row (0) to the last (1) replaces all rows.
        var rowStep = !gripActive && Math.abs(dragY) < 0.00001f && Math.abs(pickY - 0.5f) < 0.00001f
                      ? ROWS
                      : 1;
        for (var iy = 0; iy <= ROWS; iy += rowStep) {
            for (var ix = 0; ix <= COLS; ix++) {
                // A grip only needs the four corners; the bands are clipped from them.
                if (gripActive && (iy != 0 && iy != ROWS || ix != 0 && ix != COLS)) {
                    continue;
                }
                var x = ix / (float) COLS;
                var y = rowFractions[iy];
                if (gripActive) {
                    grip.bendInto(x * width, y * getHeight(), vertex);
                } else {
                    CurlGeometry.foldInto(x * width, y * getHeight(), width, getHeight(), pickY * getHeight(),
                            fold, dragY, vertex);
                }
                var point = mesh[iy * (COLS + 1) + ix];
                // The third bent coordinate goes to slot 6 and slots 3 and 4 go to 4 and 5,
                // matching the mesh layout; x is placed from the spine and mirrored by side.
                point[0] = pageStart + vertex[0] * side;
                point[1] = vertex[1];
                point[2] = x;
                point[3] = y;
                point[4] = vertex[3];
                point[5] = vertex[4];
                point[6] = vertex[2];
            }
        }
        flatCount = 0;
        backCount = 0;
        frontCount = 0;
        if (gripActive) {
            drawMaterialBands();
        } else {
            for (var y = 0; y < ROWS; y += rowStep) {
                for (var x = 0; x < COLS; x++) {
                    var top = y * (COLS + 1) + x;
                    var bottom = top + rowStep * (COLS + 1);
                    // Each cell is split into two triangles and each triangle is clipped twice,
                    // once keeping its front-facing part and once its back-facing part.
                    triangle(mesh[top], mesh[top + 1], mesh[bottom + 1], false);
                    triangle(mesh[top], mesh[bottom + 1], mesh[bottom], false);
                    triangle(mesh[top], mesh[top + 1], mesh[bottom + 1], true);
                    triangle(mesh[top], mesh[bottom + 1], mesh[bottom], true);
                }
            }
        }

        // Flat front triangles sit at the end of the front buffer and are drawn first, then the
        // layer, then the lifted front triangles from the start of the buffer.
        drawFront(canvas, frontColors.length - flatCount, flatCount);
        drawStationaryLayer(canvas);
        drawFront(canvas, 0, frontCount);

        // Paper goes down first so the page shader above it, masked outside the page, lets it show
        // through the padding area.
        if (backPaperShader != null) {
            paint.setShader(backPaperShader);
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, backCount * 2, backVertices, 0, backTexture, 0,
                    backColors, 0, null, 0, 0, paint);
        }
        paint.setShader(backShader);
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, backCount * 2, backVertices, 0, backTexture, 0,
                backColors, 0, null, 0, 0, paint);
        paint.setShader(null);
    }

    /**
     * Takes a starting vertex and a vertex count; drawVertices expects the float count, hence the
     * doubling. It draws a paper layer first when one exists.
     */
    private void drawFront(Canvas canvas, int colorOffset, int triangles) {
        if (triangles == 0) {
            return;
        }
        if (frontPaperShader != null) {
            paint.setShader(frontPaperShader);
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, triangles * 2, frontVertices, colorOffset * 2,
                    frontTexture, colorOffset * 2, frontColors, colorOffset, null, 0, 0, paint);
        }
        paint.setShader(frontShader);
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, triangles * 2, frontVertices, colorOffset * 2,
                frontTexture, colorOffset * 2, frontColors, colorOffset, null, 0, 0, paint);
    }

    /**
     * Example: width 1000 and binding 0.4 put the spine at 400, and the wider side gives a leaf
     * width of 600; a single page uses the whole width from x 0.
     */
    private float spine() {
        return spread ? getWidth() * bindingFraction : 0f;
    }

    private float leafWidth() {
        return spread ? Math.max(spine(), getWidth() - spine()) : getWidth();
    }

    private void drawPage(Canvas canvas, Bitmap bitmap) {
        paint.setShader(null);
        var filter = paint.isFilterBitmap();
        // Filtering is needed only when the bitmap is scaled; the shared paint's previous setting
        // is restored afterwards.
        paint.setFilterBitmap(bitmap.getWidth() != destination.width()
                              || bitmap.getHeight() != destination.height());
        canvas.drawBitmap(bitmap, null, destination, paint);
        paint.setFilterBitmap(filter);
    }

    /**
     * Chooses the texture for each side of the leaf. The front is the current page, except in a
     * backward single-page turn where it is the page curling in. The back is paper on a single
     * page, or the revealed page on a spread. With an off-center spread binding, extended textures
     * replace them when ready; otherwise paper is laid under a masked page.
     */
    private void updateShaders() {
        backPaperShader = null;
        frontPaperShader = null;
        var front = !spread && direction < 0 ? underneath : page;
        var back = spread ? underneath == null ? paper : underneath : paper;
        extendedFront = null;
        extendedBack = null;
        frontPadding = 0;
        backPadding = 0;
        if (spread && paperBackground != null && Math.abs(bindingFraction - 0.5f) > 0.00001f) {
            var frontTexture = textures.get(page);
            var backTexture = textures.get(underneath);
            if (frontTexture != null) {
                extendedFront = frontTexture.image();
                frontPadding = frontTexture.padding();
                front = extendedFront;
            }
            if (backTexture != null) {
                extendedBack = backTexture.image();
                backPadding = backTexture.padding();
                back = extendedBack;
            }
        }
        frontShader = front == null ? null : new BitmapShader(front, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        backShader = back == null ? null : new BitmapShader(back, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (spread && paperBackground != null) {
            if (extendedFront == null && page != null && Math.abs(bindingFraction - 0.5f) > 0.00001f) {
                frontPaperShader = paperShader(page, direction < 0);
                frontShader = masked(page);
            }
            if (underneath != null && extendedBack == null && Math.abs(bindingFraction - 0.5f) > 0.00001f) {
                backPaperShader = paperShader(underneath, direction > 0);
                backShader = masked(underneath);
            } else if (underneath == null) {
                backShader = new BitmapShader(direction > 0 ? paperBackground.left : paperBackground.right,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
        }
    }

    /**
     * Gradient alpha is opaque from x 0 to the bitmap width and transparent beyond; DST_IN keeps
     * the image only there, cutting off the edge pixels that CLAMP would stretch outward.
     */
    private Shader masked(Bitmap bitmap) {
        var image = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        var mask = new LinearGradient(0f, 0f, bitmap.getWidth(), 0f, new int[]{0, -1, -1, 0},
                new float[]{0f, 0f, 1f, 1f}, Shader.TileMode.CLAMP);
        return new ComposeShader(image, mask, PorterDuff.Mode.DST_IN);
    }

    /**
     * Stretches one paper half to the leaf width and page height, with its inner edge on the
     * binding. For example width 1000 and binding 0.4 give binding 400 and leaf 600: the left half
     * spans -200 to 400 and the right half spans 400 to 1000.
     */
    private Shader paperShader(Bitmap bitmap, boolean left) {
        var source = left ? paperBackground.left : paperBackground.right;
        var shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        var binding = bitmap.getWidth() * bindingFraction;
        var leaf = Math.max(binding, bitmap.getWidth() - binding);
        var matrix = new Matrix();
        matrix.setScale(leaf / source.getWidth(), bitmap.getHeight() / (float) source.getHeight());
        matrix.postTranslate(left ? binding - leaf : binding, 0f);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    /**
     * Splits the gripped page by distance from the fold line. Everything before 0 lies flat,
     * everything past pi times the bend radius (half a turn around the curl) lies turned over, and
     * the curl between is cut into 16 strips, the later half of which face backward.
     */
    private void drawMaterialBands() {
        var fullBend = (float) Math.PI * grip.bendRadius();
        materialBand(Float.NEGATIVE_INFINITY, 0f, false);
        materialBand(fullBend, Float.POSITIVE_INFINITY, true);
        var split = grip.foldDistance(leafWidth(), pickY * getHeight());
        var segments = 16;
        for (var segment = 0; segment < segments; segment++) {
            var start = segment * fullBend / segments;
            var end = (segment + 1) * fullBend / segments;
            var back = segment >= segments / 2;
            // When the split distance falls strictly inside a strip, the strip is cut there so a
            // band edge lies exactly on it.
            if (split > start + 0.00001f && split < end - 0.00001f) {
                materialBand(start, split, back);
                materialBand(split, end, back);
            } else {
                materialBand(start, end, back);
            }
        }
    }

    /**
     * Clips a triangle to the part whose facing value is non-negative (front) or non-positive
     * (back), cutting edges where the value crosses zero, then fans the result into triangles. A
     * triangle goes to the flat group only when all three corners have a zero flat marker and the
     * layer is being divided.
     */
    private void triangle(float[] first, float[] second, float[] third, boolean back) {
        triangleInput[0] = first;
        triangleInput[1] = second;
        triangleInput[2] = third;
        var count = 0;
        for (var index = 0; index < 3; index++) {
            var current = triangleInput[index];
            var next = triangleInput[(index + 1) % 3];
            var visible = back ? current[5] <= 0f : current[5] >= 0f;
            var nextVisible = back ? next[5] <= 0f : next[5] >= 0f;
            if (visible) {
                System.arraycopy(current, 0, polygon[count++], 0, 7);
            }
            if (visible != nextVisible) {
                // Linear interpolation to the zero crossing of the facing value, applied to all
                // seven fields; for example values 2 and -1 give fraction 2/3.
                var fraction = current[5] / (current[5] - next[5]);
                for (var field = 0; field < 7; field++) {
                    polygon[count][field] = current[field] + (next[field] - current[field]) * fraction;
                }
                count++;
            }
        }
        for (var vertex = 1; vertex < count - 1; vertex++) {
            var front = !back && divideFront
                        && polygon[0][6] == 0f
                        && polygon[vertex][6] == 0f
                        && polygon[vertex + 1][6] == 0f;
            append(polygon[0], back, front);
            append(polygon[vertex], back, front);
            append(polygon[vertex + 1], back, front);
        }
    }

    /**
     * Distance from the fold for a point given by its source fractions.
     */
    private float distance(float[] point) {
        return grip.foldDistance(point[2] * leafWidth(), point[3] * getHeight());
    }

    /**
     * Clips the page's four corners, in perimeter order, to start <= distance <= end, then bends
     * each resulting corner as part of that strip. An infinite limit keeps every corner on that
     * side, so no interpolation against infinity is ever done.
     */
    private void materialBand(float start, float end, boolean back) {
        var count = 4;
        System.arraycopy(mesh[0], 0, materialClipA[0], 0, 7);
        System.arraycopy(mesh[COLS], 0, materialClipA[1], 0, 7);
        System.arraycopy(mesh[mesh.length - 1], 0, materialClipA[2], 0, 7);
        System.arraycopy(mesh[ROWS * (COLS + 1)], 0, materialClipA[3], 0, 7);
        count = clipMaterial(materialClipA, count, materialClipB, start, true);
        count = clipMaterial(materialClipB, count, materialClipA, end, false);
        var pageStart = spine();
        var side = spread && direction < 0 ? -1f : 1f;
        for (var index = 0; index < count; index++) {
            var point = materialClipA[index];
            grip.bendStripInto(point[2] * leafWidth(), point[3] * getHeight(), start, end, vertex);
            point[0] = pageStart + vertex[0] * side;
            point[1] = vertex[1];
            point[4] = vertex[3];
            point[5] = vertex[4];
            point[6] = vertex[2];
        }
        for (var vertex = 1; vertex < count - 1; vertex++) {
            // Only the band that lies flat before the fold is drawn under the stationary layer.
            var front = divideFront && start == Float.NEGATIVE_INFINITY;
            append(materialClipA[0], back, front);
            append(materialClipA[vertex], back, front);
            append(materialClipA[vertex + 1], back, front);
        }
    }

    /**
     * Keeps the part of a polygon on one side of a distance threshold, adding a cut point where an
     * edge crosses it; returns the new corner count.
     */
    private int clipMaterial(float[][] input, int inputCount, float[][] output, float threshold, boolean above) {
        var outputCount = 0;
        for (var index = 0; index < inputCount; index++) {
            var current = input[index];
            var next = input[(index + 1) % inputCount];
            var currentDistance = distance(current);
            var nextDistance = distance(next);
            var currentOk = above ? currentDistance >= threshold : currentDistance <= threshold;
            var nextOk = above ? nextDistance >= threshold : nextDistance <= threshold;
            if (currentOk) {
                System.arraycopy(current, 0, output[outputCount++], 0, 7);
            }
            if (currentOk != nextOk) {
                var fraction = (threshold - currentDistance) / (nextDistance - currentDistance);
                for (var field = 0; field < 7; field++) {
                    output[outputCount][field] = current[field] + (next[field] - current[field]) * fraction;
                }
                outputCount++;
            }
        }
        return outputCount;
    }

    /**
     * Writes one vertex into the front or back buffers: its screen position, a texture position in
     * pixels of the chosen image, and a gray color from the shade that drawVertices combines with
     * the shader.
     */
    private void append(float[] point, boolean back, boolean front) {
        // Flat front triangles fill the front buffer from its end so they can be drawn under the stationary layer.
        var offset = back ? backCount++ : front ? frontColors.length - 1 - flatCount++ : frontCount++;
        var buffer = back ? backVertices : frontVertices;
        var texture = back ? backTexture : frontTexture;
        var colors = back ? backColors : frontColors;
        var x = offset * 2;
        buffer[x] = point[0];
        buffer[x + 1] = point[1];
        var image = back ? spread ? underneath == null ? paper : underneath : paper
                         : spread || direction >= 0 ? page : underneath;
        var sourceX = point[2];
        if (spread && back && underneath == null && direction > 0) {
            // Blank back paper on a forward spread turn is mirrored so its inner edge stays at the
            // spine.
            sourceX = 1f - sourceX;
        }
        if (spread && (!back || underneath != null)) {
            var sign = direction > 0 ? 1f : -1f;
            // Maps leaf-relative x to a fraction of the whole spread, mirrored on the back. For
            // example width 1000, spine 400, leaf 600 and x 0.5 give 0.7 on the front and 0.1 on
            // the back.
            sourceX = (spine() + (back ? -sign : sign) * sourceX * leafWidth()) / getWidth();
        }
        // Extended textures carry padding columns on their left, so their coordinates are shifted
        // right by that padding.
        texture[x] = sourceX * image.getWidth() + (back ? extendedBack == null ? 0 : backPadding
                        : extendedFront == null ? 0 : frontPadding);
        texture[x + 1] = point[3] * image.getHeight();
        var shade = Math.round(point[4] * 255f);
        colors[offset] = Color.rgb(shade, shade, shade);
    }
}
