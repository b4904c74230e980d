/*
 * Shows the reader's settings as a full-screen, transparent dialog with a centred panel whose size
 * follows the window, in a basic form laid out from JSON artwork or a detailed scrolling list of
 * rows. Every change edits a private copy of the options and passes a fresh copy to the change
 * listener, with brightness sometimes sent to its own listener. A root size change runs
 * layoutPanel, which recomputes the scale, rebuilds every view, and restores the scroll position
 * and any open font or paper popup. Popups sit above the panel on the root, and showing and
 * dismissing fade the root's alpha.
 */
package me.seltedor.ibouquiniste.settingsui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import me.seltedor.ibouquiniste.R;
import me.seltedor.ibouquiniste.ReadingBrightness;
import me.seltedor.ibouquiniste.UiMotion;
import me.seltedor.ibouquiniste.core.BookDocument.Kind;
import me.seltedor.ibouquiniste.core.ReaderFonts;
import me.seltedor.ibouquiniste.core.ReaderFonts.Family;
import me.seltedor.ibouquiniste.core.ReaderOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reader settings dialog built from the settings artwork and layout JSON. */
public final class ClassicSettings extends Dialog {
    private static final int BLUE = Color.rgb(0, 122, 255);
    private final Activity activity;
    private final ReaderOptions options;
    private final Consumer<ReaderOptions> changed;
    private final boolean detailed;
    private final Kind kind;
    private final SettingsArtwork art;
    private final FrameLayout root, panel;
    /**
     * Basic-layout buttons keyed by their JSON id, so refreshBasic and papers can find them;
     * cleared on every rebuild.
     */
    private final Map<String, View> buttons = new HashMap<>();
    /**
     * Typeface cache keyed by font id, filled by face() and never cleared, so a failed load stays
     * cached as the default face.
     */
    private final Map<String, Typeface> faces = new HashMap<>();
    /**
     * Fixed when the dialog is built: tablet means a smallest width of at least 600dp, and russian
     * means the first locale's language is "ru".
     */
    private final boolean tablet, russian;
    private Typeface titleFace;
    /**
     * Pixels per layout unit, density included; every px() call and every ClassicSlider or
     * ClassicSwitch depends on it, so views must be built only after layoutPanel sets it.
     */
    private float scale;
    /**
     * lastW and lastH are the root size in pixels that was last laid out; the panel fields are
     * pixels, while rowWidth is in layout units.
     */
    private int lastW, lastH, panelW, panelH, panelX, panelY, rowWidth;
    /**
     * popupKind names the open popup ("fonts" or "paper") so a relayout can reopen it.
     */
    private View popup; private String popupKind; private TextView fontLabel; private ClassicSlider brightnessSlider; private Consumer<ReaderOptions> brightnessChanged;
    private ScrollView details; private LinearLayout rows; private Runnable speechVoiceRequested; private TextView speechVoice;
    /**
     * Set while the fade-out runs, so repeated dismiss calls do nothing and the show fade-in does
     * not start.
     */
    private boolean dismissing;

