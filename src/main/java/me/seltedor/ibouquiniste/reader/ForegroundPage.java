/*
 * Overlay that keeps a snapshot bitmap on screen while the live page is prepared behind it, then
 * removes itself. hold starts at stage 0, and release moves to stage 1. After a frame showing the
 * bitmap is committed, stage 2 asks prepareLive to build the live page and passes a continuation.
 * That continuation sets stage 3 and redraws, and after the next committed frame the overlay
 * clears and runs complete. Every hold or clear bumps epoch, so callbacks from an earlier cycle do
 * nothing.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import java.util.function.Consumer;

final class ForegroundPage extends View {
	private final Consumer<Runnable> prepareLive;
	private final Runnable complete;
	private final Paint paint = new Paint();
	private Bitmap image;
	private int epoch;
	private int stage;
	private boolean commitPending;

	ForegroundPage(Context context, Consumer<Runnable> prepareLive, Runnable complete) {
		super(context);
		this.prepareLive = prepareLive;
		this.complete = complete;
		setTag("reader-foreground-page");
		// Being clickable lets the overlay consume touches while visible instead of passing them
		// to views beneath.
		setClickable(true);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		setVisibility(INVISIBLE);
	}

	void hold(Bitmap image) {
		epoch++;
		stage = 0;
		commitPending = false;
		this.image = image;
		setVisibility(VISIBLE);
		invalidate();
	}

	void release() {
		// Only a visible overlay in stage 0 can be released, so repeated calls don't restart the
		// sequence.
		if (getVisibility() != VISIBLE || stage != 0) return;
		stage = 1;
		invalidate();
	}

	void retain() {
		// Restarts the cycle at stage 0 with the same bitmap; the new epoch cancels any in-flight
		// callbacks.
		if (image != null && getVisibility() == VISIBLE) hold(image);
	}

	void clear() {
		epoch++;
		stage = 0;
		commitPending = false;
		image = null;
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null) return;
		canvas.drawBitmap(image, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		// Stage 1 waits for a committed frame before preparing the live page; stage 3 then clears.
		if (commitPending || stage != 1 && stage != 3) return;
		int epoch = this.epoch;
		int stage = this.stage;
		commitPending = true;
		Runnable committed = () -> {
			if (epoch != this.epoch) return;
			commitPending = false;
			if (stage == 1) {
				this.stage = 2;
				prepareLive.accept(() -> {
					if (epoch != this.epoch) return;
					this.stage = 3;
					invalidate();
				});
			} else postOnAnimation(() -> {
				if (epoch == this.epoch) {
					clear();
					complete.run();
				}
			});
		};
		// On Q+ with hardware drawing, this waits for the real frame commit, and an extra
		// invalidate makes sure another frame follows. Otherwise two animation frames stand in for
		// the commit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && canvas.isHardwareAccelerated()) {
			getViewTreeObserver().registerFrameCommitCallback(committed);
			postOnAnimation(this::invalidate);
		} else postOnAnimation(() -> postOnAnimation(committed));
	}
}
