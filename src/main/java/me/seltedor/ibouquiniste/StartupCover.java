/*
 * Keeps an opaque full-screen cover over the activity content until the supplied readiness check
 * passes, then fades it out and removes it. attach adds the cover to the parent and, on API 31 and
 * later, takes over the system splash screen's exit so the platform splash stays until a cover
 * frame has been committed. A pre-draw listener runs on every frame and starts a 280 ms alpha fade
 * only once content is ready, the platform splash is released and the window has focus. The flags
 * removed, fading, committing, platformReleased and handedOff are shared between these callbacks
 * and keep each step from running twice or out of order.
 */
package me.seltedor.ibouquiniste;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

/** A branded cover that remains opaque until the first interactive frame. */
final class StartupCover extends FrameLayout {
    /**
     * Opaque background colour painted behind the icon; package-visible rather than private.
     */
    static final int PAPER = 0xFFF4ECD9;

    /**
     * Centered at 96dp by default; attach may move and resize it to sit exactly over the system
     * splash icon.
     */
    private final ImageView icon;
    /**
     * Polled on every pre-draw and again before and after the fade; a false result cancels a
     * running fade and keeps the cover opaque.
     */
    private final BooleanSupplier ready;
    /**
     * Held in a field so the very same listener instance can be removed in remove and
     * onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnPreDrawListener frame = this::beforeDraw;
    /**
     * Set only by the API 31+ splash exit listener, to the splash's remove; releaseSystemImage
     * runs it at most once.
     */
    private Runnable releasePlatform;
    private ViewPropertyAnimator fade;
    /**
     * True from scheduling a frame-commit wait until the posted reveal runs, so beforeDraw does
     * not schedule a second wait.
     */
    private boolean committing;
    private boolean fading;
    private boolean removed;
    /**
     * Set by handoff; a splash exit that arrives afterwards removes the platform splash at once
     * instead of coordinating with the cover.
     */
    private boolean handedOff;
    /**
     * The reveal is held back while this is false; attach sets it true below API 31 or when not
     * waiting for the system exit, otherwise the frame commit after the splash exit sets it.
     */
    private boolean platformReleased;
    /**
     * No-op default so startFade can run it unconditionally; whenRevealed replaces it rather than
     * adding to it.
     */
    private Runnable revealed = () -> {};