    public ClassicSettings(Activity activity, ReaderOptions options, Kind kind, boolean detailed, Consumer<ReaderOptions> changed) {
        // The options are copied, so edits here leave the caller's object untouched until a copy
        // is published.
        super(activity); this.activity = activity; this.options = options.copy(); this.changed = changed; this.detailed = detailed; this.kind = kind;
        tablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        russian = activity.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru");
        art = new SettingsArtwork(activity); titleFace = Typeface.createFromAsset(activity.getAssets(), ReaderFonts.find("firasans").regularAsset());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new FrameLayout(activity);
        root.setTag("classic-settings");
        // A tap on the root outside the panel dismisses the dialog, even while a popup is open.
        root.setOnClickListener(v -> dismiss());
        // While a popup is open the panel takes every touch for itself, so its children are
        // blocked and the panel's own click closes the popup instead.
        panel = new FrameLayout(activity) { @Override public boolean onInterceptTouchEvent(MotionEvent e){ return popup != null || super.onInterceptTouchEvent(e); } };
        panel.setTag(detailed ? "detailed-settings-panel" : "basic-settings-panel");
        panel.setClipChildren(true);
        panel.setOnClickListener(v -> closePopup());
        root.addView(panel);
        setContentView(root);
        Window w = getWindow();
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // No dimming and a transparent window background, so only the panel artwork is seen over
        // the reader.
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        w.setGravity(Gravity.CENTER);
        // Brightness is applied here, again when the dialog shows, and again whenever the window
        // regains focus, so the reader's brightness stays on this window.
        w.setWindowAnimations(0); applyBrightness();
        // Draw edge-to-edge; the system bars are hidden once the dialog is shown.
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        // Rebuilds only when the root's size changes; relayouts that keep the same size are
        // ignored, since each rebuild discards and recreates every view.
        root.addOnLayoutChangeListener((v, a, t, r, b, oa, ot, orr, ob) -> {
            int width = r - a, height = b - t;
            if (width == lastW && height == lastH) return;
            lastW = width; lastH = height; layoutPanel();
        });
        // Hides the status and navigation bars on API 30 and later; a swipe shows them for a short
        // time.
        setOnShowListener(d -> {
            if (Build.VERSION.SDK_INT >= 30) {
                w.getInsetsController().hide(WindowInsets.Type.systemBars());
                w.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            applyBrightness();
        });
    }

    /**
     * Converts an old absolute paragraph spacing to a multiple of the line, but only if it is not
     * already in lines mode and its value equals oldLineHeight when both are compared as floats.
     */
    public void migrateParagraphSpacing(double oldLineHeight, double paragraphMultiple) {
        if (options.paragraphSpacingLines || Float.compare((float) options.paragraphSpacing, (float) oldLineHeight) != 0) return;
        options.paragraphSpacing = paragraphMultiple; options.paragraphSpacingLines = true;
        View slider = root.findViewWithTag("slider-paragraphSpacing");
        // Moves a paragraph spacing slider that is already built so that it matches the new value.
        if (slider instanceof ClassicSlider c) c.bar.setProgress((int) Math.round(paragraphMultiple * 100));
    }

    @Override public void show(){
        if (isShowing()) return;
        dismissing = false;
        root.setAlpha(0f);
        // Keeps the root invisible and cancels each draw until the panel has its computed size and
        // is centred in the root, then fades it in over 220 ms, so the panel never shows at its
        // old size or place.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // A panelW of zero or less means layoutPanel has not yet run with a usable size.
                if (panel.getWidth() != panelW || panel.getHeight() != panelH || panelW <= 0
                        || panel.getLeft() != (root.getWidth() - panelW) / 2
                        || panel.getTop() != (root.getHeight() - panelH) / 2) return false;
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                // If dismiss began before the first usable frame, the fade-in is skipped.
                if (!dismissing) root.animate().alpha(1f).setDuration(220).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                return true;
            }
        });
        super.show();
    }
    @Override public void dismiss(){
        if (!isShowing() || dismissing) return;
        dismissing = true;
        root.animate().cancel();
        // Fade out, then remove the dialog once the animation ends.
        root.animate().alpha(0f).setDuration(220)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(this::dismissImmediately).start();
    }
    /**
     * Removes the dialog at once and resets the flag, so a later show can fade in again; it is
     * also the end action of the fade-out.
     */
    public void dismissImmediately(){ root.animate().cancel(); dismissing = false; super.dismiss(); }
    /**
     * Back first closes an open popup, and only a second press leaves the dialog.
     */
    @Override public void onBackPressed(){ if (popup != null) closePopup(); else super.onBackPressed(); }
    @Override public void onWindowFocusChanged(boolean hasFocus){ super.onWindowFocusChanged(hasFocus); if (hasFocus) applyBrightness(); }

    private String tr(String ru, String en){ return russian ? ru : en; }
    /**
     * Turns layout units into pixels through scale, e.g. with scale 2.0, px(12.5) gives 25.
     */
    private int px(double dp){ return Math.round((float) dp * scale); }

    /**
     * Rebuilds the whole panel for the current root size, keeping the detailed scroll position and
     * the open popup type across the rebuild.
     */
    private void layoutPanel(){
        int oldScroll = details == null ? 0 : details.getScrollY();
        // The popup type is saved before closePopup clears it, so the same popup can be reopened
        // at the new scale.
        String restore = popupKind; closePopup();
        // Design size in layout units: 655x393 for the detailed tablet panel, otherwise 320x320.
        int vw = detailed && tablet ? 655 : 320, vh = detailed && tablet ? 393 : 320;
        float density = activity.getResources().getDisplayMetrics().density;
        float base = density * (tablet && !detailed ? 1.2f : 1f);
        // The scale is the density (times 1.2 for the basic panel on tablets) unless the panel
        // would not fit with 6dp side and 8dp top and bottom margins; e.g. density 2 on a 720x1280
        // phone gives min(2, 696/320=2.175, 1248/320=3.9) = 2.0, so the panel is 640x640 at x 40.
        scale = Math.min(base, Math.min((lastW - 12 * density) / vw, (lastH - 16 * density) / vh));
        // A zero or negative scale (a root too small for the margins) leaves the old panel
        // unchanged.
        if (scale <= 0) return;
        panelW = px(vw); panelH = px(vh); panelX = (lastW - panelW) / 2; panelY = (lastH - panelH) / 2;
        panel.setLayoutParams(new FrameLayout.LayoutParams(panelW, panelH, Gravity.CENTER));
        panel.removeAllViews(); buttons.clear(); fontLabel = null;
        // The scroll is restored in a post because the new ScrollView has no content height until
        // its first layout.
        if (detailed) { buildDetailed(vw, vh); details.post(() -> details.scrollTo(0, oldScroll)); } else buildBasic();
        // The font popup can only reopen in the basic panel, where fontNameButton exists.
        if ("fonts".equals(restore)) fonts(); if ("paper".equals(restore)) papers();
    }

    /**
     * Adds v at x, y with a size of w by h, all in layout units that are turned into pixels.
     */
    private void place(FrameLayout parent, View v, double x, double y, double w, double h){
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(px(w), px(h)); p.leftMargin = px(x); p.topMargin = px(y); parent.addView(v,p);
    }
    /**
     * Centred black label with its size in layout units; bold labels use the Fira Sans face that
     * was loaded in the constructor.
     */
    private TextView label(String text, float size, boolean bold){
        TextView t = new TextView(activity); t.setText(text); t.setTextColor(Color.BLACK); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size)); t.setGravity(Gravity.CENTER); t.setIncludeFontPadding(false); if (bold) t.setTypeface(titleFace, Typeface.BOLD); return t;
    }

    /**
     * Builds the basic panel from phone-ru.json or phone-en.json, whose "views" each give an id, a
     * kind, a frame of x, y, width and height, a scale mode and, for images, a "normal" file.
     */
    private void buildBasic(){
        JSONObject layout = art.json(russian ? "phone-ru.json" : "phone-en.json"); JSONArray views = layout.optJSONArray("views");
        for (int i = 0; i < views.length(); i++) {
            JSONObject j = views.optJSONObject(i); String id = j.optString("id"); JSONArray f = j.optJSONArray("frame"); View v;
            // Font size, indent and font name buttons stay visible but disabled and dimmed to 0.3
            // alpha for every kind other than TEXT.
            if ("button".equals(j.optString("kind"))) { ImageButton b = new ImageButton(activity); v = b; b.setBackgroundColor(Color.TRANSPARENT); b.setPadding(0,0,0,0); b.setImageDrawable(art.states(j)); b.setTag(id); b.setContentDescription(description(id)); b.setOnClickListener(x -> action(id)); buttons.put(id, v); if (kind != Kind.TEXT && (id.startsWith("buttonFont") || id.startsWith("buttonAbzac") || id.equals("fontNameButton"))) { b.setEnabled(false); b.setAlpha(.3f); } }
            else { ImageView im = new ImageView(activity); v = im; im.setImageDrawable(art.file(j.optString("normal"))); im.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
            // Any mode other than the three below, an empty one included, stretches the image with
            // FIT_XY.
            ImageView.ScaleType type = ImageView.ScaleType.FIT_XY;
            switch (j.optString("mode")) {
                case "scaleAspectFill" -> type = ImageView.ScaleType.CENTER_CROP;
                case "scaleAspectFit" -> type = ImageView.ScaleType.FIT_CENTER;
                case "center" -> type = ImageView.ScaleType.CENTER;
            }
            ((ImageView) v).setScaleType(type); place(panel, v, f.optDouble(0), f.optDouble(1), f.optDouble(2), f.optDouble(3));
            // The font name is drawn over fontNameButton, inset by 10 on the left and 2 on top, 40
            // narrower and 6 shorter, and is truncated at the end.
            if (id.equals("fontNameButton")) { fontLabel = label("", 14, false); fontLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); fontLabel.setSingleLine(); fontLabel.setEllipsize(android.text.TextUtils.TruncateAt.END); fontLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); place(panel, fontLabel, f.optDouble(0) + 10, f.optDouble(1) + 2, f.optDouble(2) - 40, f.optDouble(3) - 6); }
        }
        refreshBasic();
    }
    /**
     * Spoken label for each basic button; an id not listed here is read out as the id itself.
     */
    private String description(String id) {
        return switch (id) {
            case "buttonOffsetsSmall" -> tr("Поля: маленькие", "Margins: small");
            case "buttonOffsetsMedium" -> tr("Поля: средние", "Margins: medium");
            case "buttonOffsetsBig" -> tr("Поля: большие", "Margins: large");
            case "buttonFontSmall" -> tr("Размер шрифта: мелкий", "Font size: small");
            case "buttonFontMedium" -> tr("Размер шрифта: средний", "Font size: medium");
            case "buttonFontBig" -> tr("Размер шрифта: крупный", "Font size: large");
            case "buttonAbzacNo" -> tr("Отступ абзаца: нет", "First line indent: none");
            case "buttonAbzacSmall" -> tr("Отступ абзаца: маленький", "First line indent: small");
            case "buttonAbzacBig" -> tr("Отступ абзаца: большой", "First line indent: large");
            case "fontNameButton" -> tr("Шрифт", "Font");
            case "paperTypeButton" -> tr("Фон страницы", "Page background");
            default -> id;
        };
    }

    /**
     * Font and paper buttons open popups; the others set a preset and close any popup, and ids
     * with no case here publish nothing.
     */
    private void action(String id){
        if (id.equals("fontNameButton")) { fonts(); return; } if (id.equals("paperTypeButton")) { papers(); return; }
        closePopup(); boolean changedOption = true;
        // These preset values must match the ones refreshBasic checks, or a button will not show
        // as selected after it is tapped.
        switch(id){case "buttonOffsetsSmall" -> options.margin = 12; case "buttonOffsetsMedium" -> options.margin = 25; case "buttonOffsetsBig" -> options.margin = 40; case "buttonFontSmall" -> options.fontSize = tablet ? 16 : 14; case "buttonFontMedium" -> options.fontSize = tablet ? 21 : 17; case "buttonFontBig" -> options.fontSize = tablet ? 25 : 22; case "buttonAbzacNo" -> options.paragraphIndent = 0; case "buttonAbzacSmall" -> options.paragraphIndent = 30; case "buttonAbzacBig" -> options.paragraphIndent = 50; default -> changedOption = false;}
        if (changedOption) { publish(); refreshBasic(); }
    }
    private void selected(String key, boolean value){ if (buttons.containsKey(key)) buttons.get(key).setSelected(value); }
    /**
     * Marks each preset button that equals the current option exactly, so a value set from a
     * detailed slider (e.g. margin 30) leaves every margin button unselected.
     */
    private void refreshBasic(){
        selected("buttonAbzacNo", options.paragraphIndent == 0); selected("buttonAbzacSmall", options.paragraphIndent == 30); selected("buttonAbzacBig", options.paragraphIndent == 50);
        selected("buttonFontSmall", options.fontSize == (tablet ? 16 : 14)); selected("buttonFontMedium", options.fontSize == (tablet ? 21 : 17)); selected("buttonFontBig", options.fontSize == (tablet ? 25 : 22));
        selected("buttonOffsetsSmall", options.margin == 12); selected("buttonOffsetsMedium", options.margin == 25); selected("buttonOffsetsBig", options.margin == 40);
        // A font id that ReaderFonts does not know is shown as the raw id, in whatever face face()
        // could load.
        Family f = ReaderFonts.find(options.font); if (fontLabel != null) { fontLabel.setText(f == null ? options.font : f.name()); fontLabel.setTypeface(face(options.font)); }
        // The paper button shows the icon file numbered by the current paper.
        ImageButton paper = (ImageButton) buttons.get("paperTypeButton"); if (paper != null) paper.setImageDrawable(art.named("paperIcon" + options.paper + ".jpg"));
    }
    /**
     * Known families are built from their regular asset at weight 400, with a 'wght' variation
     * added when the first face's weight text contains a space; other ids load from
     * files/fonts/<id>, and a RuntimeException there falls back to Typeface.DEFAULT.
     */
    private Typeface face(String id){ return faces.computeIfAbsent(id, key -> { Family f = ReaderFonts.find(key); if (f != null) { Typeface.Builder b = new Typeface.Builder(activity.getAssets(), f.regularAsset()).setWeight(400); if (f.faces().get(0).weight().contains(" ")) b.setFontVariationSettings("'wght' 400"); return b.build(); } try { return Typeface.createFromFile(new File(new File(activity.getFilesDir(), "fonts"), key)); } catch (RuntimeException ignored) { return Typeface.DEFAULT; } }); }

    /**
     * Does nothing but clear the fields when no popup is open.
     */
    private void closePopup(){ if (popup != null) UiMotion.remove(popup); popup = null; popupKind = null; }
    /**
     * Replaces any open popup, caps its height at the root height minus 16dp, and clamps its
     * position to 6dp from the sides and 8dp from the top and bottom; the width is not clamped.
     */
    private void addPopup(View v, String kind, int x, int y, int w, int h){ closePopup(); popup = v; popupKind = kind; v.setTag("settings-" + kind + "-popup"); FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, Math.min(lastH - px(16), h)); p.leftMargin = Math.max(px(6), Math.min(lastW - w - px(6), x)); p.topMargin = Math.max(px(8), Math.min(lastH - p.height - px(8), y)); root.addView(v,p); UiMotion.appear(v); }
    /**
     * Lists every known font, plus the current font at the top when it is a file in files/fonts
     * and not already listed, with the selected row greyed.
     */
    private void fonts(){
        ScrollView s = new ScrollView(activity); s.setBackground(round(0xFFF2F2F2, 15, 0)); s.setClipToOutline(true); LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); s.addView(l);
        List<String> ids = new ArrayList<>(); for (Family f : ReaderFonts.ALL) ids.add(f.id()); if (!ids.contains(options.font) && new File(new File(activity.getFilesDir(), "fonts"), options.font).isFile()) ids.add(0, options.font);
        int offset = 0;
        // Picking a font clears the bold, italic and bold-italic font fields, publishes, and moves
        // the grey highlight to the tapped row.
        for (String id : ids) { Family f = ReaderFonts.find(id); TextView t = label(f == null ? id : f.label(), 16, false); t.setTypeface(face(id)); t.setSingleLine(); t.setTag("font-" + id); t.setContentDescription(t.getText()); t.setSelected(id.equals(options.font)); t.setBackground(id.equals(options.font) ? new ColorDrawable(0xFFD9D9D9) : art.named("lineInPlain.jpg")); if (id.equals(options.font)) offset = l.getChildCount(); l.addView(t, new LinearLayout.LayoutParams(-1, px(40))); t.setOnClickListener(v -> { options.font = id; options.fontBold = options.fontItalic = options.fontBoldItalic = ""; publish(); refreshBasic(); for (int i=0;i<l.getChildCount();i++){ View c = l.getChildAt(i); c.setBackground(c == v ? new ColorDrawable(0xFFD9D9D9) : art.named("lineInPlain.jpg")); c.setSelected(c == v); } }); }
        // The last row opens the document picker for a font file; ReaderActivity copies the result
        // of request 44 into files/fonts and selects it.
        TextView importFont = label(activity.getString(R.string.import_font), 16, false); importFont.setTag("font-import"); importFont.setBackground(art.named("lineInPlain.jpg")); l.addView(importFont, new LinearLayout.LayoutParams(-1, px(40))); importFont.setOnClickListener(v -> { closePopup(); activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"font/ttf", "font/otf", "application/x-font-ttf", "application/x-font-otf", "application/octet-stream"}), 44); });
        // When the current font is at index 6 or later, the list scrolls so it is the third
        // visible row, e.g. index 8 scrolls by 240 units.
        addPopup(s, "fonts", panelX + px(20), panelY + px(20), panelW - px(40), panelH - px(40)); int selected = offset; s.post(() -> { if (selected >= 6) s.scrollTo(0, px(Math.max(0, selected - 2) * 40)); });
    }
    private void papers(){
        // The paper button's size is turned back into layout units, so each thumbnail in the grid
        // matches it.
        FrameLayout.LayoutParams b = (FrameLayout.LayoutParams) buttons.get("paperTypeButton").getLayoutParams(); float w = b.width / scale, h = b.height / scale;
        FrameLayout grid = new FrameLayout(activity);
        // Nine thumbnails in four columns and three rows with a gap of 0.2w/3; papers 5 and 9 also
        // turn night mode on, and any other turns it off.
        for (int i = 1; i <= 9; i++) { ImageButton paper = new ImageButton(activity); paper.setBackgroundColor(Color.WHITE); paper.setPadding(0,0,0,0); paper.setElevation(px(3)); paper.setImageDrawable(art.named("paperIcon" + i + ".jpg")); paper.setScaleType(ImageView.ScaleType.FIT_XY); paper.setTag("paper-" + i); paper.setContentDescription(tr("Фон страницы ", "Page background ") + i); paper.setSelected(options.paper == i); place(grid, paper, (i-1) % 4 * (w + .2*w/3), (i-1)/4 * (h + .2*w/3), w, h); int p=i; paper.setOnClickListener(v -> { options.paper = p; options.night = p == 5 || p == 9; publish(); refreshBasic(); for (int j=0;j<grid.getChildCount();j++) grid.getChildAt(j).setSelected(grid.getChildAt(j) == v); }); }
        // The grid is 4w plus three gaps, that is 4.2w, wide and 3h plus two gaps high, centred
        // over the button and moved 3.5h up from its top.
        addPopup(grid, "paper", panelX + b.leftMargin + b.width / 2 - px(2.1 * w), panelY + b.topMargin - px(3.5 * h), px(4.2 * w), px(h * 3f + w * .4 / 3));
    }
    /**
     * Brightness is reapplied first, since a paper or night change can affect it, then a new copy
     * is sent.
     */
    private void publish(){ applyBrightness(); changed.accept(options.copy()); }
    /** Sets the listener for brightness changes; without one, the general change listener is used. */
    public void setBrightnessChangedListener(Consumer<ReaderOptions> listener){ brightnessChanged = listener; }
    /**
     * Sends a copy to the brightness listener when one is set, otherwise to the general listener.
     */
    private void publishBrightness(){ applyBrightness(); (brightnessChanged == null ? changed : brightnessChanged).accept(options.copy()); }
    /**
     * Colour 0 gives a transparent fill; a non-zero stroke colour adds a border at least one pixel
     * wide.
     */
    private GradientDrawable round(int color, float radius, int stroke){ GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(px(radius)); if (stroke != 0) d.setStroke(Math.max(1, px(1)), stroke); return d; }

    public void setSpeechVoiceRequestedListener(Runnable listener) { speechVoiceRequested = listener; }
    /**
     * Shows the voice id saved under "speechVoice" in the "reader" preferences, or Auto when it is
     * empty; does nothing before the detailed voice row exists.
     */
    public void refreshSpeechVoice() {
        if (speechVoice == null) return;
        String id = activity.getSharedPreferences("reader", Activity.MODE_PRIVATE).getString("speechVoice", "");
        speechVoice.setText(id.isEmpty() ? tr("Авто", "Auto") : id);
        speechVoice.setContentDescription(tr("Голос", "Voice") + ": " + speechVoice.getText());
    }

    /**
     * Builds the detailed rows in display order; which rows appear depends on the document kind
     * and on tablet, and rows, rowWidth and speechVoice are all replaced on each rebuild.
     */
    private void buildDetailed(int vw, int vh) {
        ImageView back = new ImageView(activity);
        back.setScaleType(ImageView.ScaleType.FIT_XY);
        back.setImageDrawable(art.named(tablet ? "settingsMenuBack.png" : "settingsMenuBackiPhone.png"));
        place(panel, back, 0, 0, vw, vh);
        details = new ScrollView(activity);
        details.setTag("settings-details-scroll"); details.setFillViewport(false); details.setClipToPadding(true);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        details.addView(rows);
        // The scroll area is inset 10 units at the sides and 15 at the top and bottom of the
        // background.
        place(panel, details, 10, 15, vw - 20, vh - 30);
        rowWidth = vw - 20;

        if (kind == Kind.TEXT) {
            range("lineHeight", tr("Межстрочное расстояние", "Line spacing"), 80, 200, 5, (int) Math.round(options.lineHeight * 100), true, v -> options.lineHeight = v / 100D);
            // The top of the range is raised to the current value when it is above 40, so the
            // slider can still show it; margin and paragraph spacing do the same.
            range("fontSize", tr("Размер шрифта", "Font size"), 10, Math.max(40, options.fontSize), 1, options.fontSize, false, v -> options.fontSize = v);
            range("wordSpacing", tr("Пробел между словами", "Word spacing"), 50, 300, 1, (int) Math.round(options.wordSpacing * 100), true, v -> options.wordSpacing = v / 100D);
            // The slider shows spacing in lines as a percent plus 100; e.g. an absolute 0.6 with
            // line height 1.2 gives 50+100 = 150, and moving to 150 stores 0.5 with
            // paragraphSpacingLines set.
            int spacing = (int) Math.round(options.paragraphSpacing * 100 / (options.paragraphSpacingLines ? 1D : options.lineHeight)) + 100;
            range("paragraphSpacing", tr("Расстояние между абзацами", "Paragraph spacing"), 100, Math.max(200, spacing), 1, spacing, true, v -> { options.paragraphSpacing = (v - 100) / 100D; options.paragraphSpacingLines = true; });
            // A negative indent shows as 1.25 times the font size, e.g. 25 for size 20, until the
            // slider is moved.
            range("paragraphIndent", tr("Отступ абзаца", "First line indent"), 0, 100, 1, options.paragraphIndent < 0 ? (int) Math.round(options.fontSize * 1.25) : options.paragraphIndent, false, v -> options.paragraphIndent = v);
        } else if (kind == Kind.PDF) {
            toggle("removeWhitePdf", tr("Убрать белый фон PDF", "Remove PDF white background"), options.removeWhitePdf, v -> options.removeWhitePdf = v);
        }
        // Tablets show the two-page toggle here; phones show it lower, under Additional settings.
        if (tablet && kind == Kind.TEXT) toggle("spread", tr("Две страницы в ландшафте", "Two pages in landscape"), options.spread, v -> options.spread = v);
        range("margin", tr("Поля страницы", "Margins"), 5, Math.max(50, options.margin), 1, options.margin, false, v -> options.margin = v);
        toggle("manualBrightness", tr("Регулировать яркость вручную", "Adjust brightness manually"), options.manualBrightness, v -> options.manualBrightness = v);
        int level = ReadingBrightness.sliderLevel(options.brightness);
        range("brightness", tr("Яркость", "Brightness"), 0, 100, 1, level, true, v -> options.brightness = v);
        // Checked for any orientation other than "auto"; changing it writes "locked" or "auto".
        toggle("orientation", tr("Блокировать поворот экрана", "Do not autorotate"), !options.orientation.equals("auto"), v -> options.orientation = v ? "locked" : "auto");
        toggle("keepAwake", tr("Блокировать выключение экрана", "Do not auto-lock"), options.keepAwake, v -> options.keepAwake = v);
        if (kind == Kind.TEXT) segments("sepia", tr("Цвет текста", "Text color"), new String[]{tr("Чёрный","Black"), tr("Сепия","Sepia")}, options.sepia ? 1 : 0, v -> options.sepia = v == 1);
        toggle("reverseTaps", tr("Поменять тап-зоны местами", "Reverse tap zones"), options.reverseTaps, v -> options.reverseTaps = v);
        if (kind == Kind.TEXT) {
            SharedPreferences p = activity.getSharedPreferences("reader", Activity.MODE_PRIVATE);
            FrameLayout voice = row("speechVoice", tr("Голос", "Voice"), 50);
            speechVoice = label("", 14, false); speechVoice.setTag("setting-speechVoice"); speechVoice.setTextColor(BLUE); speechVoice.setMaxLines(1); speechVoice.setEllipsize(TextUtils.TruncateAt.END);
            place(voice, speechVoice, tablet ? rowWidth / 2D : 15, tablet ? 32 : 33, tablet ? rowWidth / 2D - 15 : rowWidth - 30, 48);
            refreshSpeechVoice();
            // A tap on the value or anywhere in the row only calls the voice listener; the shown
            // voice changes when refreshSpeechVoice is called.
            View.OnClickListener click = selected -> { if (speechVoiceRequested != null) speechVoiceRequested.run(); };
            speechVoice.setOnClickListener(click); voice.setOnClickListener(click);
            // The rate is stored directly in preferences and never in the options; slider = (rate
            // - 0.5) * 50, so the default 1.0 shows 25 and 100 stores 2.5.
            range("speechSpeed", tr("Скорость речи", "Text to speech rate"), 0, 100, 1, Math.round((p.getFloat("speechSpeed", 1f) - .5f) * 50f), true, v -> p.edit().putFloat("speechSpeed", .5f + v / 50f).apply());
            // Pitch maps 0..100 to 0.5..2.0: slider = (pitch - 0.5) / 1.5 * 100, so the default
            // 1.0 shows 33, and writing stores 0.5 + slider * 0.015.
            range("speechPitch", tr("Тональность голоса", "Voice pitch"), 0, 100, 1, Math.round((p.getFloat("speechPitch", 1f) - .5f) / 1.5f * 100f), true, v -> p.edit().putFloat("speechPitch", .5f + v * .015f).apply());
        }
        TextView header = label(tr("Дополнительно", "Additional settings"), 16, true); rows.addView(header, new LinearLayout.LayoutParams(-1, px(55)));
        if (kind == Kind.TEXT) {
            // An animation outside curl, slide and none gives index -1, so no segment is shown as
            // selected.
            segments("animation", tr("Анимация перелистывания", "Page animation"), new String[]{tr("Лист","Curl"), tr("Сдвиг","Slide"), tr("Нет","None")}, List.of("curl", "slide", "none").indexOf(options.animation), v -> options.animation = List.of("curl", "slide", "none").get(v));
            toggle("justify", tr("По ширине", "Justify"), options.justify, v -> options.justify = v);
            toggle("hyphenate", tr("Переносы", "Hyphenation"), options.hyphenate, v -> options.hyphenate = v);
            if (!tablet) toggle("spread", tr("Две страницы в ландшафте", "Two pages in landscape"), options.spread, v -> options.spread = v);
        }
        // Turning night off while on paper 5 or 9 switches the paper to 4.
        toggle("night", tr("Ночной режим", "Night mode"), options.night, v -> { options.night = v; if (!v && (options.paper == 5 || options.paper == 9)) options.paper = 4; });
        toggle("volumeKeys", tr("Листать кнопками громкости", "Turn with volume keys"), options.volumeKeys, v -> options.volumeKeys = v);
    }

    /**
     * Adds a titled row that is 80 units high on tablets, with the title on the left half, and
     * height + 38 on phones, with the title on top and a 2-unit line at the bottom.
     */
    private FrameLayout row(String id, String title, int height) {
        FrameLayout row = new FrameLayout(activity);
        row.setTag("setting-row-" + id);
        rows.addView(row, new LinearLayout.LayoutParams(-1, px(tablet ? 80 : height + 38)));
        TextView text = label(title, tablet ? 18 : 16, true);
        text.setMaxLines(tablet ? 2 : 1);
        if (tablet) text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        place(row, text, 15, tablet ? 36 : 5, tablet ? rowWidth / 2D - 20 : rowWidth - 30, tablet ? 38 : 25);
        if (!tablet) {
            ImageView separator = new ImageView(activity);
            separator.setImageDrawable(art.named("lineInTOC.png"));
            separator.setScaleType(ImageView.ScaleType.FIT_XY);
            place(row, separator, 0, height + 38 - 2, rowWidth, 2);
        }
        return row;
    }

    /**
     * Adds a slider row; brightness is applied on each change while manual, and other keys store
     * and publish only when the slider reports the change as finished.
     */
    private void range(String key, String title, int min, int max, int step, int value, boolean live, IntConsumer set) {
        FrameLayout row = row(key, title, 90);
        ClassicSlider s = new ClassicSlider(activity, art, scale, min, max, step, value, live);
        s.setTag("slider-" + key);
        s.bar.setTag("setting-" + key); s.bar.setContentDescription(title);
        place(row, s, tablet ? rowWidth / 2D : 0, tablet ? 0 : 20, tablet ? rowWidth / 2D : rowWidth, tablet ? 70 : 90);
        s.changed = (v, finished) -> {
            if (key.equals("brightness")) {
                // Before manual mode the shared slider remains display-only.
                if (!ReadingBrightness.isManual(getWindow(), options)) { updateBrightnessControls(); return; }
                set.accept(v); publishBrightness();
                return;
            }
            if (finished) {
                set.accept(v);
                publish();
            }
        };
        // Only the brightness slider is kept, so applyBrightness can enable it and move it.
        if (key.equals("brightness")) { brightnessSlider = s; updateBrightnessControls(); }
    }

    private void applyBrightness() { ReadingBrightness.apply(getWindow(), options); updateBrightnessControls(); }
    /**
     * Enables the brightness slider only in manual mode and sets it from the stored brightness;
     * this runs on every apply, so outside changes show too.
     */
    private void updateBrightnessControls() {
        if (brightnessSlider == null) return;
        brightnessSlider.bar.setEnabled(ReadingBrightness.isManual(getWindow(), options));
        brightnessSlider.bar.setProgress(ReadingBrightness.sliderLevel(options.brightness));
    }

    /**
     * Adds a switch row; changes are stored and published at once, with manualBrightness sent
     * through the brightness path.
     */
    private void toggle(String key, String title, boolean value, Consumer<Boolean> set) {
        FrameLayout row = row(key, title, 50);
        ClassicSwitch check = new ClassicSwitch(activity, scale);
        check.setTag("setting-" + key);
        check.setContentDescription(title);
        check.setChecked(value);
        place(row, check, tablet ? rowWidth / 2D + 50 : (rowWidth - 51) / 2D, tablet ? 34 : 33, 51, 40);
        check.setOnCheckedChangeListener((button, checked) -> { set.accept(checked); if (key.equals("manualBrightness")) publishBrightness(); else publish(); });
        // A tap anywhere on the row toggles the switch through its own click handling, so the
        // listener runs.
        row.setOnClickListener(v -> check.performClick());
    }

    /**
     * Adds a bordered group of equal-width labels where the selected one is white on blue; a tap
     * reselects and publishes its index.
     */
    private void segments(String key, String title, String[] labels, int selectedIndex, IntConsumer set) {
        FrameLayout row = row(key, title, 50);
        LinearLayout group = new LinearLayout(activity);
        group.setTag("setting-" + key);
        group.setBackground(round(0, 5, BLUE));
        group.setClipToOutline(true);
        // Two labels get a 150-unit group, and any other count gets 235.
        int wide = labels.length == 2 ? 150 : 235;
        for (int i = 0; i < labels.length; i++) {
            TextView text = label(labels[i], 14, false);
            text.setTag(key + "-" + i);
            text.setSelected(i == selectedIndex); text.setTextColor(i == selectedIndex ? Color.WHITE : BLUE); text.setBackgroundColor(i == selectedIndex ? BLUE : 0);
            text.setContentDescription(title + ": " + labels[i]);
            group.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            int picked = i;
            text.setOnClickListener(v -> { for (int j = 0; j < group.getChildCount(); j++) { TextView c = (TextView) group.getChildAt(j); c.setSelected(j == picked); c.setTextColor(j == picked ? Color.WHITE : BLUE); c.setBackgroundColor(j == picked ? BLUE : 0); } set.accept(picked); publish(); });
        }
        place(row, group, tablet ? rowWidth / 2D + 35 : (rowWidth - wide) / 2D, tablet ? 42 : 41, wide, 29);
    }
}
