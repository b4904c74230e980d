/*
 * Top bar of the reading screen: a back button and the book title on the left; on the right a
 * search button, room for the speech button, and the basic and detailed settings buttons, drawn
 * as one and three gears. It fills the status bar area with paper and lays its row out below it,
 * clear of cutouts, and its left controls move right of a bookmark ribbon that hangs at the left
 * margin. Search mode swaps the controls, title included, for the hosted ReadingSearchBar, which
 * takes touches only then. show slides the bar above the top edge and back, except that while
 * search is open the bar stays with only the search bar showing. Children are placed by hand and
 * all sit directly in this view, because the speech control lines up with basic's left and top.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.IntSupplier;

import me.seltedor.ibouquiniste.core.ReaderOptions;
import me.seltedor.ibouquiniste.core.ReaderTypography;

final class ReadingHeader extends FrameLayout {
    final ImageButton back;
    final ImageButton basic;
    final ImageButton detailed;
    private final TextView title;
    private final ImageButton search;
    private final ReadingSearchBar searchBar;
    /**
     * Right edge of the bookmark ribbon in pixels, asked at every measure because the ribbon moves
     * with the margins and the orientation.
     */
    private final IntSupplier ribbonRight;
    private boolean shown = true;
    private boolean searching;
    private boolean searchAvailable;
    /**
     * Left edges worked out by onMeasure and used by onLayout: the left controls' start, the
     * title, and the search button.
     */
    private int start, titleLeft, searchLeft;

    ReadingHeader(Context context, String title, IntSupplier ribbonRight, Runnable back,
                  Runnable basicSettings, Runnable detailedSettings, Runnable search,
                  ReadingSearchBar searchBar) {
        super(context);
        this.ribbonRight = ribbonRight;
        this.searchBar = searchBar;
        setTag("reading-top-controls");
        // The description switches to search_return while a search jump can be undone.
        this.back = button(context, "reading-back", R.string.library,
                glyph(ReadingArtwork.bitmap("arrow-back-to-library-refined.png")), back);
        this.title = new TextView(context);
        this.title.setTag("reading-title");
        this.title.setText(title);
        this.title.setTypeface(ReadingArtwork.titleFace());
        this.title.setTextSize(17);
        this.title.setSingleLine(true);
        this.title.setEllipsize(TextUtils.TruncateAt.END);
        this.title.setIncludeFontPadding(false);
        this.title.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        addView(this.title);
        this.search = button(context, "reading-search-button", R.string.search,
                glyph(ReadingArtwork.bitmap("search.png")), search);
        basic = button(context, "reading-basic-settings", R.string.settings,
                new ReadingButtonArtwork.Gear(false), basicSettings);
        detailed = button(context, "reading-detailed-settings", R.string.more,
                new ReadingButtonArtwork.Gear(true), detailedSettings);
        for (ImageButton gear : new ImageButton[] {basic, detailed}) {
            // The pill fills a 48 by 24dp box, close to its 104 by 57 design.
            gear.setScaleType(ImageView.ScaleType.FIT_CENTER);
            gear.setPadding(dp(4), dp(12), dp(4), dp(12));
        }
        addView(searchBar);
        // Search is offered only once the activity reports a text document.
        this.search.setVisibility(GONE);
        // Light-paper colours until the activity themes the bar.
        color(Color.WHITE);
    }

    private ImageButton button(Context context, String tag, int label, Drawable artwork,
                               Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setContentDescription(context.getString(label));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageDrawable(artwork);
        button.setOnClickListener(view -> action.run());
        addView(button);
        return button;
    }

    /**
     * The glyphs carry DENSITY_NONE, so they draw at their pixel size; CENTER_INSIDE only ever
     * shrinks them.
     */
    private BitmapDrawable glyph(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setFilterBitmap(true);
        return drawable;
    }

    /**
     * Shows or hides the controls. While search is open the bar stays in place whatever is asked,
     * so the search bar keeps counting as shown.
     */
    void show(boolean visible, boolean animated) {
        shown = visible;
        slide(animated);
    }

    /**
     * Moves the bar above the top edge when hidden, over 220 ms when animated; a bar not laid out
     * yet is placed at once.
     */
    private void slide(boolean animated) {
        boolean present = shown || searching;
        animate().cancel();
        int offset = -(getTop() + getHeight());
        // A bar that is already hidden stays out of sight instead of sliding up once more.
        if (!animated || getHeight() == 0 || !present && getVisibility() != VISIBLE) {
            setTranslationY(present ? 0 : offset);
            setVisibility(present ? VISIBLE : INVISIBLE);
            return;
        }
        // Coming from hidden, the bar starts above the top so that it slides down.
        if (present && getVisibility() != VISIBLE) setTranslationY(offset);
        setVisibility(VISIBLE);
        animate().translationY(present ? 0 : offset).setDuration(220)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> { if (!shown && !searching) setVisibility(INVISIBLE); }).start();
    }

    /**
     * Pads the row below the stable status bar and clear of cutouts at the sides. The raw insets
     * add nothing the top bar needs: the stable ones already ignore whether the bars show.
     */
    void insets(Rect stable, Rect cutoutSafe, WindowInsets insets) {
        setPadding(Math.max(stable.left, cutoutSafe.left), Math.max(stable.top, cutoutSafe.top),
                Math.max(stable.right, cutoutSafe.right), 0);
    }

    void setSearchAvailable(boolean available) {
        searchAvailable = available;
        controls();
    }

    /**
     * Opening search hides every control and shows the search bar, which from then on takes
     * touches; closing brings the controls back. The caller's next show places the bar.
     */
    void setSearching(boolean value) {
        searching = value;
        searchBar.setVisibility(value ? VISIBLE : GONE);
        searchBar.interactive(value);
        controls();
    }

    private void controls() {
        int visibility = searching ? INVISIBLE : VISIBLE;
        for (View control : new View[] {back, title, basic, detailed}) control.setVisibility(visibility);
        // An unavailable search button gives its room to the title.
        search.setVisibility(!searchAvailable ? GONE : visibility);
    }

    /**
     * The title follows the page: the page-number size for the reader's font size, in CSS pixels
     * that the page draws at one per dp, scaled by the page's text zoom.
     */
    void typography(ReaderOptions options, int zoomPercent) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                ReaderTypography.pageNumberSize(options.fontSize) * zoomPercent / 100f);
    }

    /**
     * Fills the bar with the paper and tints the title and the two glyphs with its ink; the gears
     * keep their white pill. The search bar takes the same paper.
     */
    void color(int paper) {
        setBackgroundColor(paper);
        int ink = ReadingPanels.ink(paper);
        title.setTextColor(ink);
        back.setColorFilter(ink);
        search.setColorFilter(ink);
        searchBar.color(paper);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int end = width - getPaddingRight();
        start = getPaddingLeft();
        int ribbon = ribbonRight.getAsInt();
        // A ribbon in the left half hangs at the left margin and pushes the left controls to its
        // right; one on the spine of a spread leaves them at the edge.
        if (ribbon < width / 2) start = Math.max(start, ribbon);
        back.measure(exact(dp(48)), exact(dp(48)));
        search.measure(exact(dp(48)), exact(dp(48)));
        basic.measure(exact(dp(56)), exact(dp(48)));
        detailed.measure(exact(dp(56)), exact(dp(48)));
        // From the right: detailed, basic, a 48dp slot for the speech button, then search.
        searchLeft = end - dp(56) * 2 - dp(48) * 2;
        titleLeft = start + dp(48) + dp(4);
        int titleRight = (search.getVisibility() == GONE ? searchLeft + dp(48) : searchLeft) - dp(4);
        title.measure(exact(Math.max(0, titleRight - titleLeft)),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        searchBar.measure(exact(Math.max(0, end - getPaddingLeft() - dp(16))),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int row = Math.max(dp(56), title.getMeasuredHeight() + dp(8));
        setMeasuredDimension(width, getPaddingTop() + row + getPaddingBottom());
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int rowTop = getPaddingTop();
        int row = getHeight() - getPaddingTop() - getPaddingBottom();
        place(back, start, rowTop, row);
        place(title, titleLeft, rowTop, row);
        place(search, searchLeft, rowTop, row);
        place(basic, searchLeft + dp(48) * 2, rowTop, row);
        place(detailed, searchLeft + dp(48) * 2 + dp(56), rowTop, row);
        place(searchBar, getPaddingLeft() + dp(8), rowTop, row);
    }

    /** Puts a child at its measured size at x, centred in the row. */
    private static void place(View child, int x, int rowTop, int row) {
        int y = rowTop + (row - child.getMeasuredHeight()) / 2;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int exact(int value) { return MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY); }
}
