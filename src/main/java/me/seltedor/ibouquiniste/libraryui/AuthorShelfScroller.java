/*
 * A horizontal scroll view that, 140 ms after the last scroll or finger lift, moves its offset to
 * the nearest multiple of step within the scrollable range. Every scroll change and touch end
 * reposts the one align callback, so only the last in a burst runs, and a touch down cancels it
 * until the finger lifts.
 */
package me.seltedor.ibouquiniste.libraryui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/** Snaps the horizontal scroll offset to a multiple of the column step after scrolling. */
final class AuthorShelfScroller extends HorizontalScrollView {
    private final double step;
    private final Runnable align = this::align;
    private boolean touching;

    AuthorShelfScroller(Context context, double step) {
        super(context);
        this.step = step;
    }

    /** Snaps to the nearest step while no touch is in progress. */
    private void align() {
        if (touching || getChildCount() == 0) return;
        // With step 96.5 and scrollX 200, 200 / 96.5 is about 2.07, which rounds to 2 and gives
        // 193; that is then clamped between 0 and child width minus view width.
        var exact = Math.round(Math.round(getScrollX() / step) * step);
        var maximum = Math.max(0, getChildAt(0).getWidth() - getWidth());
        var target = Math.max(0, Math.min((int) exact, maximum));
        // scrollTo triggers onScrollChanged, which posts align again; that second run finds the
        // offset already on a step and stops.
        if (target != getScrollX()) scrollTo(target, 0);
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        removeCallbacks(align);
        postDelayed(align, 140);
    }

    private void touch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(align);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            postDelayed(align, 140);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        touch(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touch(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(align);
        super.onDetachedFromWindow();
    }
}
