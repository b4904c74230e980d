/*
 * Draws search-hit rectangles as rounded highlights over the page. Their alpha pulses on a
 * PERIOD-millisecond cosine, and the tint is blended into the content beneath. Each onDraw
 * schedules the next frame only while animationVisible() holds, so the loop stops on its own. The
 * visibility, alpha and activity hooks invalidate the view to start the loop again.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

final class SearchHighlightView extends View {
    static final long PERIOD = 1_800;
    private final List<RectF> rectangles = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean active = true;
    private long started;
    private int yellow;
    private final Rect visibleBounds = new Rect();

    SearchHighlightView(Context context) {
        super(context);
        setTag("reading-search-highlight");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
        night(false);
    }

    void night(boolean night) {
        // Night uses lighten, and day uses multiply (darken below API 29), so the tint mixes with
        // the page instead of covering it.
        yellow = night ? 0xFFBEA023 : 0xFFFFD93A;
        if (Build.VERSION.SDK_INT >= 29) {
            paint.setBlendMode(night ? BlendMode.LIGHTEN : BlendMode.MULTIPLY);
        } else {
            paint.setXfermode(new PorterDuffXfermode(
                night ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.DARKEN));
        }
        invalidate();
    }

    void show(List<RectF> result) {
        boolean same = rectangles.equals(result);
        rectangles.clear();
        for (var item : result) rectangles.add(new RectF(item));
        // The pulse restarts only when the rectangles actually change, so repeating the same
        // result does not make the highlight jump.
        if (!same) started = SystemClock.uptimeMillis();
        invalidate();
    }

    void clear() {
        rectangles.clear();
        invalidate();
    }

    void setActive(boolean active) {
        this.active = active;
        // Deactivating needs no redraw: the next onDraw simply stops scheduling frames.
        if (active) invalidate();
    }

    static int pulseAlpha(long elapsed) {
        // floorMod keeps negative elapsed times in range. An elapsed time of 0 gives alpha 92, 450
        // gives 46, 900 gives 0, and 1800 gives 92 again.
        double phase = Math.floorMod(elapsed, PERIOD) * (Math.PI * 2) / PERIOD;
        return (int) Math.round(92 * (Math.cos(phase) + 1) / 2);
    }

    @Override protected void onDraw(Canvas canvas) {
        paint.setColor(yellow);
        paint.setAlpha(pulseAlpha(SystemClock.uptimeMillis() - started));
        for (var item : rectangles) {
            // The corner radius is 16% of the rectangle height, capped at 4dp.
            float radius = Math.min(item.height() * 0.16F, 4 * getResources().getDisplayMetrics().density);
            canvas.drawRoundRect(item, radius, radius, paint);
        }
        if (animationVisible()) postInvalidateOnAnimation();
    }

    private boolean animationVisible() {
        if (!active || rectangles.isEmpty() || !isShown() || getWindowVisibility() != VISIBLE) {
            return false;
        }
        View view = this;
        while (view != null) {
            if (view.getAlpha() <= 0) return false;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        // The loop continues only if no ancestor is fully transparent and some part of the view is
        // on screen.
        return getGlobalVisibleRect(visibleBounds);
    }

    @Override public void setAlpha(float alpha) {
        float previous = getAlpha();
        super.setAlpha(alpha);
        // The frame loop stops while the view is transparent, so becoming visible again has to
        // restart it.
        if (previous <= 0 && alpha > 0) invalidate();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && active) invalidate();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility == VISIBLE && active) invalidate();
    }
}
