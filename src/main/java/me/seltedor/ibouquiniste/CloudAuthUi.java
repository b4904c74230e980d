/*
 * Static helpers that build the cloud sign-in screens in code: shared ink and paper colours, dp
 * conversion, bordered backgrounds, labelled inputs, status lines, buttons and a centred scrolling
 * page. Most builders append the new view to the given LinearLayout and return it, so callers
 * create fields in display order. style restyles an AlertDialog, and fitRegistration keeps
 * listening to layout and inset changes so a dialog's height follows the space left by the soft
 * keyboard and system bars.
 */
package me.seltedor.ibouquiniste;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class CloudAuthUi {
    /**
     * ARGB constants: opaque dark ink for text and an opaque paper tone for cards.
     */
    static final int INK = 0xff302218;
    static final int PAPER = 0xfff4ecd9;

    private CloudAuthUi() {}

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 1dp at density 1.5 gives 1.5 +
     * 0.5 = 2.
     */
    static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded 6dp corners with a 1dp grey stroke around the given fill.
     */
    static GradientDrawable border(Context context, int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(context, 6));
        drawable.setStroke(dp(context, 1), 0xff796b5f); return drawable;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout;
    }

    /**
     * text is a string resource id, sizes are in sp, and the 8dp top and 6dp bottom padding spaces
     * stacked labels.
     */
    static TextView text(LinearLayout layout, int text, int sizeSp, boolean strong) {
        TextView view = new TextView(layout.getContext()); view.setText(text); view.setTextSize(sizeSp);
        view.setTextColor(INK); if (strong) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(layout.getContext(), 8), 0, dp(layout.getContext(), 6)); layout.addView(view); return view;
    }

    /** Adds the sign-in heading, introduction and illustration banner. */
    static void loginBanner(LinearLayout root) {
        Context context = root.getContext(); LinearLayout banner = column(context);
        GradientDrawable back = new GradientDrawable(); back.setColor(0xfff0f4ea); back.setCornerRadius(dp(context, 10));
        back.setStroke(dp(context, 1), 0xffd4dfcc); banner.setBackground(back);
        banner.setPadding(dp(context, 14), dp(context, 11), dp(context, 14), dp(context, 6));
        root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is reset because the banner provides its own spacing.
        TextView heading = text(banner, R.string.cloud_login_heading, 23, false); heading.setPadding(0, 0, 0, 0);
        heading.setTypeface(Typeface.SERIF); heading.setTextColor(0xff294d40);
        // Accessibility headings exist from API 28, so older devices skip the marking.
        if (android.os.Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        TextView prompt = text(banner, R.string.auth_intro, 15, false); prompt.setTextColor(0xff405647);
        prompt.setPadding(0, dp(context, 4), 0, dp(context, 4));
        ImageView art = new ImageView(context); art.setImageResource(R.drawable.cloud_reading_devices);
        art.setContentDescription(context.getString(R.string.cloud_login_devices));
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        banner.addView(art, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 80)));
    }

    /**
     * A generated id lets the caption's labelFor point at the input for screen readers; the tag is
     * stored for callers to use.
     */
    static EditText field(LinearLayout layout, int label, String tag, int inputType) {
        Context context = layout.getContext(); TextView caption = text(layout, label, 16, true);
        EditText input = new EditText(context); input.setId(View.generateViewId()); input.setTag(tag);
        caption.setLabelFor(input.getId());
        input.setTextSize(18); input.setTextColor(INK); input.setSingleLine(); input.setInputType(inputType);
        input.setMinHeight(dp(context, 50)); input.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        input.setBackground(border(context, 0xffffffff));
        layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    static void secret(EditText input, String autofillHint) {
        // Stops the framework from saving the typed value in the view's instance state; the
        // autofill hint still lets autofill services fill it.
        input.setSaveEnabled(false);
        input.setAutofillHints(autofillHint);
    }


    /**
     * Starts hidden with the generic working text. The polite live region makes accessibility
     * services announce later text changes.
     */
    static TextView status(LinearLayout layout, String tag) {
        TextView status = text(layout, R.string.working, 16, true); status.setTag(tag);
        status.setVisibility(View.GONE); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); return status;
    }

    /**
     * Showing a message also makes a hidden status line visible.
     */
    static void status(TextView target, String message) {
        target.setText(message); target.setVisibility(View.VISIBLE);
    }

    /**
     * The action runs on every click; the button is appended with a 10dp gap above.
     */
    static Button button(LinearLayout layout, int label, Runnable action) {
        Context context = layout.getContext(); Button button = new Button(context); button.setText(label);
        button.setAllCaps(false); button.setTextColor(INK); button.setTextSize(16); button.setMinHeight(dp(context, 50));
        button.setBackground(border(context, 0xffffffff)); button.setElevation(dp(context, 2));
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 10); layout.addView(button, params); return button;
    }

    /** Wraps the panel in a centred, width-limited paper card inside a scroll view. */
    static ScrollView page(Context context, LinearLayout panel) {
        panel.setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 20));
        panel.setBackground(border(context, PAPER)); panel.setElevation(dp(context, 4));
        FrameLayout centered = new FrameLayout(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Relies on the FrameLayout params that addView attaches below; the panel is
                // measured only after it has been added.
                FrameLayout.LayoutParams limited = (FrameLayout.LayoutParams) panel.getLayoutParams();
                limited.width = Math.min(dp(context, 520), Math.max(0, MeasureSpec.getSize(widthSpec) - dp(context, 32)));
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(context, 20); params.bottomMargin = dp(context, 24); centered.addView(panel, params);
        // fillViewport lets a short card fill the screen's height while a tall one still scrolls.
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true); scroll.addView(centered);
        return scroll;
    }

    /** Applies the app's border, text and button styling to an alert dialog. */
    static void style(AlertDialog dialog) {
        // The window can be null, so background, elevation and the resize input mode are applied
        // only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(border(dialog.getContext(), 0xffffffff));
            dialog.getWindow().getDecorView().setElevation(dp(dialog.getContext(), 6));
            // Resize mode shrinks the window when the keyboard opens instead of letting the
            // keyboard cover the fields.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) { message.setTextSize(18); message.setTextColor(INK); }
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // Buttons the dialog does not have are skipped.
        for (int id : buttons) { Button button = dialog.getButton(id); if (button != null) {
            button.setAllCaps(false); button.setTextColor(INK); button.setTextSize(16); button.setMinHeight(dp(dialog.getContext(), 48));
        }}
    }

    /** Keep the registration card inside the IME-constrained working area. */
    static void fitRegistration(AlertDialog dialog) {
        // Assumes the dialog has a window; unlike style, there is no null check here.
        View decor = dialog.getWindow().getDecorView();
        Runnable update = () -> {
            Rect area = new Rect(); decor.getWindowVisibleDisplayFrame(area);
            int height = area.height();
            // On API 30+ the height is the lower of the visible frame's bottom and the screen
            // bottom minus the bottom bar, measured down from the screen top plus the top bar.
            if (Build.VERSION.SDK_INT >= 30 && decor.getRootWindowInsets() != null) {
                WindowMetrics metrics = dialog.getContext().getSystemService(WindowManager.class).getMaximumWindowMetrics();
                Rect screen = metrics.getBounds();
                Insets bars = decor.getRootWindowInsets().getInsets(WindowInsets.Type.systemBars());
                height = Math.min(area.bottom, screen.bottom - bars.bottom) - screen.top - bars.top;
            }
            if (height > 0) {
                // Target is the height minus 24dp, kept within 180dp to 760dp: at density 1, 500
                // gives 476, 150 gives 180 and 1000 gives 760.
                int target = Math.min(dp(dialog.getContext(), 760), Math.max(dp(dialog.getContext(), 180), height - dp(dialog.getContext(), 24)));
                // Resizes only when the height differs, so the layout pass this triggers does not
                // keep resizing the window.
                if (dialog.getWindow().getAttributes().height != target)
                    dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width, target);
            }
        };
        // Runs after every layout of the decor, which covers the keyboard opening or closing.
        decor.getViewTreeObserver().addOnGlobalLayoutListener(update::run);
        // Returns the default inset handling so the decor still applies insets, and posts the
        // update so it runs after they take effect.
        decor.setOnApplyWindowInsetsListener((view, insets) -> { view.post(update); return view.onApplyWindowInsets(insets); });
        // Initial sizing runs once the decor is attached.
        decor.post(update);
    }

}
