/*
 * Builds a horizontal stepped slider with a minimum label on the left, a maximum label on the
 * right, a SeekBar between them, and an image marker that floats above the thumb and shows the
 * current value. The SeekBar never holds real values; its progress is a step index from 0 to
 * (maximum - minimum) / step, and every reported or displayed value is min + progress * step. User
 * changes go to the `changed` callback, whose boolean says whether the value is final. onMeasure
 * places every child by margins measured up from the bottom edge, and positionMarker keeps the
 * marker's position, text and accessibility state in step with the bar.
 */
package me.seltedor.ibouquiniste.settingsui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.BiConsumer;

final class ClassicSlider extends FrameLayout {
    final SeekBar bar;
    /**
     * Set by the owner after construction; it may stay null, and every call site checks for that.
     * It receives the real value plus true for a committed change or false for an intermediate
     * drag position.
     */
    BiConsumer<Integer, Boolean> changed;
    private final TextView minimum, maximum, number;
    private final FrameLayout marker;
    private final int min, max, step;
    private final float scale;

    ClassicSlider(Context context, SettingsArtwork artwork, float scale, int minimum, int maximum,
                  int step, int value, boolean percent) {
        super(context);
        this.scale = scale;
        min = minimum;
        max = maximum;
        this.step = step;

        this.minimum = label(minimum + (percent ? "%" : ""));
        this.minimum.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        this.maximum = label(maximum + (percent ? "%" : ""));
        this.maximum.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(this.minimum);
        addView(this.maximum);

        bar = new SeekBar(context);
        bar.setPadding(px(13), 0, px(13), 0);
        bar.setSplitTrack(false);
        // Progress counts steps, not values: with minimum 50, maximum 200 and step 25 the bar max
        // is 6.
        bar.setMax((maximum - minimum) / step);
        GradientDrawable thumbBackground = new GradientDrawable();
        thumbBackground.setColor(Color.WHITE);
        thumbBackground.setCornerRadius(px(14));
        thumbBackground.setSize(px(28), px(26));
        thumbBackground.setStroke(px(1), 0xffeeeeee);
        bar.setThumb(thumbBackground);
        // Half of the 28-unit thumb width, so the thumb centre can reach both ends of the track.
        bar.setThumbOffset(px(14));
        GradientDrawable shortTrack = new GradientDrawable();
        shortTrack.setColor(0xffdfdfdf);
        shortTrack.setCornerRadius(px(3));
        GradientDrawable shortProgress = new GradientDrawable();
        shortProgress.setColor(0xff007aff);
        shortProgress.setCornerRadius(px(3));
        // The ids on the two layers let SeekBar find the track and the clipped fill; the
        // ClipDrawable shows only the left part that matches the progress fraction.
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{
                shortTrack, new ClipDrawable(shortProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        for (int index = 0; index < 2; index++) {
            progressDrawable.setLayerHeight(index, px(5));
            progressDrawable.setLayerGravity(index, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        bar.setProgressDrawable(progressDrawable);
        bar.setProgressTintList(ColorStateList.valueOf(0xff007aff));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffdfdfdf));
        bar.setThumbTintList(null);
        // Snaps the initial value to the nearest step and clamps it: with the example above, value
        // 130 gives 80 / 25 = 3.2, which rounds to 3 and displays as 125, while a value below
        // minimum becomes 0.
        bar.setProgress(Math.max(0, Math.min(
                bar.getMax(), Math.round((float) (value - minimum) / step))));
        addView(bar);

        marker = new FrameLayout(context);
        marker.setBackground(artwork.named("BookPageMarker.png"));
        number = label("");
        number.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams markerText = new FrameLayout.LayoutParams(px(34), px(20));
        markerText.leftMargin = px(4);
        markerText.topMargin = px(6);
        marker.addView(number, markerText);
        addView(marker);
        setClipChildren(false);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int initialProgress;
            boolean moved, dragging;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                positionMarker();
                // `moved` records whether the drag ever left its starting step, so a touch that
                // never changes the value commits nothing on release.
                if (fromUser && dragging && progress != initialProgress) {
                    moved = true;
                }
                if (fromUser && changed != null) {
                    // While dragging, the flag is false (preview only); user changes outside a
                    // drag, such as key presses, are reported as final at once.
                    changed.accept(min + progress * step, !dragging);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true; moved = false; initialProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                // Sends the single final value after a drag, but only if the bar ended on a
                // different step than where the drag began; a drag that returns to its start sends
                // nothing more.
                if (changed != null && moved && seekBar.getProgress() != initialProgress) {
                    changed.accept(min + seekBar.getProgress() * step, true);
                }
            }
        });
        // Sets the marker text and state description before the first layout; at this point the
        // width is still 0, so the horizontal offset is not correct yet.
        positionMarker();
    }

    /**
     * Converts design units to pixels with the caller's scale, rounded to the nearest whole pixel.
     */
    private int px(double value) { return Math.round((float) value * scale); }

    private TextView label(String value) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextColor(Color.BLACK);
        result.setIncludeFontPadding(false);
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17));
        return result;
    }

    @Override protected void onMeasure(int width, int height) {
        int total = MeasureSpec.getSize(width), viewHeight = MeasureSpec.getSize(height);
        // The layout params must be in place before super.onMeasure, because FrameLayout measures
        // and places children from them.
        put(minimum, 0, viewHeight - px(25), px(50), px(25));
        put(maximum, total - px(50), viewHeight - px(25), px(50), px(25));
        put(bar, px(50), viewHeight - px(35), total - px(100), px(40));
        put(marker, 0, viewHeight - px(64), px(42), px(44));
        super.onMeasure(width, height);
        // Deferred because getWidth() does not yet report the new width during measurement; once
        // layout has run, the marker can be positioned correctly.
        post(this::positionMarker);
    }

    /**
     * Reuses a child's existing params when it has them and overwrites size and margins, so
     * repeated measure passes do not pile up new objects.
     */
    private void put(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params == null) { params = new FrameLayout.LayoutParams(width, height);
            view.setLayoutParams(params); }
        params.width = width;
        params.height = height;
        params.leftMargin = left;
        params.topMargin = top;
    }

    private void positionMarker() {
        String value = Integer.toString(min + bar.getProgress() * step);
        // Text is set only when it actually differs, so calls on every progress change and measure
        // pass do not redo text updates.
        if (!value.contentEquals(number.getText())) { number.setText(value); }
        float fraction = bar.getMax() == 0 ? 0 : (float) bar.getProgress() / bar.getMax();
        // The marker travels over the width minus 126 units: at scale 1 with width 326, travel is
        // 200, so progress 3 of 6 puts it at 42 + 100 = 142. A view narrower than 126 units keeps
        // the marker fixed at 42.
        marker.setTranslationX(px(42) + Math.max(0, getWidth() - px(126)) * fraction);
        // The state description lets accessibility services read the real value instead of the
        // step index; the API exists only from level 30 on.
        if (Build.VERSION.SDK_INT >= 30
                && !TextUtils.equals(bar.getStateDescription(), value)) {
            bar.setStateDescription(value);
        }
    }
}
