/*
 * Shows a prepared page bitmap stretched over the whole view and measures the time from presenting
 * it to the frame being committed. present swaps the bitmap, bumps the revision and stamps the
 * request time. onDraw paints it, and on hardware-accelerated Q+ canvases registers a frame-commit
 * callback that adds to the package-visible counters. clear hides the view and invalidates any
 * pending sample.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

final class CachedPageView extends View {
	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();
	private Bitmap image;
	private long revision;
	private long requestedAt;
	long submitNanos;
	long maximumSubmitNanos;
	long committedFrames;
	long presentations;

	CachedPageView(Context context) {
		super(context);
		setTag("reader-cached-page");
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		setVisibility(INVISIBLE);
	}

	Bitmap image() {
		return image;
	}

	@Override
	public boolean isOpaque() {
		// Opaque only while a page bitmap is shown.
		return image != null;
	}

	void present(Bitmap image) {
		// A recycled bitmap is rejected up front because it cannot be drawn. Presenting the bitmap
		// already shown returns early and leaves the counters untouched.
		if (image == null || image.isRecycled()) throw new IllegalArgumentException("No ready page");
		if (this.image == image) return;
		this.image = image;
		revision++;
		requestedAt = System.nanoTime();
		presentations++;
		setVisibility(VISIBLE);
		invalidate();
	}

	void clear() {
		revision++;
		image = null;
		setVisibility(INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (image == null) return;
		bounds.set(0, 0, getWidth(), getHeight());
		canvas.drawBitmap(image, null, bounds, paint);
		// requestedAt is zeroed after registering, so only the first draw after a present is
		// timed.
		if (requestedAt != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				&& canvas.isHardwareAccelerated()) {
			long current = revision;
			long started = requestedAt;
			requestedAt = 0;
			getViewTreeObserver().registerFrameCommitCallback(() -> {
				// The captured revision makes the sample be discarded if present or clear ran
				// before the frame committed.
				if (current != revision) return;
				long elapsed = System.nanoTime() - started;
				committedFrames++;
				submitNanos += elapsed;
				maximumSubmitNanos = Math.max(maximumSubmitNanos, elapsed);
			});
		}
	}
}
