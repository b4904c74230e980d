/*
 * Stands in for the live reader while the page turns: it draws a snapshot, optionally painted over
 * by an Artwork, rotated by a multiple of 90 degrees, eases that angle back to zero, and grows and
 * cross-fades from an outgoing bitmap to the incoming one. present starts a full run; freeze shows
 * a still snapshot until presentLive brings the real page and fades it in. When motion and fade
 * are over and livePainted has been called, onDraw runs a two-stage handoff: revealLive and
 * prepareLive, then clear and complete with the final bitmap. Every restart or clear bumps epoch,
 * so callbacks from an older run do nothing.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.function.Consumer;

final class OrientationCover extends ImageView {
	/**
	 * inset arrives as a fresh copy, so the painter can't change the stored insets.
	 */
	interface Artwork { void paint(Canvas canvas, int width, int height, Rect inset); }
	private final Runnable revealLive;
	private final Consumer<Runnable> prepareLive;
	private final Consumer<Bitmap> complete;
	private Artwork artwork;
	private Runnable artworkReleased = () -> { };
	private Rect imageInsets = new Rect();
	private Bitmap rawImage, image, source;
	private float blend = 1f, initialAngle;
	/**
	 * volatile, so angle() sees the latest value written by the frame loop from any thread.
	 */
	private volatile float angle;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int edgeColor, pendingQuarters, epoch;
	private long duration, started, blendStarted, blendDuration;
	private boolean frozen, coldBlend, liveReady, motionDone, releasing, startAfterDraw;
	// 0 = idle, 1 = waiting to reveal the live view, 2 = live view preparing, 3 = waiting to hand off
	private int handoffStage;
	private boolean commitPending;
	private Runnable afterMotion;
	/**
	 * Recomputes the angle from time elapsed since started instead of stepping it, so dropped
	 * frames don't skew it: duration 350, 175 ms in, progress 0.5, eased 0.5, initialAngle -90
	 * gives -45. Blend follows eased unless frozen keeps it, or a cold blend runs on its own
	 * clock; the loop reposts until both motion and fade end.
	 */
	private final Runnable frame = new Runnable() { @Override public void run() {
		long now = SystemClock.uptimeMillis();
		float progress = Math.min(1f, (now - started) / (float) duration);
		// cosine ease-in-out
		float eased = (float) (0.5 - Math.cos(progress * Math.PI) * 0.5);
		angle = initialAngle * (1f - eased);
		invalidate();
		if (coldBlend) {
			float revealProgress = Math.min(1f, (now - blendStarted) / (float) blendDuration);
			blend = (float) (0.5 - Math.cos(revealProgress * Math.PI) * 0.5);
			if (revealProgress == 1f) coldBlend = false;
		} else if (!frozen) {
			blend = eased;
		}
		if (progress == 1f) motionDone = true;
		if (motionDone && !coldBlend) {
			Runnable target = afterMotion;
			afterMotion = null;
			if (target != null) target.run();
			releaseIfReady();
		} else postOnAnimation(this);
	}};
	OrientationCover(Context context, Runnable revealLive, Consumer<Runnable> prepareLive, Consumer<Bitmap> complete) {
		super(context);
		this.revealLive = revealLive;
		this.prepareLive = prepareLive;
		this.complete = complete;
		setScaleType(ScaleType.FIT_XY);
		setClickable(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		setVisibility(INVISIBLE);
	}
	void setArtwork(Artwork artwork, Runnable released) { this.artwork = artwork; this.artworkReleased = released; }
	/**
	 * Paints on a mutable copy so the caller's bitmap never gets the artwork; with no artwork or a
	 * null bitmap the input comes back as is.
	 */
	private Bitmap decorate(Bitmap bitmap, Rect inset) {
		if (bitmap == null || artwork == null) return bitmap;
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		artwork.paint(new Canvas(copy), bitmap.getWidth(), bitmap.getHeight(), new Rect(inset));
		copy.prepareToDraw();
		return copy;
	}
	void present(Bitmap incoming, Bitmap sourceBitmap, int quarters, Rect outgoingInsets, Rect incomingInsets) {
		// The same unrotated bitmap while visible is ignored, so it can't reset a handoff already
		// under way.
		if (getVisibility() == VISIBLE && rawImage == incoming && quarters == 0) return;
		removeCallbacks(frame);
		epoch++;
		afterMotion = null;
		// 1 maps to -90, 3 to 90, 2 to 180; any other value, 0 included, means no rotation.
		initialAngle = angle = quarters == 1 ? -90f : quarters == 3 ? 90f : quarters == 2 ? 180f : 0f;
		rawImage = incoming;
		image = decorate(incoming, incomingInsets);
		source = decorate(sourceBitmap, outgoingInsets);
		imageInsets = new Rect(incomingInsets);
		// With no rotation, blend starts at 1 and motionDone is already true, so release can
		// follow the first livePainted.
		blend = quarters == 0 ? 1f : 0f;
		edgeColor = PageRasterizer.edgeColor(incoming);
		frozen = false;
		coldBlend = false;
		liveReady = false;
		releasing = false;
		motionDone = quarters == 0;
		handoffStage = 0;
		commitPending = false;
		setImageBitmap(image);
		setVisibility(VISIBLE);
		invalidate();
		duration = quarters == 2 ? 500 : 350;
		// The clock is not started here but in onDraw, after a frame has been drawn.
		startAfterDraw = !motionDone;
	}
	float angle() { return angle; }
	/**
	 * Runs the target at once when idle; otherwise it replaces any earlier deferred target, and
	 * present, freeze and clear drop it.
	 */
	void afterMotion(Runnable target) {
		if (motionDone && !coldBlend) target.run();
		else afterMotion = target;
	}
	boolean hasDeferredTarget() { return afterMotion != null; }
	boolean isFrozen() { return frozen; }
	void freeze(Bitmap incoming, int quarters, Rect incomingInsets) {
		removeCallbacks(frame);
		epoch++;
		afterMotion = null;
		pendingQuarters = quarters;
		frozen = true;
		motionDone = liveReady = releasing = startAfterDraw = false;
		handoffStage = 0;
		commitPending = false;
		coldBlend = false;
		initialAngle = angle = quarters == 1 ? -90f : quarters == 3 ? 90f : quarters == 2 ? 180f : 0f;
		rawImage = incoming;
		// Source and image are the same bitmap and frozen holds blend at 0, so the snapshot turns
		// without fading.
		source = image = decorate(incoming, incomingInsets);
		imageInsets = new Rect(incomingInsets);
		blend = 0f;
		edgeColor = PageRasterizer.edgeColor(incoming);
		setImageBitmap(image);
		setVisibility(VISIBLE);
		invalidate();
		duration = quarters == 2 ? 500 : 350;
		startAfterDraw = true;
	}
	void presentLive(Bitmap incoming, Rect incomingInsets) {
		// Not frozen: rerun as a full present, with the current image as the outgoing bitmap and
		// the stored quarter count.
		if (!frozen) { present(incoming, rawImage, pendingQuarters, imageInsets, incomingInsets); return; }
		rawImage = incoming;
		image = decorate(incoming, incomingInsets);
		imageInsets = new Rect(incomingInsets);
		frozen = false;
		edgeColor = PageRasterizer.edgeColor(incoming);
		setImageBitmap(image);
		blendStarted = SystemClock.uptimeMillis();
		// fade in over whatever is left of the rotation, but never faster than 120 ms
		blendDuration = Math.max(120, started == 0 || startAfterDraw ? duration : duration - (blendStarted - started));
		coldBlend = true;
		blend = 0f;
		// If motion already ended, the frame loop has stopped; restarting it drives the fade while
		// progress stays at 1 and the angle at 0.
		if (motionDone) postOnAnimation(frame);
		invalidate();
	}
	boolean freezeCurrent(int quarters) {
		if (rawImage == null) return false;
		freeze(rawImage, quarters, imageInsets);
		return true;
	}
	void livePainted() {
		liveReady = true;
		releaseIfReady();
	}
	private void releaseIfReady() {
		if (!motionDone || coldBlend || !liveReady || releasing || getVisibility() != VISIBLE) return;
		releasing = true;
		handoffStage = 1;
		invalidate();
	}
	void clear() {
		epoch++;
		removeCallbacks(frame);
		afterMotion = null;
		angle = 0f;
		rawImage = image = source = null;
		frozen = false;
		coldBlend = false;
		startAfterDraw = false;
		handoffStage = 0;
		commitPending = false;
		revealLive.run();
		artworkReleased.run();
		setVisibility(INVISIBLE);
		setImageDrawable(null);
	}
	@Override protected void onDraw(Canvas canvas) {
		canvas.drawColor(edgeColor);
		int saved = canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.rotate(angle);
		float width = getWidth(), height = getHeight();
		if (source != null) {
			width = source.getWidth() + (getWidth() - source.getWidth()) * blend;
			height = source.getHeight() + (getHeight() - source.getHeight()) * blend;
		}
		RectF rect = new RectF(-width / 2f, -height / 2f, width / 2f, height / 2f);
		if (source != null && blend < 1f) { paint.setAlpha(255); canvas.drawBitmap(source, null, rect, paint); }
		if (image != null) { paint.setAlpha(source == null ? 255 : Math.round(blend * 255f)); canvas.drawBitmap(image, null, rect, paint); }
		paint.setAlpha(255);
		canvas.restoreToCount(saved);
		// Stage 1 waits for a committed frame, then reveals the live view and asks prepareLive;
		// its callback moves to stage 3, whose committed frame ends in clear and complete.
		// commitPending keeps one callback per stage.
		if (!commitPending && (handoffStage == 1 || handoffStage == 3)) {
			commitPending = true;
			int expected = epoch;
			int stage = handoffStage;
			// runs once this frame has actually been committed to the screen
			Runnable callback = () -> {
				if (expected != epoch) return;
				commitPending = false;
				if (stage == 1) {
					handoffStage = 2;
					revealLive.run();
					prepareLive.accept(() -> {
						if (expected != epoch || handoffStage != 2) return;
						handoffStage = 3;
						invalidate();
					});
					return;
				}
				postOnAnimation(() -> {
					if (expected != epoch) return;
					// Taken before clear sets rawImage to null.
					Bitmap painted = rawImage;
					clear();
					complete.accept(painted);
				});
			};
			// On API 29 and later with a hardware canvas, the commit callback fires only once a
			// frame is committed, so another invalidate forces that frame; otherwise two animation
			// frames stand in for the commit.
			if (Build.VERSION.SDK_INT >= 29 && canvas.isHardwareAccelerated()) {
				getViewTreeObserver().registerFrameCommitCallback(callback);
				postOnAnimation(this::invalidate);
			} else postOnAnimation(() -> postOnAnimation(callback));
		}
		// Skips software draws of an accelerated view, such as drawing into a bitmap, so only a
		// real screen frame starts the clock.
		if (startAfterDraw && (canvas.isHardwareAccelerated() || !isHardwareAccelerated())) {
			startAfterDraw = false;
			int expected = epoch;
			started = SystemClock.uptimeMillis();
			postOnAnimation(() -> { if (expected == epoch) frame.run(); });
		}
	}
}