    private StartupCover(Activity activity, BooleanSupplier ready) {
        super(activity);
        this.ready = ready;
        setTag("startup-cover");
        setBackgroundColor(PAPER);
        // Clickable and focusable so touches and focus stop at the cover instead of reaching the
        // content underneath; the hardware layer lets the alpha fade animate a single composited
        // layer.
        setClickable(true);
        setFocusable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        icon = new ImageView(activity);
        icon.setImageResource(R.drawable.app_icon);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 96dp converted to pixels, for example density 2.75 gives 264 px per side.
        int side = Math.round(96f * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(side, side, Gravity.CENTER);
        addView(icon, params);
    }

    /**
     * True from construction until remove runs, including before the cover is attached.
     */
    boolean isShowing() {
        return !removed;
    }

    /**
     * The action runs once, after an uninterrupted fade has finished and the cover has been
     * removed; only the last action set is kept.
     */
    void whenRevealed(Runnable action) {
        revealed = action;
    }

    /**
     * Lets the cover reveal without waiting for a splash frame commit and removes any platform
     * splash it is already holding.
     */
    void handoff() {
        handedOff = true;
        platformReleased = true;
        releaseSystemImage();
    }

    /**
     * Does not wait for the system splash exit, so the cover may reveal as soon as content is
     * ready.
     */
    static StartupCover attach(Activity activity, ViewGroup parent, BooleanSupplier ready) {
        return attach(activity, parent, ready, false);
    }

    static StartupCover attach(Activity activity, ViewGroup parent, BooleanSupplier ready,
            boolean waitForSystemExit) {
        StartupCover cover = new StartupCover(activity, ready);
        // Below API 31 there is no splash exit listener, so no platform image can hold the reveal
        // back.
        cover.platformReleased = Build.VERSION.SDK_INT < 31 || !waitForSystemExit;
        parent.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= 31) {
            // The cover leaves the platform splash surface in place until a
            // frame of the cover itself has been committed.
            activity.getSplashScreen().setOnExitAnimationListener(splash -> {
                // With the cover already gone or handed off there is nothing to take over from the
                // splash, so it is dropped immediately.
                if (cover.removed || cover.handedOff) {
                    splash.remove();
                    return;
                }
                // Deferred: the splash stays until releaseSystemImage runs, after the next
                // committed frame below, on handoff, or on remove.
                cover.releasePlatform = splash::remove;
                View system = splash.getIconView();
                // A zero width means the icon view has no layout yet, so there is no position to
                // copy and the centered default stays.
                if (system != null && system.getWidth() > 0) {
                    // Place the cover's icon exactly over the system splash icon.
                    int[] source = new int[2];
                    int[] destination = new int[2];
                    system.getLocationOnScreen(source);
                    cover.getLocationOnScreen(destination);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            system.getWidth(), system.getHeight());
                    // FrameLayout defaults to top-start; the margins give the
                    // icon its on-screen origin.
                    params.leftMargin = source[0] - destination[0];
                    // For example, a system icon at screen y 900 over a cover that starts at y 60
                    // gives a top margin of 840.
                    params.topMargin = source[1] - destination[1];
                    cover.icon.setLayoutParams(params);
                    cover.icon.setImageResource(R.drawable.startup_icon);
                }
                // Fires for the frame that draws the repositioned icon; the post runs the release
                // on the cover's handler, and invalidate then makes beforeDraw re-check with
                // platformReleased now true.
                cover.getViewTreeObserver().registerFrameCommitCallback(
                        () -> cover.post(() -> {
                            cover.releaseSystemImage();
                            cover.platformReleased = true;
                            cover.invalidate();
                        }));
                // Forces a frame so the commit callback above has a frame to report.
                cover.invalidate();
            });
        }
        return cover;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Added on every attach; the listener always returns true, so it never cancels a draw.
        getViewTreeObserver().addOnPreDrawListener(frame);
    }

    /**
     * Decides on each frame whether the cover may begin revealing, and always lets the frame
     * itself draw.
     */
    private boolean beforeDraw() {
        if (removed) {
            return true;
        }
        // Content went back to not ready: abort a running fade and restore full opacity so nothing
        // half-ready shows through.
        if (!ready.getAsBoolean()) {
            if (fading) {
                fading = false;
                fade.cancel();
                setAlpha(1f);
            }
            return true;
        }
        // Waits for the platform splash release and does nothing while a reveal is already pending
        // or the fade is running.
        if (!platformReleased || committing || fading) {
            return true;
        }
        if (!hasWindowFocus()) {
            // Keep the cover mounted until the window has focus.
            return true;
        }
        // reveal repeats the checks because removal, readiness or focus may change between
        // scheduling and the committed frame.
        committing = true;
        Runnable reveal = () -> post(() -> {
            committing = false;
            if (!removed && platformReleased && ready.getAsBoolean()
                    && hasWindowFocus()) {
                startFade();
            }
        });
        // registerFrameCommitCallback is available from API 29.
        if (Build.VERSION.SDK_INT >= 29 && isHardwareAccelerated()) {
            // Reveal only after the cover pixels have reached the compositor.
            getViewTreeObserver().registerFrameCommitCallback(reveal);
        } else {
            // Without a commit callback, wait two animation frames instead.
            postOnAnimation(() -> postOnAnimation(reveal));
        }
        // Requests the very frame whose commit or animation ticks the reveal waits for.
        invalidate();
        return true;
    }

    /**
     * Fades alpha from its current value to 0 over 280 ms; fading stays true until completion, a
     * readiness loss in beforeDraw, remove, or detach.
     */
    private void startFade() {
        fading = true;
        fade = animate().alpha(0f).setDuration(280)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        fade.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Remove the cover only if the content is still ready.
                if (fading && ready.getAsBoolean()) {
                    // Cancelling also reaches onAnimationEnd, but every cancel path clears fading
                    // first, so only an uninterrupted fade removes the cover and runs revealed.
                    remove();
                    revealed.run();
                }
            }
        });
        fade.start();
    }

    /**
     * Repeatable teardown: stops the fade, releases the platform splash, unregisters the pre-draw
     * listener and detaches from the parent; revealed is not run here.
     */
    void remove() {
        if (removed) {
            return;
        }
        removed = true;
        // Cleared before cancel so the fade listener's end callback does not run revealed.
        fading = false;
        if (fade != null) {
            fade.cancel();
        }
        releaseSystemImage();
        // A dead observer cannot be changed, so the listener is removed only while it is still
        // alive.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(frame);
        }
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    private void releaseSystemImage() {
        // The field is cleared before running, so a later or re-entrant call cannot remove the
        // splash twice.
        Runnable release = releasePlatform;
        if (release != null) {
            releasePlatform = null;
            release.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stop listening for frames and stop any running fade.
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnPreDrawListener(frame);
        }
        // Clearing fading first keeps the cancelled fade's end callback from removing the cover;
        // onAttachedToWindow re-adds the listener, so a reattached cover begins a new reveal.
        if (fade != null) {
            fading = false;
            fade.cancel();
        }
        super.onDetachedFromWindow();
    }
}
