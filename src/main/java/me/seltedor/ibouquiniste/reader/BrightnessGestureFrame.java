/*
 * Wraps reader content and turns a vertical drag that starts in the middle band of the screen into
 * a 0–100 level, reported through a callback. It also swallows touches that begin in the system
 * gesture insets, so children never see them. Insets captured in onApplyWindowInsets feed
 * dispatchTouchEvent. onInterceptTouchEvent decides on each DOWN and MOVE whether to take over the
 * touch stream, and once it does, onTouchEvent converts finger travel into level changes. The
 * enabled supplier is checked on every event, so turning it off mid-gesture drops the drag.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

public final class BrightnessGestureFrame extends FrameLayout {
	private final BooleanSupplier enabled;
	private final IntSupplier current;
	private final IntConsumer changed;
	private float startX;
	private float startY;
	private float lastY;
	private float level;
	private int lastSent;
	private int leftInset;
	private int rightInset;
	private int bottomInset;
	private boolean systemNavigation;
	private boolean candidate;
	private boolean active;

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// System gesture insets are only read from Q onward; on older releases all three insets
		// stay 0, so no touch is treated as system navigation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Insets gesture = insets.getSystemGestureInsets();
			leftInset = gesture.left;
			rightInset = gesture.right;
			// The sides use the full gesture insets, but the bottom uses only the mandatory
			// gesture inset.
			bottomInset = insets.getMandatorySystemGestureInsets().bottom;
		}
		return super.onApplyWindowInsets(insets);
	}

	/**
	 * Exposes the left gesture inset width as last applied, or 0 before any insets or below Q.
	 */
	public int backEdgeWidth() {
		return leftInset;
	}

	public BrightnessGestureFrame(Context context, BooleanSupplier enabled, IntSupplier current,
								  IntConsumer changed) {
		super(context);
		this.enabled = enabled;
		this.current = current;
		this.changed = changed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches starting in the system gesture areas are swallowed until the gesture ends.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			systemNavigation = event.getX() < leftInset || event.getX() >= getWidth() - rightInset
					|| event.getY() >= getHeight() - bottomInset;
		// Once a DOWN lands in an inset, every event up to and including UP or CANCEL is consumed
		// here without reaching children, and the flag resets at the end.
		if (systemNavigation) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				systemNavigation = false;
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!enabled.getAsBoolean()) {
			active = false;
			candidate = false;
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startX = event.getX();
			startY = lastY = event.getY();
			// The float level keeps fractional progress while lastSent holds the last whole value
			// reported; a supplied 120 is clamped to 100, and -5 to 0.
			level = lastSent = Math.max(0, Math.min(100, current.getAsInt()));
			active = false;
			// A drag qualifies only if it starts strictly between 40% and 60% of the width and
			// above the bottom 10%; for a 1000 px wide view, x must lie between 400 and 600.
			candidate = enabled.getAsBoolean() && startX > getWidth() * 0.4f
					&& startX < getWidth() * 0.6f && startY < getHeight() * 0.9f;
		}
		// Any second finger cancels the brightness gesture for the rest of the stream.
		if (event.getPointerCount() > 1) {
			active = false;
			candidate = false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && candidate) {
			float dx = Math.abs(event.getX() - startX);
			float dy = Math.abs(event.getY() - startY);
			// Twice the touch slop is required. A mostly horizontal move past it drops the
			// candidate for this gesture, and a move past it where dy exceeds 1.5×dx takes over
			// the stream.
			float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
			if (dx > slop && dx > dy) candidate = false;
			if (dy > slop && dy > dx * 1.5f) {
				active = true;
				return true;
			}
		}
		// Keeps returning true once active, so the remaining events go to onTouchEvent.
		return active;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!enabled.getAsBoolean()) {
			active = false;
			candidate = false;
			// While disabled, events reaching this view are consumed rather than passed to
			// FrameLayout handling.
			return true;
		}
		if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			active = false;
			candidate = false;
			return true;
		}
		if (!active) return super.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				|| event.getActionMasked() == MotionEvent.ACTION_UP) {
			// A full view height of travel changes the level by 150. On a 2000 px view, moving up
			// 200 px adds 15. Dividing by at least 1 avoids division by zero before layout.
			level = Math.max(0, Math.min(100, level
					+ (lastY - event.getY()) * 150f / Math.max(1, getHeight())));
			lastY = event.getY();
			int rounded = Math.round(level);
			// The callback fires only when the rounded value changes, so sub-unit moves send
			// nothing.
			if (rounded != lastSent) {
				lastSent = rounded;
				changed.accept(rounded);
			}
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			active = false;
			candidate = false;
		}
		return true;
	}
}
