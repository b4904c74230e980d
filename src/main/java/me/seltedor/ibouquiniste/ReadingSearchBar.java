/*
 * In-book search bar: a query field beside a box holding previous and next chevrons above a match
 * counter. Every text change goes to the changed callback. The search action or an Enter release
 * runs confirmed, and the arrows run their own actions. result sets the counter and enables the
 * arrows only when matches exist and no search is pending. color re-themes every part from the
 * paper colour. The bar starts hidden, ignores touches until interactive(true) is called, and
 * contains reports whether a window point falls on a visible control; autofill is kept away from
 * the whole bar.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

final class ReadingSearchBar extends LinearLayout {
    final EditText query;
    final ImageButton previous;
    final ImageButton next;
    final TextView count;
    private final LinearLayout navigation;
    /**
     * Starts false, so until interactive(true) is called no touch reaches the bar or its children.
     */
    private boolean interactive;

    void interactive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false for a down event declines the gesture, so it can go to views beneath the
        // bar.
        return interactive && super.dispatchTouchEvent(event);
    }

    ReadingSearchBar(Context context, Consumer<String> changed, Runnable previousAction,
                     Runnable nextAction, Runnable confirmed) {
        super(context);
        setTag("reading-search-bar");
        // Excludes the bar and all its descendants from autofill; SearchField does the same for
        // itself.
        setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Forced left-to-right so that previous stays on the left and next on the right in every
        // locale.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        query = new SearchField(context);
        query.setTag("reading-search-query");
        query.setHint(R.string.search);
        query.setContentDescription(context.getString(R.string.search));
        query.setSingleLine(true);
        query.setTextSize(16);
        query.setPadding(dp(12), 0, dp(8), 0);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_FILTER);
        // The layout weights split the width 3 to 1 between the field and the navigation box.
        addView(query, new LayoutParams(0, dp(44), 3));
        navigation = new LinearLayout(context);
        navigation.setOrientation(VERTICAL);
        // 52dp holds the 32dp arrow row and the 20dp counter stacked vertically.
        LayoutParams controlLayout = new LayoutParams(0, dp(52), 1);
        controlLayout.leftMargin = dp(4);
        addView(navigation, controlLayout);
        LinearLayout arrows = new LinearLayout(context);
        // forward becomes the chevron's down flag, so previous points up and next points down.
        previous = arrow(context, "reading-search-previous", R.string.search_previous,
                false, previousAction);
        next = arrow(context, "reading-search-next", R.string.search_next, true, nextAction);
        arrows.addView(previous, new LayoutParams(0, dp(32), 1));
        arrows.addView(next, new LayoutParams(0, dp(32), 1));
        // -1 is MATCH_PARENT.
        navigation.addView(arrows, new LayoutParams(-1, dp(32)));
        count = new TextView(context);
        count.setTag("reading-search-count");
        count.setTextSize(12);
        count.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        count.setGravity(Gravity.CENTER);
        count.setIncludeFontPadding(false);
        count.setSingleLine(true);
        // Long counts shrink from 12sp to 8sp in 1sp steps instead of being cut off.
        count.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        // A polite live region makes accessibility services announce counter changes.
        count.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        navigation.addView(count, new LayoutParams(-1, dp(20)));
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count,
                                                    int after) {}

            @Override public void onTextChanged(CharSequence sequence, int start, int before,
                                                int count) {
                // Runs on every edit, including clearing the field, which passes an empty string.
                changed.accept(sequence.toString());
            }

            @Override public void afterTextChanged(Editable value) {}
        });
        query.setOnEditorActionListener((view, actionId, event) -> {
            // && binds tighter than ||, so either the search action alone or a released Enter key
            // confirms; an Enter press without release returns false.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                confirmed.run();
                return true;
            }
            return false;
        });
        // Initial state: light-paper colours, the counter reading "0 / 0" with both arrows
        // disabled, and the bar hidden.
        color(Color.WHITE);
        result(-1, 0, false);
        setVisibility(GONE);
    }

    private ImageButton arrow(Context context, String tag, int label, boolean forward,
                              Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setContentDescription(context.getString(label));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(new Chevron(forward));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void color(int paper) {
        // Two colour sets are chosen by whether ReadingPanels.dark reports the paper as dark.
        boolean dark = ReadingPanels.dark(paper);
        int ink = dark ? 0xFFF3ECE1 : 0xFF403629;
        int fill = dark ? 0xFF302D29 : 0xFFFAF6ED;
        int stroke = dark ? 0xFF766B5B : 0xFFB9AA92;
        // shape builds a new drawable on each call, so the field and the navigation box never
        // share one.
        query.setBackground(shape(fill, stroke));
        query.setTextColor(ink);
        query.setHintTextColor(dark ? 0xFFBDB5AA : 0xFF81786B);
        navigation.setBackground(shape(fill, stroke));
        count.setTextColor(ink);
        // The tint reaches Chevron through its setColorFilter and replaces its built-in ink
        // colour.
        previous.setColorFilter(ink);
        next.setColorFilter(ink);
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    void result(int current, int total, boolean pending) {
        // current is zero-based with -1 for none: current 2 of total 5 shows "3 / 5", current -1
        // with total 0 shows "0 / 0", and pending shows an ellipsis.
        count.setText(pending ? "…" : String.format(Locale.ROOT, "%d / %d",
                current < 0 ? 0 : current + 1, total));
        count.setContentDescription(getContext().getString(
                pending ? R.string.search_working : R.string.search_position,
                Math.max(0, current + 1), total));
        boolean active = !pending && total > 0;
        previous.setEnabled(active);
        next.setEnabled(active);
        // Disabled arrows are dimmed to 30% opacity.
        previous.setAlpha(previous.isEnabled() ? 1f : 0.3f);
        next.setAlpha(next.isEnabled() ? 1f : 0.3f);
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    boolean contains(float x, float y) {
        // Both rectangles are in the root view's coordinates, so x and y must be too; the counter
        // lies inside navigation and is covered by it.
        Rect border = new Rect();
        for (View control : new View[] {query, navigation}) {
            // Hidden controls, or controls whose visible area is empty, never count as a hit.
            if (control.isShown() && control.getGlobalVisibleRect(border)
                    && border.contains((int) x, (int) y)) return true;
        }
        return false;
    }

    private static final class SearchField extends EditText {
        SearchField(Context context) {
            super(context);
            setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        /**
         * Reporting no type and no value and ignoring fill requests means autofill never reads or
         * writes the query.
         */
        @Override public int getAutofillType() {
            return AUTOFILL_TYPE_NONE;
        }

        @Override public AutofillValue getAutofillValue() {
            return null;
        }

        @Override public void autofill(AutofillValue value) {}
    }

    private static final class Chevron extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean down;

        Chevron(boolean down) {
            this.down = down;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFF403629);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            // Each arm is 17% of the shorter side; a 24px square gives 4.08, and the stroke is
            // max(2, 1.22), which is 2.
            float arm = Math.min(bounds.width(), bounds.height()) * 0.17f;
            paint.setStrokeWidth(Math.max(2, arm * 0.3f));
            // +1 puts the middle vertex below the two ends, so the chevron points down; -1 points
            // it up.
            float point = down ? 1 : -1;
            Path path = new Path();
            // With centre (12,12), arm 4 and down set, the path runs (8,10), (12,14), (16,10).
            path.moveTo(centerX - arm, centerY - point * arm / 2f);
            path.lineTo(centerX, centerY + point * arm / 2f);
            path.lineTo(centerX + arm, centerY - point * arm / 2f);
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            // Translucent because only anti-aliased strokes are drawn on an otherwise empty area.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
