/*
 * Fades views between visible and hidden while keeping per-view animation state in a view tag.
 * fade is the core: it records the target visibility, bumps a revision counter, disables input and
 * hides descendants from accessibility as a fade-out starts (or restores both as a fade-in
 * starts), then animates alpha and applies the final visibility and callback only if no newer
 * request has replaced it. Detaching a view cancels its fade and snaps it to the target. The other
 * helpers start framework transitions or layout animations on attached groups and lists.
 */
package me.seltedor.ibouquiniste;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Small animation helpers that keep visibility and effective enabled state
 * tied together.  A view stops receiving input as soon as it begins to fade
 * out, not when the transition finishes.
 */
public final class UiMotion {
    /**
     * Duration in milliseconds for a full 0-to-1 fade; shorter alpha distances run proportionally
     * faster.
     */
    public static final long DURATION = 220L;

    private UiMotion() {
    }

    /**
     * Per-view record: revision identifies the newest fade, target is the requested visibility,
     * accessibility is captured once at creation and restored on each fade-in, and end is the
     * pending completion callback.
     */
    private static final class State {
        int revision;
        int target;
        int accessibility;
        ValueAnimator animator;
        Runnable end;

        State(View view) {
            target = view.getVisibility();
            accessibility = view.getImportantForAccessibility();
        }
    }

