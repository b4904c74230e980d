/*
 * Bottom reading control: a page-count label centred above a seek bar, drawn over a paper-coloured
 * fill with a 5dp shadow band along the top edge. Measuring fixes the heights in dp, and layout
 * pins the bar to the bottom and centres the label over the bar's width. DragSeekBar records
 * whether a finger is down so that cancelDrag can end a drag in progress with a synthetic cancel
 * event. Touches that begin on the label are consumed for the whole gesture and never reach the
 * bar.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class ReadingProgressPanel extends LinearLayout {
    final TextView status;
    final DragSeekBar progress;
    int paperColor = Color.WHITE;
    private final Paint paper = new Paint();
    private final Paint shadow = new Paint();
    /**
     * True from a down event inside the label until that gesture's up or cancel.
     */
    private boolean countGesture;

    static final class DragSeekBar extends SeekBar {
        /**
         * touching spans down to up or cancel; cancelled tells whether the latest gesture ended
         * with a cancel.
         */
        boolean touching;
        boolean cancelled;

        DragSeekBar(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                cancelled = false;
                touching = true;
                // Stops ancestors from intercepting the drag once it has started here.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Set before super so that callbacks the SeekBar fires while handling this cancel
            // already see it.
            if (action == MotionEvent.ACTION_CANCEL) cancelled = true;
            boolean handled = super.onTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Cleared only after super, so touching is still true during the superclass's
                // end-of-gesture handling.
                touching = false;
            }
            return handled;
        }

        void cancelGesture() {
            // Without a finger down there is nothing to end, so no stray cancel reaches the
            // SeekBar.
            if (!touching) return;
            long time = SystemClock.uptimeMillis();
            // Zero coordinates are fine, because a cancel carries no meaningful position.
            MotionEvent cancel = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    ReadingProgressPanel(Context context) {
        super(context);
        setTag("reading-bottom-controls");
        setWillNotDraw(false);
        // The shadow fades from transparent at the top edge to translucent black at 5dp, and CLAMP
        // keeps the end colour past that.
        shadow.setShader(new LinearGradient(0, 0, 0, dp(5), 0, 0x26000000, Shader.TileMode.CLAMP));
        status = new TextView(context);
        status.setTag("reading-page-total");
        status.setTextSize(13);
        status.setSingleLine();
        status.setIncludeFontPadding(false);
        status.setGravity(Gravity.CENTER);
        status.setFontFeatureSettings("'tnum'");
        status.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        addView(status);
        progress = new DragSeekBar(context);
        progress.setTag("reading-progress");
        // A range of 0 to 10,000 gives the thumb 10,001 positions.
        progress.setMax(10_000);
        progress.setContentDescription(context.getString(R.string.progress));
        progress.setPadding(dp(12), 0, dp(12), 0);
        addView(progress);
    }

    @Override
    public void setBackgroundColor(int color) {
        paperColor = color;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), dp(5), shadow);
        paper.setColor(paperColor);
        canvas.drawRect(0, dp(5), getWidth(), getHeight(), paper);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Width of the bar: the panel width less padding and 12dp at each side, at least 1; for
        // example 360px wide at density 1 with no padding gives 336.
        int step = Math.max(1, width - getPaddingLeft() - getPaddingRight() - dp(24));
        status.measure(MeasureSpec.makeMeasureSpec(step, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The label gets at least 20dp of height.
        int popup = Math.max(dp(20), status.getMeasuredHeight());
        // Measured again with exact specs so that layout uses precisely these sizes.
        status.measure(exact(status.getMeasuredWidth()), exact(popup));
        int thumb = Math.max(dp(24), progress.getThumb() == null ? 0
                : progress.getThumb().getIntrinsicHeight());
        // Top padding pushes the thumb to the bottom of the 48dp bar; a 24dp thumb gets 24dp of
        // padding, and a missing thumb counts as 24dp.
        progress.setPadding(dp(12), Math.max(0, dp(48) - thumb), dp(12), 0);
        progress.measure(exact(step), exact(dp(48)));
        // Shadow band plus label plus 24dp, at least 56dp; a 20dp label gives 49, so 56 is used.
        int content = Math.max(dp(56), dp(5) + popup + dp(24));
        setMeasuredDimension(width, getPaddingTop() + content + getPaddingBottom());
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int rail = getPaddingLeft() + dp(12);
        // The bar occupies the bottom 48dp, and the label starts just below the 5dp shadow band.
        int track = getHeight() - getPaddingBottom() - dp(48);
        progress.layout(rail, track, rail + progress.getMeasuredWidth(), track + dp(48));
        int center = rail + progress.getMeasuredWidth() / 2;
        int statusTop = getPaddingTop() + dp(5);
        status.layout(center - status.getMeasuredWidth() / 2, statusTop,
                center - status.getMeasuredWidth() / 2 + status.getMeasuredWidth(),
                statusTop + status.getMeasuredHeight());
    }

    // Touches that start on the page counter are swallowed until the gesture ends.
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The hit test is in panel coordinates, with left and top inclusive and right and
            // bottom exclusive.
            countGesture = event.getX() >= status.getLeft() && event.getX() < status.getRight()
                    && event.getY() >= status.getTop() && event.getY() < status.getBottom();
        }
        if (countGesture) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                countGesture = false;
            }
            // Returning true consumes the event without dispatching it, so the SeekBar never sees
            // gestures that started on the label.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    void cancelDrag() { progress.cancelGesture(); }

    /**
     * Converts dp to pixels with the screen density, rounding to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int exact(int value) { return MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY); }
}
