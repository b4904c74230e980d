/*
 * Overlay that paints a fading rounded highlight over each rectangle passed to show. Every
 * rectangle is copied into a Mark stamped with its creation time and fades out linearly over two
 * seconds. onDraw drops expired marks, draws the rest with a vertical gradient whose alpha follows
 * the remaining life, and asks for another frame only while active, shown and marks remain, so the
 * animation stops itself. night changes the blend mode so the highlight darkens a light page and
 * lightens a dark one.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Transient highlighter for the phrase currently being spoken. */
final class SpeechHighlightView extends View {
    /**
     * Lifetime of a mark; it is fully transparent at this age and removed from then on.
     */
    private static final long DURATION_MILLIS = 2_000;

    private record Mark(RectF rect, long born) {}

    private final List<Mark> marks = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean active = true;

    SpeechHighlightView(Context context) {
        super(context);
        // Hidden from accessibility services and not clickable.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        night(false);
    }

    /** Drops every transient mark. */
    void clear() {
        marks.clear();
        invalidate();
    }

    /** Enables or disables the redraw loop that fades the marks. */
    void setActive(boolean active) {
        this.active = active;
        if (active && !marks.isEmpty()) invalidate();
    }

    void night(boolean nightMode) {
        // API 29 and later use BlendMode; older versions fall back to PorterDuff, with DARKEN in
        // place of MULTIPLY.
        if (Build.VERSION.SDK_INT >= 29) {
            paint.setBlendMode(nightMode ? BlendMode.LIGHTEN : BlendMode.MULTIPLY);
            return;
        }
        paint.setXfermode(new PorterDuffXfermode(nightMode ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.DARKEN));
    }

    /** Drops expired marks, adds marks for the given rectangles and invalidates once. */
    void show(List<RectF> rects) {
        long now = SystemClock.uptimeMillis();
        marks.removeIf(mark -> now - mark.born >= DURATION_MILLIS);
        // Rectangles are copied so a caller reusing its RectF objects cannot move existing marks.
        for (RectF rect : rects) marks.add(new Mark(new RectF(rect), now));
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        marks.removeIf(mark -> now - mark.born >= DURATION_MILLIS);
        for (Mark mark : marks) {
            RectF rect = mark.rect;
            // Remaining life runs from 1 down to 0; a mark 500 ms old gives 0.75, a top alpha of
            // round(25.5 × 0.75) = 19 and a bottom alpha of round(204 × 0.75) = 153.
            float remaining = 1f - (now - mark.born) / (float) DURATION_MILLIS;
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    Color.argb(Math.round(25.5f * remaining), 0xff, 0xff, 0xff),
                    Color.argb(Math.round(0xcc * remaining), 0x88, 0xdb, 0x5b),
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, rect.height() / 3f, rect.height() / 3f, paint);
        }
        // Redraws on every animation frame only while there is something to fade, keeping an idle
        // or hidden view from looping.
        if (active && isShown() && getWindowVisibility() == VISIBLE && !marks.isEmpty())
            postInvalidateOnAnimation();
    }
}