    /**
     * Creates the record on first use and registers one detach listener for the view's lifetime.
     */
    private static State state(View view) {
        State state = (State) view.getTag(R.id.ui_motion_state);
        if (state == null) {
            state = new State(view);
            view.setTag(R.id.ui_motion_state, state);
            State owned = state;
            view.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View ignored) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View attachedView) {
                            // Bumping revision makes the cancelled animator's end callback return
                            // early, so only this handler settles the view; the pending callback
                            // is dropped, not run.
                            owned.revision++;
                            if (owned.animator != null) {
                                owned.animator.cancel();
                            }
                            owned.animator = null;
                            owned.end = null;
                            // On detach, jump straight to the target state.
                            attachedView.setAlpha(
                                    owned.target == View.VISIBLE ? 1f : 0f);
                            attachedView.setVisibility(owned.target);
                        }
                    });
        }
        return state;
    }

    /** Destination visibility, as distinct from the current rendered alpha. */
    public static boolean targetVisible(View view) {
        State state = (State) view.getTag(R.id.ui_motion_state);
        // Views never faded have no record, so their current visibility is taken as the target.
        return state == null
                ? view.getVisibility() == View.VISIBLE
                : state.target == View.VISIBLE;
    }

    /** Whether a fade is currently running on the view. */
    public static boolean running(View view) {
        State state = (State) view.getTag(R.id.ui_motion_state);
        return state != null && state.animator != null;
    }

    /**
     * Fades the view to visible or to {@code hidden}; input availability
     * changes immediately.
     */
    public static void visibility(View view, boolean visible, int hidden) {
        fade(view, visible ? View.VISIBLE : hidden, null);
    }

    /** Like {@link #visibility(View, boolean, int)}, with a final callback. */
    public static void visibility(View view, boolean visible, int hidden,
            Runnable done) {
        fade(view, visible ? View.VISIBLE : hidden, done);
    }

    /**
     * Recursively saves each view's own enabled flag the first time it is disabled and restores it
     * on enable, so a child that was already disabled stays disabled after a fade-in; repeated
     * disables keep the first saved value.
     */
    private static void input(View view, boolean enabled) {
        if (!enabled) {
            if (view.getTag(R.id.ui_motion_enabled) == null) {
                view.setTag(R.id.ui_motion_enabled, view.isEnabled());
            }
            view.setEnabled(false);
        } else {
            Boolean previous = (Boolean) view.getTag(R.id.ui_motion_enabled);
            if (previous != null) {
                view.setEnabled(previous);
                view.setTag(R.id.ui_motion_enabled, null);
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                input(group.getChildAt(i), enabled);
            }
        }
    }

    private static void fade(View view, int target, Runnable done) {
        State state = state(view);
        // Same target already animating: the fade keeps its progress rather than restarting.
        if (state.target == target && state.animator != null) {
            if (done != null) {
                // A repeated request for a running fade still receives the
                // completion callback.
                state.end = done;
            }
            return;
        }
        final boolean visible = target == View.VISIBLE;
        final float goal = visible ? 1f : 0f;
        // Already settled at the target visibility with alpha 1 or 0: the callback runs
        // synchronously and nothing changes.
        if (state.target == target && state.animator == null
                && view.getVisibility() == target
                && view.getAlpha() == goal) {
            if (done != null) {
                done.run();
            }
            return;
        }
        // Each request takes a fresh ticket; an older animator's end listener sees a different
        // revision and returns, so a cancelled fade cannot apply its old target.
        final int ticket = ++state.revision;
        state.target = target;
        state.end = done;
        if (state.animator != null) {
            state.animator.cancel();
            state.animator = null;
        }
        if (visible) {
            input(view, true);
            view.setImportantForAccessibility(state.accessibility);
            // A hidden view starts from transparent so it fades in instead of appearing at its old
            // alpha.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
            }
        } else {
            // Disable input as soon as the fade-out begins.
            input(view, false);
            // A view that is already hidden stays transparent instead of flashing at its old
            // alpha.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
            }
            view.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        if (!view.isAttachedToWindow() || view.getWindowVisibility() != View.VISIBLE) {
            // Without a visible window there is nothing to animate; settle
            // at the target state immediately.
            view.setAlpha(goal);
            view.setVisibility(target);
            if (done != null) {
                done.run();
            }
            return;
        }
        // Kept visible during the animation even when heading for GONE or INVISIBLE; the final
        // visibility is applied in the end listener.
        view.setVisibility(View.VISIBLE);
        // Starting from the current alpha lets an interrupted fade reverse smoothly; reversing at
        // alpha 0.4 toward 1 lasts round(0.6 × 220) = 132 ms, and the max keeps at least 1 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(view.getAlpha(), goal);
        state.animator = animator;
        // Scale the duration by the remaining alpha distance.
        animator.setDuration(Math.max(1,
                Math.round(Math.abs(goal - view.getAlpha())
                        * (float) DURATION)));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(
                animation -> view.setAlpha((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancel also calls onAnimationEnd, so ends from superseded or detached fades are
                // ignored here.
                if (ticket != state.revision) {
                    return;
                }
                state.animator = null;
                view.setAlpha(goal);
                view.setVisibility(target);
                // Cleared before running, so a callback that starts another fade neither sees nor
                // reruns it.
                Runnable end = state.end;
                state.end = null;
                if (end != null) {
                    end.run();
                }
            }
        });
        animator.start();
    }

    /** Fade in newly inserted content. */
    public static void appear(View view) {
        // Starts transparent so the first frame after attach shows nothing before the fade begins.
        view.setAlpha(0f);
        if (view.isAttachedToWindow()) {
            fade(view, View.VISIBLE, null);
        } else {
            view.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View attached) {
                            // The listener removes itself, so later reattachments do not fade the
                            // view in again.
                            attached.removeOnAttachStateChangeListener(this);
                            fade(attached, View.VISIBLE, null);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View detached) {
                        }
                    });
        }
    }

    /** Fade content out before removing a disposable view from its parent. */
    public static void remove(View view) {
        // The parent removes the view only when the fade completes, or at once when there is no
        // visible window; if the view detaches mid-fade the callback is dropped and the view stays
        // as GONE.
        fade(view, View.GONE, () -> {
            android.view.ViewParent parent = view.getParent();
            if (parent instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) parent).removeView(view);
            }
        });
    }

    /** Request a cross-fade for the next layout of {@code group}. */
    public static void change(android.view.ViewGroup group) {
        // A transition needs an attached, laid-out group to capture start values; otherwise the
        // change applies without animation.
        if (!group.isAttachedToWindow() || !group.isLaidOut()) {
            return;
        }
        android.transition.TransitionManager.beginDelayedTransition(group,
                new android.transition.Fade()
                        .setDuration(DURATION)
                        .setInterpolator(new AccelerateDecelerateInterpolator()));
    }

    /** Request movement of existing children on the next layout. */
    public static void bounds(android.view.ViewGroup group) {
        if (!group.isAttachedToWindow() || !group.isLaidOut()) {
            return;
        }
        android.transition.TransitionManager.beginDelayedTransition(group,
                new android.transition.ChangeBounds()
                        .setDuration(DURATION)
                        .setInterpolator(new AccelerateDecelerateInterpolator()));
    }

    /** Apply only a brief fade to newly inserted list and grid rows. */
    public static void listChanged(android.widget.AbsListView view) {
        if (!view.isAttachedToWindow()) {
            return;
        }
        android.view.animation.AlphaAnimation rows =
                new android.view.animation.AlphaAnimation(0f, 1f);
        rows.setDuration(DURATION);
        rows.setInterpolator(new AccelerateDecelerateInterpolator());
        // A delay factor of 0 fades every row at once; the controller runs on the next layout
        // pass.
        view.setLayoutAnimation(new android.view.animation
                .LayoutAnimationController(rows, 0f));
        view.scheduleLayoutAnimation();
    }
}
