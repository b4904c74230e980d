/*
 * Shows the floating speech button over the reading screen. A transparent ImageButton on top takes
 * clicks and runs the supplied activate callback, and the ImageView beneath it shows the idle or
 * active artwork. updateVisibility combines the available, suppressed, shown and playing flags and
 * fades the control through UiMotion. present swaps the artwork and size. While playing, in the
 * foreground and attached to a window, a repeating animator pulses the artwork's scale. When idle
 * the button sits just left of the anchor view; when playing it is centred and enlarged, and
 * layout is redone whenever the anchor moves.
 */
package me.seltedor.ibouquiniste;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

final class ReadingSpeechControl extends FrameLayout {
    final ImageButton button;
    final ImageView image;
    /**
     * View the idle button is positioned against; its layout changes trigger layoutControls
     * directly.
     */
    private final View anchor;
    private final BitmapDrawable idleArtwork;
    private final BitmapDrawable activeArtwork;
    private boolean available;
    private boolean shown;
    private boolean playing;
    /**
     * Presentation actually applied to artwork and sizes; it can lag behind playing while a
     * fade-out runs, so a hiding control keeps its current look until the fade ends.
     */
    private boolean presentationPlaying;
    /**
     * Starts true so a pulse can begin before setForeground is ever called.
     */
    private boolean foreground = true;
    private boolean suppressed;
    private int generation;
    private ValueAnimator pulse;

    ReadingSpeechControl(Context context, View anchor, Runnable activate) {
        super(context);
        this.anchor = anchor;
        setTag("reading-speech-control");
        setClipChildren(false);
        setClipToPadding(false);
        idleArtwork = artwork(ReadingArtwork.bitmap("speech-rendered"));
        activeArtwork = artwork(ReadingArtwork.bitmap("speech-active-rendered"));
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(idleArtwork);
        // Kept out of accessibility so only the button, with its content description, is
        // announced.
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(image);
        button = new ImageButton(context);
        button.setTag("reading-speech");
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(context.getString(R.string.speech));
        button.setOnClickListener(view -> activate.run());
        addView(button);
        // The idle position depends on the anchor's left and top, which can change without this
        // view being laid out again.
        anchor.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> layoutControls());
        // Starts hidden; only updateVisibility reveals it.
        setVisibility(GONE);
    }

    private BitmapDrawable artwork(Bitmap source) {
        var drawable = new BitmapDrawable(getResources(), source);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    void setAvailable(boolean value) {
        available = value;
        // Losing availability also ends the playing state, so the selected state, description and
        // pulse do not linger.
        if (!value) setPlaying(false);
        updateVisibility(false);
    }

    void show(boolean value, boolean animate) {
        shown = value;
        updateVisibility(animate);
    }

    void setPlaying(boolean value) {
        playing = value;
        button.setSelected(value);
        button.setContentDescription(getContext().getString(value ? R.string.stop_speech : R.string.speech));
        // Pulses only when the control can be seen animating; otherwise the animator is cancelled,
        // and the scale returns to 1 once present switches to the idle artwork.
        if (value && available && foreground && isAttachedToWindow()) startPulse();
        else if (pulse != null) { pulse.cancel(); pulse = null; }
        requestLayout();
        // Animates when playing starts or the control is already meant to be shown; a stop while
        // not shown applies without a fade.
        updateVisibility(value || shown);
    }

    void setSuppressed(boolean value) {
        suppressed = value;
        updateVisibility(true);
    }

    void setForeground(boolean value) {
        foreground = value;
        // Leaving the foreground stops the pulse and resets the scale; returning resumes it only
        // if still playing.
        if (value && playing && available && isAttachedToWindow()) startPulse();
        else stopPulse();
    }

    private void updateVisibility(boolean animate) {
        // For example, playing with shown false still makes the control visible, but suppressed or
        // unavailable always hides it.
        boolean value = available && !suppressed && (shown || playing);
        // The artwork changes at once when showing, or when no fade can be seen; a visible control
        // that is hiding keeps its artwork until the fade-end callback below.
        if (value || !isAttachedToWindow() || getVisibility() != VISIBLE) present(playing);
        // The hidden state is INVISIBLE while speech is available and GONE otherwise.
        UiMotion.visibility(this, value, available ? INVISIBLE : GONE, () -> {
            // The end callback applies the presentation only if UiMotion does not report the
            // control as heading visible again.
            if (!UiMotion.targetVisible(this)) {
                present(playing);
                if (!playing) stopPulse();
            }
        });
        // Disabling while hidden stops a fading control from taking clicks.
        button.setEnabled(value);
    }

    private void present(boolean value) {
        if (presentationPlaying == value) return;
        UiMotion.bounds(this);
        presentationPlaying = value;
        image.setImageDrawable(value ? activeArtwork : idleArtwork);
        // Resets the scale so an animator cancelled mid-cycle cannot leave the idle artwork
        // enlarged.
        if (!value) { image.setScaleX(1f); image.setScaleY(1f); }
        requestLayout();
    }

    private void startPulse() {
        // Guards against stacking several animators on the same image.
        if (pulse != null) return;
        // Scales from 1 to 4/3 and back, 500 ms each way; the 90 dp playing image peaks at 120 dp.
        pulse = ValueAnimator.ofFloat(1f, 4f / 3f);
        pulse.setDuration(500);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.addUpdateListener(animator -> { float value = (float) animator.getAnimatedValue(); image.setScaleX(value); image.setScaleY(value); });
        pulse.start();
    }

    private void stopPulse() {
        if (pulse != null) { pulse.cancel(); pulse = null; }
        image.setScaleX(1f); image.setScaleY(1f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (available && playing && foreground) startPulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels any fade still running so it does not outlive the window.
        animate().cancel();
        stopPulse();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Takes the full size offered, since the control overlays its parent; only the children
        // get fixed sizes.
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        // Idle uses a 48 dp button with a 40 dp image; playing uses a 60 dp button with a 90 dp
        // image that is larger than the button.
        int buttonSize = dp(presentationPlaying ? 60 : 48);
        int imageSize = dp(presentationPlaying ? 90 : 40);
        button.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
        image.measure(MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) { layoutControls(); }

    private void layoutControls() {
        int buttonSize = button.getMeasuredWidth();
        int imageSize = image.getMeasuredWidth();
        // Idle: the button's right edge meets the anchor's left edge, with their tops aligned.
        // Playing: the button is centred in this view.
        int buttonLeft = presentationPlaying ? (getWidth() - buttonSize) / 2 : anchor.getLeft() - buttonSize;
        int buttonTop = presentationPlaying ? (getHeight() - buttonSize) / 2 : anchor.getTop();
        button.layout(buttonLeft, buttonTop, buttonLeft + buttonSize, buttonTop + buttonSize);
        // Idle gives (48 − 40) / 2 = 4 dp on each side; playing gives (60 − 90) / 2 = −15 dp, so
        // the image extends past the button on every side.
        int inset = (buttonSize - imageSize) / 2;
        image.layout(buttonLeft + inset, buttonTop + inset, buttonLeft + inset + imageSize, buttonTop + inset + imageSize);
    }

    /**
     * Rounds to whole pixels; at density 2.75, 48 dp becomes 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
