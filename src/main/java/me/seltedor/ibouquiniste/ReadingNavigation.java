/*
 * Draws the reading screen's overlay: a bookmark ribbon at the top and two sliding paper panes,
 * one for the book's contents and one for bookmarks. The host pushes in the document, location,
 * bookmark list, insets and controls visibility, and the view turns them into pane positions, row
 * lists and ribbon colour and visibility. User actions go back out through Listener. The state
 * `open` (0 none, 1 contents, 2 bookmarks) and `controls` together decide where each pane sits.
 * While a page turn or a screen rotation is running, the ribbon's colour and visibility are frozen
 * so it doesn't flicker.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.reader.PageTurnView;

final class ReadingNavigation extends FrameLayout {
    private static final long ANIMATION_MS = 220;

    /**
     * Receives navigation, bookmark and panel events; this view never changes bookmarks or the
     * location itself.
     */
    private final Listener listener;
    /**
     * Cache of ribbon bitmaps, already rasterized and keyed by colour, filled lazily by
     * drawRibbon.
     */
    private final Map<String, Bitmap> artwork = new HashMap<>();
    private final Pane contents;
    private final Pane bookmarks;
    private final ImageView ribbon;
    private final Drawable red;
    private final Drawable gray;
    /**
     * Window insets such as cutouts; panes are positioned and clipped against them.
     */
    private final Rect safe = new Rect();

    /**
     * Left edge of the text area and half the difference between its left and right insets, both
     * in pixels, as set by setReadingInsets; they decide where the ribbon hangs.
     */
    private int readingLeft = dp(22);
    private int readingMargin = dp(22);

    private float readingSpineOffset;
    /**
     * Hash of pane geometry from the last layout, so panes are only re-placed when it changes.
     */
    private int layoutSignature;
    /**
     * Horizontal offset of the ribbon image inside the ribbon view, left over after the view's
     * leftMargin is clamped.
     */
    private float ribbonImageLeft;
    /**
     * While rotatingRibbon is true, rotationMarked and rotationVisible hold the ribbon state
     * captured when the rotation began.
     */
    private boolean rotatingRibbon;
    private boolean rotationMarked;
    private boolean rotationVisible;
    private int lastRotation;
    /**
     * The page-turn view currently drawing the ribbon for us, or null when no turn is in progress.
     */
    private PageTurnView turningPage;

    private List<BookStore.Mark> marks = Collections.emptyList();
    private BookDocument document;

    private Location location = Location.START;
    /**
     * 0 when no pane is open, 1 for contents, 2 for bookmarks.
     */
    private int open;
    private boolean marked;
    private boolean available;
    private boolean controls;

    /**
     * Children are added in the order ribbon, contents, bookmarks, so the panes draw above the
     * ribbon. The final setControls call places both panes off screen without animation.
     */
    ReadingNavigation(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setTag("reading-navigation");
        setClipChildren(true);
        contents = new Pane(false);
        bookmarks = new Pane(true);
        gray = asset("bookmark-gray.png");
        red = asset("bookmark-red.png");
        ribbon = new ImageView(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawRibbon(canvas, ribbonImageLeft, getDrawable() == red);
            }
        };
        ribbon.setTag("reading-bookmark-ribbon");
        ribbon.setScaleType(ImageView.ScaleType.FIT_XY);
        ribbon.setImageDrawable(gray);
        ribbon.setOnClickListener(view -> listener.toggleBookmark());
        addView(ribbon, new LayoutParams(dp(48), ribbonHeight(), Gravity.TOP | Gravity.LEFT));
        addView(contents);
        addView(bookmarks);
        refreshContents();
        setControls(false, false);
    }

    /**
     * Rebuilds the contents rows from the new document; a null document shows the "working"
     * placeholder.
     */
    void setDocument(BookDocument document) {
        this.document = document;
        refreshContents();
    }

    /**
     * Inserts the page-turn view at index 1, which puts it above the ribbon and below both panes.
     * It is first removed from any old parent, and the given bottom margin is applied to its
     * layout params.
     */
    void placePageTurn(View view, int bottom) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        if (params == null) params = new LayoutParams(-1, -1);
        params.bottomMargin = bottom;
        PageTurnView turn = (PageTurnView) view;
        // While a page turns, the turn view draws the ribbon itself so it stays above the moving page.
        turn.setStationaryLayer(new PageTurnView.StationaryLayer() {
            @Override
            public boolean isVisible() {
                return turningPage == turn && ribbon.getVisibility() == View.VISIBLE;
            }

            @Override
            public void draw(Canvas canvas) {
                // Calls the superclass drawChild directly, so the override below doesn't skip the
                // ribbon when the turn view draws it.
                ReadingNavigation.super.drawChild(canvas, ribbon, getDrawingTime());
            }

            @Override
            public void visible(boolean visible) {
                if (visible) turningPage = turn;
                else if (turningPage == turn) {
                    turningPage = null;
                    // The turn has ended, so the ribbon's colour and visibility are worked out
                    // again from the current state.
                    updateRibbon(false);
                }
                invalidate();
            }
        });
        addView(view, 1, params);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long time) {
        // While a turn view owns the ribbon, drawing it here as well would show it twice, or under
        // the moving page.
        if (child == ribbon && turningPage != null) return false;
        return super.drawChild(canvas, child, time);
    }

    boolean ribbonRotating() {
        return rotatingRibbon;
    }

    /**
     * Counts quarter turns since the last rotation seen, wrapping through 4: with lastRotation 3
     * and rotation 0, steps is (0-3+4)%4 = 1. It returns false when nothing changed or the view
     * hasn't been laid out yet. A second call during a rotation keeps the first snapshot.
     * Otherwise the return value tells the caller whether the ribbon should be shown.
     */
    boolean beginRotation(int rotation) {
        int steps = (rotation - lastRotation + 4) % 4;
        lastRotation = rotation;
        if (steps == 0 || getWidth() == 0) return false;
        rotationMarked = rotatingRibbon ? rotationMarked : marked;
        rotationVisible = rotatingRibbon ? rotationVisible : marked || controls;
        rotatingRibbon = true;
        ribbon.animate().cancel();
        updateRibbon(false);
        return rotationVisible;
    }

    /**
     * Safe to call more than once; only the first call after beginRotation notifies the listener.
     */
    void finishRotation() {
        if (!rotatingRibbon) return;
        rotatingRibbon = false;
        listener.rotationFinished();
        updateRibbon(false);
    }

    /**
     * Paints the ribbon onto a caller's canvas for the given size and insets, using the frozen
     * rotation state when a rotation is running.
     */
    void paintRotationArtwork(Canvas canvas, int width, int height, Rect safe) {
        boolean red = rotatingRibbon ? rotationMarked : marked;
        if (!(rotatingRibbon ? rotationVisible : marked || controls)) return;
        drawRibbon(canvas, imageLeft(width, height, safe), red);
    }

    /**
     * Rasterizes the ribbon once per colour at its final pixel size, with gray at alpha 153 of
     * 255. Bitmaps marked DENSITY_NONE are drawn without density scaling, so later draws copy the
     * cached pixels straight.
     */
    private void drawRibbon(Canvas canvas, float left, boolean red) {
        String key = red ? "ribbon-raster-red" : "ribbon-raster-gray";
        Bitmap bitmap = artwork.get(key);
        if (bitmap == null) {
            int width = dp(17.5f);
            int height = ribbonHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(red ? 255 : 153);
            new Canvas(bitmap).drawBitmap(bitmap(red ? "bookmark-red.png" : "bookmark-gray.png"), null,
                    new Rect(0, 0, width, height), paint);
            bitmap.prepareToDraw();
            artwork.put(key, bitmap);
        }
        canvas.drawBitmap(bitmap, Math.round(left), 0, null);
    }

    // Landscape centres the ribbon on the spine; portrait hangs it at the left reading margin.
    private float imageLeft(int width, int height, Rect safe) {
        // Landscape example at density 1: width 2000, height 1000, left 100, right 60 gives
        // (2000+100-60)/2 = 1020, minus 17.5*25.5/50 ≈ 8.9, so about 1011.1.
        int left = Math.max(readingMargin, safe.left);
        int right = Math.max(readingMargin, safe.right);
        return width > height
                ? (width + left - right) / 2f - dp(17.5f) * 25.5f / 50f
                : left - dp(1) - dp(17.5f) * 34f / 50f;
    }

    void setAvailable(boolean available) {
        this.available = available;
        updateRibbon(false);
    }

    void setInsets(Rect value) {
        if (safe.equals(value)) return;
        safe.set(value);
        requestLayout();
    }

    /**
     * The spine offset is half the inset difference. With left 40 and right 20 it is 10, and
     * ribbonRight and arrange later get the right inset back as left - 2*offset = 20.
     */
    void setReadingInsets(Rect reading, int margin) {
        readingMargin = dp(margin);
        int left = Math.max(readingMargin, reading.left);
        int right = Math.max(dp(margin), reading.right);
        float spine = (left - right) / 2f;
        // Lays out again only when the ribbon's anchor actually moves.
        if (readingLeft == left && readingSpineOffset == spine) return;
        readingLeft = left;
        readingSpineOffset = spine;
        requestLayout();
    }

    void setLocation(Location value) {
        location = value;
        refreshCurrentTitle();
    }

    /**
     * Takes a copy of the list so later changes by the caller don't touch `marks`. Before the
     * store is ready, or when it has no marks, one centred placeholder row replaces the list.
     */
    void setBookmarks(List<BookStore.Mark> list, boolean ready) {
        marks = List.copyOf(list);
        bookmarks.rows.removeAllViews();
        if (!ready || marks.isEmpty()) {
            TextView text = label(ready
                    ? (ru() ? "НЕТ ЗАКЛАДОК" : "NO BOOKMARKS")
                    : getContext().getString(R.string.working));
            text.setTag("reading-bookmarks-empty");
            text.setTextSize(ready ? 24 : 16);
            text.setAlpha(0.4f);
            text.setGravity(Gravity.CENTER);
            text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            bookmarks.rows.addView(text, new LinearLayout.LayoutParams(-1, dp(40)));
            return;
        }
        for (BookStore.Mark mark : marks) {
            // A tap jumps to the mark; a long press asks the listener to edit it.
            TextView row = entry(mark.text(), () -> listener.go(mark.location()));
            row.setTag("reading-bookmark-" + mark.id());
            row.setOnLongClickListener(ignored -> {
                listener.editBookmark(mark);
                return true;
            });
            bookmarks.rows.addView(row);
        }
    }

    void setMarked(boolean value) {
        marked = value;
        updateRibbon(false);
    }

    boolean isMarked() {
        return marked;
    }

    /**
     * Right edge of the ribbon in pixels: the larger of the drawn image's right edge and the
     * view's right edge less dp(24). It uses the same margin clamp as arrange, so it matches the
     * laid-out ribbon.
     */
    int ribbonRight() {
        Rect safe = new Rect(readingLeft, 0, Math.round(readingLeft - readingSpineOffset * 2f), 0);
        float imageLeft = imageLeft(getMeasuredWidth(), getMeasuredHeight(), safe);
        return Math.max(Math.round(imageLeft + dp(17.5f) * 34f / 50f),
                Math.max(0, Math.round(imageLeft - dp(15))) + dp(48) - dp(24));
    }

    boolean panelOpen() {
        return open != 0;
    }

    int openPanel() {
        return open;
    }

    /**
     * Showing controls closes any open pane directly, without calling dismissPanel.
     */
    void setControls(boolean visible, boolean animated) {
        controls = visible;
        if (visible) open = 0;
        move(contents, animated);
        move(bookmarks, animated);
        updateRibbon(animated);
    }

    void openBookmarks() {
        open(2);
    }

    // side: 1 opens the contents pane, 2 the bookmarks pane; opening the open one closes it.
    private void open(int side) {
        if (open == side) {
            dismiss();
            return;
        }
        listener.openPanel();
        controls = false;
        open = side;
        move(contents, true);
        move(bookmarks, true);
        updateRibbon(true);
    }

    /**
     * Does nothing when no pane is open, so dismissPanel fires once for each real close.
     */
    void dismiss() {
        if (open == 0) return;
        open = 0;
        controls = false;
        move(contents, true);
        move(bookmarks, true);
        updateRibbon(true);
        listener.dismissPanel();
    }

    /**
     * Each row's tag is its Location, which refreshCurrentTitle uses to find the current chapter.
     * Placeholder rows have no Location tag, so they are never bolded.
     */
    private void refreshContents() {
        contents.rows.removeAllViews();
        if (document == null || document.contents.isEmpty()) {
            TextView text = label(getContext().getString(document == null ? R.string.working : R.string.no_items));
            text.setGravity(Gravity.CENTER);
            text.setAlpha(0.4f);
            contents.rows.addView(text, new LinearLayout.LayoutParams(-1, dp(48)));
        } else {
            for (BookDocument.Toc item : document.contents) {
                Location destination = new Location(item.chapter(), item.offset());
                TextView row = entry(item.title(), () -> listener.go(destination));
                // Indent grows with level, clamped to 0..8: level 3 gives dp(65) and level 12 is
                // capped at dp(165).
                row.setPadding(dp(5 + Math.min(8, Math.max(0, item.level())) * 20), 0, dp(5), 0);
                row.setTag(destination);
                contents.rows.addView(row);
            }
        }
        refreshCurrentTitle();
    }

    // Bolds the last contents entry that starts at or before the current location.
    private void refreshCurrentTitle() {
        int row = -1;
        for (int i = 0; i < contents.rows.getChildCount(); i++) {
            Object tag = contents.rows.getChildAt(i).getTag();
            if (tag instanceof Location destination
                    && compare(destination, location) <= 0) row = i;
        }
        for (int i = 0; i < contents.rows.getChildCount(); i++) {
            ((TextView) contents.rows.getChildAt(i)).setTypeface(
                    Typeface.create("sans-serif", i == row ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    /**
     * Orders by chapter first, then by offset inside the chapter.
     */
    static int compare(Location left, Location right) {
        int chapter = Integer.compare(left.chapter(), right.chapter());
        if (chapter != 0) return chapter;
        return Integer.compare(left.offset(), right.offset());
    }

    /**
     * Any tap runs the row's action and then closes the open pane.
     */
    private TextView entry(String text, Runnable action) {
        TextView row = label(text);
        row.setSingleLine(true);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(5), 0, dp(5), 0);
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(tablet() ? 40 : 25)));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                asset("row-pressed.png"));
        background.addState(new int[0], asset("row.png"));
        row.setBackground(background);
        row.setOnClickListener(view -> {
            action.run();
            dismiss();
        });
        return row;
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(0xFF000000);
        view.setTextSize(tablet() ? 17 : 14);
        return view;
    }

    /**
     * Colour priority: the rotation snapshot first, then during a page turn the drawable already
     * shown, otherwise `marked`. The content description always follows `marked`, whatever colour
     * is shown.
     */
    private void updateRibbon(boolean animated) {
        ribbon.animate().cancel();
        boolean red = rotatingRibbon ? rotationMarked : turningPage != null ? ribbon.getDrawable() == this.red : marked;
        boolean visible = turningPage != null ? ribbon.getVisibility() == View.VISIBLE : marked || controls;
        ribbon.setImageDrawable(red ? this.red : gray);
        ribbon.invalidate();
        if (turningPage != null) turningPage.invalidate();
        ribbon.setSelected(red);
        ribbon.setContentDescription(getContext().getString(marked ? R.string.remove_bookmark : R.string.add_bookmark));
        ribbon.setEnabled(available);
        // During a rotation the ribbon is reset to an untransformed, fully opaque state and shown
        // or hidden at once, with no animation.
        if (rotatingRibbon) {
            ribbon.setTranslationX(0);
            ribbon.setTranslationY(0);
            ribbon.setRotation(0);
            ribbon.setAlpha(1);
            ribbon.setVisibility(rotationVisible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        ribbon.setTranslationY(0);
        UiMotion.visibility(ribbon, visible, View.INVISIBLE);
        ribbon.setEnabled(!available || !visible ? false : true);
    }

    // Open pane sits in place; otherwise only its tab (with controls) or nothing stays on screen.
    private float target(Pane pane) {
        int width = pane.getWidth();
        if (open == (pane.side ? 2 : 1)) return 0;
        int inactiveInset = pane.side ? safe.right : safe.left;
        int gap = controls ? pane.tabWidth + inactiveInset + (inactiveInset > 0 ? dp(8) : 0)
                : -dp(2);
        return (pane.side ? 1 : -1) * (width - gap);
    }

    /**
     * Jumps straight to the target when detached, hidden or not yet measured. Otherwise a pane
     * that is becoming visible first starts from just off screen and then slides in.
     */
    private void move(Pane pane, boolean animated) {
        boolean animate = animated && isAttachedToWindow() && getWindowVisibility() == VISIBLE;
        pane.animate().cancel();
        boolean visible = controls || open == (pane.side ? 2 : 1);
        float x = target(pane);
        if (!animate || pane.getWidth() == 0) {
            pane.setTranslationX(x);
            pane.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            pane.invalidate();
            return;
        }
        if (visible && pane.getVisibility() != View.VISIBLE)
            pane.setTranslationX((pane.side ? 1 : -1) * (pane.getWidth() + dp(2)));
        pane.setVisibility(View.VISIBLE);
        pane.animate().translationX(x).setDuration(ANIMATION_MS)
                .setUpdateListener(animation -> pane.invalidate())
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    // Reads the state again when the animation ends, so a pane reopened mid-slide
                    // is not hidden.
                    if (!controls && open != (pane.side ? 2 : 1)) pane.setVisibility(INVISIBLE);
                }).start();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Layout params are updated before the superclass measures, so the new sizes apply in this
        // same pass.
        arrange(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Panes get 60% of the height left between the top and bottom insets and are centred in it.
     * Their content width is capped at dp(291) on phones or dp(424) on tablets, and by the room
     * left after the insets and a tab.
     */
    private void arrange(int width, int height) {
        int usableHeight = Math.max(1, height - safe.top - safe.bottom);
        int paneHeight = Math.max(1, Math.round(usableHeight * 0.6f));
        int content = dp(tablet() ? 424 : 291);
        int available = Math.max(1, width - safe.left - safe.right - contents.tabWidth - dp(8));
        content = Math.min(content, available);
        for (Pane pane : new Pane[]{contents, bookmarks}) {
            int inactiveInset = pane.side ? safe.right : safe.left;
            int paneWidth = Math.min(width, pane.tabWidth + content + inactiveInset);
            LayoutParams params = new LayoutParams(paneWidth, paneHeight,
                    (pane.side ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
            params.topMargin = safe.top + (usableHeight - paneHeight) / 2;
            LayoutParams old = (LayoutParams) pane.getLayoutParams();
            // Layout params are replaced only when something differs, to avoid an endless layout
            // request.
            if (old.width != params.width || old.height != params.height || old.topMargin != params.topMargin
                    || old.leftMargin != params.leftMargin || old.rightMargin != params.rightMargin
                    || old.gravity != params.gravity) pane.setLayoutParams(params);
            pane.insetRows(inactiveInset);
        }
        LayoutParams ribbonParams = (LayoutParams) ribbon.getLayoutParams();
        Rect safe = new Rect(readingLeft, 0, Math.round(readingLeft - readingSpineOffset * 2f), 0);
        float desiredLeft = imageLeft(width, height, safe);
        // The ribbon view starts dp(15) left of the image, clamped at 0. Any leftover offset goes
        // to ribbonImageLeft, so the image still lands at desiredLeft.
        int margin = Math.max(0, Math.round(desiredLeft - dp(15)));
        ribbonImageLeft = desiredLeft - margin;
        ribbon.invalidate();
        if (ribbonParams.leftMargin != margin || ribbonParams.topMargin != 0) {
            ribbonParams.leftMargin = margin;
            ribbonParams.topMargin = 0;
            ribbon.setLayoutParams(ribbonParams);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Pane targets depend on the measured width, so when geometry changes the panes are
        // snapped to their new positions.
        super.onLayout(changed, left, top, right, bottom);
        int signature = Objects.hash(contents.getWidth(), contents.getHeight(), contents.getLeft(),
                contents.getTop(), bookmarks.getLeft(), bookmarks.getTop());
        if (signature != layoutSignature) {
            layoutSignature = signature;
            move(contents, false);
            move(bookmarks, false);
        }
        // The pivot is the centre of the drawn image, not of the wider ribbon view.
        ribbon.setPivotX(ribbonImageLeft + dp(17.5f) / 2f);
        ribbon.setPivotY(ribbon.getHeight() / 2f);
        // Records the display rotation at rest, which beginRotation later compares against.
        if (!rotatingRibbon && getDisplay() != null) lastRotation = getDisplay().getRotation();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a pane open, this view consumes every touch that reaches it and closes the pane
        // when the finger lifts.
        if (!panelOpen()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    private int ribbonHeight() {
        return dp(tablet() ? 247.5f : 225);
    }

    private boolean tablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private boolean ru() {
        return getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru");
    }

    /**
     * Converts dp to pixels with rounding, for example 22 dp at density 2.75 gives 61.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Drawable asset(String name) {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap(name));
        drawable.setGravity(Gravity.FILL);
        return drawable;
    }

    private Bitmap bitmap(String name) {
        return ReadingArtwork.bitmap(name);
    }

    /**
     * One sliding sheet. `side` true means the bookmarks pane, anchored right with its tab on its
     * left edge; false means contents, anchored left with its tab on its right edge.
     */
    private final class Pane extends FrameLayout {
        final boolean side;
        final int tabWidth;
        final ScrollView scroll;
        final LinearLayout rows;
        final View tab;

        Pane(boolean side) {
            super(ReadingNavigation.this.getContext());
            this.side = side;
            tabWidth = dp((tablet() ? 41 : 29) * 1.3f);
            setTag(side ? "reading-bookmarks-panel" : "reading-contents-panel");
            Bitmap image = bitmap((side ? "bookmarks" : "contents") + (tablet() ? "-tablet-" : "-phone-")
                    + (ru() ? "ru.png" : "en.png"));
            setBackground(new PaperArtwork(image, side, tabWidth));
            scroll = new ScrollView(getContext());
            scroll.setTag(side ? "reading-bookmarks-scroll" : "reading-contents-scroll");
            rows = new LinearLayout(getContext());
            rows.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(rows, new LayoutParams(-1, -2));
            LayoutParams content = new LayoutParams(-1, -1);
            int margin = dp(side ? 16 : 11);
            content.topMargin = margin;
            content.bottomMargin = margin;
            content.leftMargin = side ? tabWidth + dp(7) : dp(5);
            content.rightMargin = side ? dp(5) : tabWidth + dp(15);
            addView(scroll, content);
            tab = new View(getContext());
            // The tab's image is a 280-pixel-high strip through the vertical middle of the
            // artwork, taken from the edge where the tab is drawn.
            Rect source = new Rect(side ? 0 : 850, image.getHeight() / 2 - 140,
                    side ? 80 : image.getWidth(), image.getHeight() / 2 + 140);
            tab.setBackground(new ArtworkPiece(image, source));
            tab.setTag(side ? "reading-bookmarks-tab" : "reading-contents-tab");
            tab.setContentDescription(getContext().getString(side ? R.string.bookmarks : R.string.contents));
            tab.setOnClickListener(view -> open(side ? 2 : 1));
            // tabHeight scales that 280-pixel strip to screen size, so the tab fills the gap that
            // PaperArtwork leaves beside the body.
            int tabHeight = tabHeight(image);
            addView(tab, new LayoutParams(tabWidth, tabHeight, (side ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL));
        }

        /**
         * Pads the rows by the inset on the pane's outer edge, the side that rests against the
         * screen edge when open, so row text stays clear of cutouts.
         */
        void insetRows(int inactiveInset) {
            LayoutParams params = (LayoutParams) scroll.getLayoutParams();
            int left = side ? tabWidth + dp(7) : dp(5) + inactiveInset;
            int right = side ? inactiveInset + dp(5) : tabWidth + dp(15);
            if (params.leftMargin == left && params.rightMargin == right) return;
            params.leftMargin = left;
            params.rightMargin = right;
            scroll.setLayoutParams(params);
        }

        // Keeps the pane from drawing under the display cutouts of the parent.
        @Override
        protected void dispatchDraw(Canvas canvas) {
            int save = canvas.save();
            // getX includes the sliding translation, so the clip follows the pane and leaves out
            // the parent's left and right inset regions.
            canvas.clipRect(Math.max(0, safe.left - getX()), 0,
                    Math.min(getWidth(), ReadingNavigation.this.getWidth() - safe.right - getX()), getHeight());
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        }

        // Touches in the tab column above or below the tab pass through to the page.
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            if (side ? x < tabWidth : x > getWidth() - tabWidth)
                if (y < tab.getTop() || y > tab.getBottom()) return false;
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes touches inside the pane so they don't reach the parent, which would treat
            // them as a dismiss.
            return true;
        }
    }

    private int tabHeight(Bitmap bitmap) {
        // Phone example: with a 554-pixel-high bitmap this gives 277*280/554*1.3 = 182 dp.
        return dp((tablet() ? 759 : 277) * 280f / bitmap.getHeight() * 1.3f);
    }

    interface Listener {
        void go(Location location);

        void toggleBookmark();

        void openPanel();

        void dismissPanel();

        void editBookmark(BookStore.Mark mark);

        /**
         * Optional; only hosts that care about rotation ending need to implement it.
         */
        default void rotationFinished() {
        }
    }

    /**
     * Draws one source rectangle of a bitmap stretched to fill the drawable's bounds.
     */
    private static final class ArtworkPiece extends Drawable {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Bitmap bitmap;
        private final Rect source;

        ArtworkPiece(Bitmap bitmap, Rect source) {
            this.bitmap = bitmap;
            this.source = source;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(bitmap, source, getBounds(), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private final class PaperArtwork extends Drawable {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Bitmap bitmap;
        private final boolean right;
        private final int tabWidth;

        PaperArtwork(Bitmap bitmap, boolean right, int tabWidth) {
            this.bitmap = bitmap;
            this.right = right;
            this.tabWidth = tabWidth;
        }

        // Nine-slice style drawing: caps, stretched body and the strip beside the tab.
        @Override
        public void draw(Canvas canvas) {
            // Body is the bounds minus the tab column. One unit is body width / 850 in source
            // pixels, and the overhang reaches 20 units into the tab column.
            Rect bounds = getBounds();
            RectF body = new RectF(
                    bounds.left + (right ? tabWidth : 0), bounds.top,
                    bounds.right - (right ? 0 : tabWidth), bounds.bottom);
            float unit = body.width() / 850f;
            Rect side = new Rect(right ? 60 : 0, 0, right ? bitmap.getWidth() : 870, bitmap.getHeight());
            RectF overhang = new RectF(
                    body.left - (right ? unit * 20 : 0), body.top,
                    body.right + (right ? 0 : unit * 20), body.bottom);
            // Cap height is 80 units, limited to half the body height so the top and bottom caps
            // never overlap.
            float cap = Math.min(body.height() / 2f, 80 * unit);
            canvas.drawBitmap(bitmap,
                    new Rect(side.left, 0, side.right, 80),
                    new RectF(overhang.left, overhang.top, overhang.right, overhang.top + cap), paint);
            // The body stretches a single source row, row 80, between the two caps.
            canvas.drawBitmap(bitmap,
                    new Rect(right ? 80 : 0, 80, right ? bitmap.getWidth() : 850, 81),
                    new RectF(body.left, body.top + cap, body.right, body.bottom - cap), paint);
            Rect field = new Rect(right ? 60 : 850, 80, right ? 80 : 870, 81);
            float fieldLeft = right ? overhang.left : body.right;
            float fieldRight = right ? body.left : overhang.right;
            // The strip beside the tab is drawn only above and below the tab's height, which
            // leaves the middle for the tab view's own artwork.
            float middleTop = bounds.exactCenterY() - tabHeight(bitmap) / 2f;
            if (middleTop > overhang.top + cap) canvas.drawBitmap(bitmap, field,
                    new RectF(fieldLeft, overhang.top + cap, fieldRight, middleTop), paint);
            float middleBottom = middleTop + tabHeight(bitmap);
            if (middleBottom < overhang.bottom - cap) canvas.drawBitmap(bitmap, field,
                    new RectF(fieldLeft, middleBottom, fieldRight, overhang.bottom - cap), paint);
            canvas.drawBitmap(bitmap,
                    new Rect(side.left, side.bottom - 80, side.right, side.bottom),
                    new RectF(overhang.left, overhang.bottom - cap, overhang.right, overhang.bottom), paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
