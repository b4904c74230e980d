/*
 * Shows a bookcase-style library in three modes: "shelves" packs several covers per row, "authors"
 * gives each author group one horizontally scrolling shelf, and "list" shows one book per row with
 * its description. show() takes each new book list and either rebuilds the rows, or keeps the
 * painted rows and marks them stale in pendingRows, flushing them on the next touch, key, scroll
 * or selection change. When vertical scrolling stops in the shelf modes, the list snaps to a row
 * boundary. Scroll positions are kept per mode, and author shelf offsets per author, so
 * relayout(), save() and restore() can bring them back.
 */
package me.seltedor.ibouquiniste.libraryui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import me.seltedor.ibouquiniste.R;
import me.seltedor.ibouquiniste.UiMotion;
import me.seltedor.ibouquiniste.core.AuthorShelves;
import me.seltedor.ibouquiniste.core.LibraryLayout;
import me.seltedor.ibouquiniste.library.BookStore;

public final class ClassicLibraryView extends FrameLayout {
    private final LibraryArtwork artwork;
    private final Consumer<BookStore.Book> open, menu;
    private final ListView list;
    private final TextView empty;
    /**
     * Rows adapter that builds shelf or list rows from books, authors and geometry, all read at
     * getView time.
     */
    private final Rows adapter = new Rows();
    /**
     * Saved first position per mode key. Shelves mode stores a book index and the other modes
     * store a row index; see remember().
     */
    private final Bundle scroll = new Bundle();
    /**
     * Horizontal offset of each author shelf in units of geometry.step(), keyed by author key.
     * restore() and shelf() also read entries keyed by label.
     */
    private final Map<String, Float> horizontal = new HashMap<>();
    private LibraryLayout geometry;
    private List<BookStore.Book> books = Collections.emptyList();
    private List<AuthorShelves.Shelf<BookStore.Book>> authors = Collections.emptyList();
    private String mode = "shelves";
    /**
     * restoring is true from a relayout until the next posted frame, and blocks snapping and
     * remember(); pendingRows means the adapter data changed but rows were left unrefreshed.
     */
    private boolean loaded, restoring, filtered, pendingRows;
    /**
     * Bumped on every adapter refresh and stamped on each returned row, so isFullyRendered() can
     * tell current rows from stale ones.
     */
    private int rowsVersion;
    private ValueAnimator snap;
    /**
     * What each row view was built from. Weak keys let views the list drops leave the map without
     * explicit removal.
     */
    private final Map<View, RowState> paintedRows = new WeakHashMap<>();
    /**
     * Held as one instance so removeCallbacks can drop a queued settle before a new one is posted.
     */
    private final Runnable settle = this::settleShelves;

    public ClassicLibraryView(Context context, LibraryArtwork artwork, Consumer<BookStore.Book> open, Consumer<BookStore.Book> menu) {
        super(context);
        this.artwork = artwork;
        this.open = open;
        this.menu = menu;
        setTag("classic-library");
        setBackground(artwork.drawable("library.jpg"));

        list = new LibraryRows(context);
        list.setTag("library-rows");
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollBarEnabled(false);
        list.setOverScrollMode(OVER_SCROLL_NEVER);
        list.setAdapter(adapter);
        addView(list, new LayoutParams(-1, -1));

        empty = new TextView(context);
        empty.setTextColor(0xff543719);
        empty.setTextSize(18);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), dp(30), dp(24), dp(30));
        empty.setVisibility(GONE);
        addView(empty, new LayoutParams(-1, -2, Gravity.CENTER));

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                // Any start of scrolling shows the refreshed rows before the content moves.
                if (state != SCROLL_STATE_IDLE) publishPendingRows();
                if (state == SCROLL_STATE_IDLE) {
                    // Only one settle stays queued, posted so it runs after the list finishes its
                    // idle handling.
                    list.removeCallbacks(settle);
                    list.post(settle);
                } else if (state == SCROLL_STATE_TOUCH_SCROLL)
                    cancelSnap();
            }

            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Posted rather than run inside the scroll callback, so the adapter refresh
                // happens outside the list's own scroll handling.
                if (pendingRows) list.post(ClassicLibraryView.this::publishPendingRows);
            }
        });
    }

    /**
     * Drops a queued settle and stops any running snap. The update listener then stops moving the
     * list, and snap is null so settleShelves() may start again.
     */
    private void cancelSnap() {
        list.removeCallbacks(settle);
        if (snap != null) {
            snap.cancel();
            snap = null;
        }
    }

    /**
     * Scrolls the first visible row onto the list top when idle, using the first child's height as
     * the height of every row.
     */
    private void settleShelves() {
        if (restoring || mode.equals("list") || geometry == null || list.getChildCount() == 0 || snap != null) return;
        View first = list.getChildAt(0);
        int row = list.getFirstVisiblePosition();
        int top = first.getTop();
        // Moves forward a row if more than half the first row is hidden, clamped so the last
        // screen stays full. Example: row 3, top -70, height 120 gives target 4 and finish
        // -70+120=50; with top -40, target stays 3 and finish is -40.
        int target = Math.min(row + (-top > first.getHeight() / 2 ? 1 : 0), Math.max(0, adapter.getCount() - geometry.rows()));
        int finish = top + (target - row) * first.getHeight();
        if (finish == 0) return;
        snap = ValueAnimator.ofFloat(0f, 1f);
        snap.setDuration(260);
        snap.setInterpolator(new DecelerateInterpolator(2f));
        // Pins the target row at finish times the remaining fraction, so the offset eases from
        // where it now sits down to 0.
        snap.addUpdateListener(animation -> list.setSelectionFromTop(target,
                Math.round(finish * (1f - (float) animation.getAnimatedValue()))));
        snap.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { snap = null; }
        });
        snap.start();
    }
    /**
     * A finger landing flushes stale rows and stops a snap, so the user grabs a list that is at
     * rest and current.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            publishPendingRows();
            cancelSnap();
        }
        return super.dispatchTouchEvent(event);
    }
    @Override protected void onDetachedFromWindow() {
        cancelSnap();
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public LibraryLayout geometry() {
        return geometry;
    }

    public ListView rows() {
        return list;
    }

    public String mode() {
        return mode;
    }

    /**
     * Applies a new book list. A reset drops the saved scroll for the new mode and all shelf
     * offsets. Same mode and filter keep the rows painted. Identical painted content leaves the
     * screen alone.
     */
    public void show(List<BookStore.Book> value, String nextMode, boolean isFiltered, boolean reset) {
        // Rows can be kept only when the view already shows data in the same mode and filter state
        // and no reset was asked for.
        boolean retainedRows = loaded && !reset && mode.equals(nextMode) && filtered == isFiltered;
        boolean sameOrder = retainedRows && sameRows(books, value, nextMode);
        boolean modeChanged = !loaded || !mode.equals(nextMode);
        boolean filterChanged = !loaded || filtered != isFiltered;
        // Saves the old position before books changes, because remember() reads the list as laid
        // out for the old data.
        if (!sameOrder) remember();
        // Stored even when nothing repaints, so current() gives click and menu callbacks the
        // newest Book values.
        books = List.copyOf(value);
        if (sameOrder) return;
        loaded = true;
        filtered = isFiltered;
        mode = nextMode;
        authors = AuthorShelves.group(value, BookStore.Book::author, BookStore.Book::id,
                getContext().getString(R.string.unknown_author),
                getResources().getConfiguration().getLocales().get(0));
        if (filterChanged) empty.setText(R.string.no_matching_books);
        // The empty message appears only for a filtered search with no results; an unfiltered
        // empty library shows empty shelves instead.
        UiMotion.visibility(empty, isFiltered && value.isEmpty(), GONE);
        if (modeChanged) list.setBackgroundColor(nextMode.equals("list") ? Color.WHITE : Color.TRANSPARENT);
        if (reset) {
            // Runs after mode has been set to nextMode, so it clears the position of the mode
            // being entered.
            scroll.remove(mode);
            horizontal.clear();
            paintedRows.clear();
        }
        // Keeps existing rows. If the visible rows and row count already match the new data, the
        // refresh waits for the next interaction; otherwise it runs now.
        if (retainedRows && geometry != null && list.getChildCount() > 0) {
            pendingRows = true;
            if (!sameVisibleRows() || adapter.getCount() != list.getCount()) publishPendingRows();
            return;
        }
        relayout();
    }

    /**
     * Builds the content a row at this position would show now. Positions past the content, the
     * padding rows from getCount(), get no books. Example: shelves with 4 columns, position 2
     * covers books 8 to 11, cut at books.size().
     */
    private RowState rowState(int position) {
        String authorKey = "", authorLabel = "";
        List<BookStore.Book> values;
        if (mode.equals("authors")) {
            if (position < authors.size()) {
                AuthorShelves.Shelf<BookStore.Book> shelf = authors.get(position);
                authorKey = shelf.key();
                authorLabel = shelf.label();
                values = shelf.books();
            } else values = Collections.emptyList();
        } else {
            int start = mode.equals("list") ? position : position * geometry.columns();
            int end = Math.min(books.size(), start + (mode.equals("list") ? 1 : geometry.columns()));
            values = start < books.size() ? books.subList(start, end) : Collections.emptyList();
        }
        return new RowState(mode, position, authorKey, authorLabel, values);
    }

    /**
     * Rows with no recorded state, a null first, never match, so views not built by getView are
     * always rebuilt.
     */
    private static boolean sameRow(RowState first, RowState second) {
        return first != null && first.mode().equals(second.mode())
                && first.position() == second.position()
                && first.authorKey().equals(second.authorKey())
                && first.authorLabel().equals(second.authorLabel())
                && samePaintedRows(first.books(), second.books(), second.mode());
    }

    /**
     * True when every child that overlaps the list's height was painted from the same state it
     * would get now; rows fully scrolled out are ignored.
     */
    private boolean sameVisibleRows() {
        for (int index = 0; index < list.getChildCount(); index++) {
            View child = list.getChildAt(index);
            if (child.getBottom() <= 0 || child.getTop() >= list.getHeight()) continue;
            if (!sameRow(paintedRows.get(child), rowState(list.getFirstVisiblePosition() + index)))
                return false;
        }
        return true;
    }

    /**
     * Refreshes the adapter while keeping the first visible row and its pixel offset. pendingRows
     * is cleared first because setSelectionFromTop on LibraryRows calls back into this method.
     */
    private void publishPendingRows() {
        if (!pendingRows) return;
        pendingRows = false;
        int position = list.getFirstVisiblePosition();
        int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
        rowsVersion++;
        adapter.notifyDataSetChanged();
        list.setSelectionFromTop(position, top);
    }

    /**
     * Decides whether a new list would paint the same rows. In authors mode a different flat order
     * can still give identical groups, so both lists are grouped and compared shelf by shelf.
     */
    private boolean sameRows(List<BookStore.Book> previous, List<BookStore.Book> next, String nextMode) {
        if (samePaintedRows(previous, next, nextMode)) return true;
        if (!nextMode.equals("authors")) return false;
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        String unknown = getContext().getString(R.string.unknown_author);
        var previousAuthors = AuthorShelves.group(previous, BookStore.Book::author,
                BookStore.Book::id, unknown, locale);
        var nextAuthors = AuthorShelves.group(next, BookStore.Book::author,
                BookStore.Book::id, unknown, locale);
        if (previousAuthors.size() != nextAuthors.size()) return false;
        for (int index = 0; index < previousAuthors.size(); index++) {
            var before = previousAuthors.get(index);
            var after = nextAuthors.get(index);
            if (!before.key().equals(after.key()) || !before.label().equals(after.label())
                    || !samePaintedRows(before.books(), after.books(), nextMode))
                return false;
        }
        return true;
    }

    /**
     * Compares only the fields the rows show. The description counts only in list mode, the one
     * mode that displays it.
     */
    private static boolean samePaintedRows(List<BookStore.Book> previous, List<BookStore.Book> next, String nextMode) {
        if (previous.size() != next.size()) return false;
        for (int index = 0; index < previous.size(); index++) {
            BookStore.Book before = previous.get(index), after = next.get(index);
            if (before.id() != after.id() || !before.title().equals(after.title())
                    || !before.author().equals(after.author()) || !before.cover().equals(after.cover())
                    || before.read() != after.read()
                    || before.isNew() != after.isNew()
                    || (nextMode.equals("list") && !before.description().equals(after.description())))
                return false;
        }
        return true;
    }

    /**
     * Resolves a book by id in the latest list, so retained rows act on fresh data; an id no
     * longer present does nothing.
     */
    private void current(long id, Consumer<BookStore.Book> action) {
        for (var book : books) if (book.id() == id) {
            action.accept(book);
            return;
        }
    }

    /**
     * Reports whether the screen shows final content: layout is settled, every row carries the
     * current rowsVersion, and every on-screen cover has artwork. A filtered empty result counts
     * once the message has a size.
     */
    public boolean isFullyRendered() {
        if (!loaded || geometry == null || restoring) return false;
        if (books.isEmpty() && filtered) return empty.getWidth() > 0 && empty.getHeight() > 0;
        if (list.getChildCount() == 0 || list.isLayoutRequested()) return false;
        for (int index = 0; index < list.getChildCount(); index++) {
            if (!Integer.valueOf(rowsVersion).equals(list.getChildAt(index).getTag(R.id.library_row_version)))
                return false;
        }
        return rendered(list, new Rect());
    }

    private static boolean rendered(View view, Rect scratch) {
        // Hidden views never block.
        if (view.getVisibility() != VISIBLE) return true;
        if (view instanceof BookCoverView cover) {
            // Only covers with on-screen pixels must have their artwork ready;
            // laid-out tiles outside the viewport don't count.
            if (cover.getWidth() <= 0 || cover.getHeight() <= 0) return false;
            return !cover.getGlobalVisibleRect(scratch) || cover.isArtworkReady();
        }
        // Recurses depth-first and stops at the first cover not ready.
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++)
                if (!rendered(group.getChildAt(index), scratch)) return false;
        }
        return true;
    }

    /**
     * Stores the scroll position for the current mode. Shelves keep a book index so the position
     * survives a column change: row 5 at 4 columns saves 20, which restores to row 4 at 5 columns.
     */
    private void remember() {
        // Skipped while restoring, so a transient position during relayout never overwrites the
        // saved one.
        if (geometry == null || list.getChildCount() == 0 || restoring) return;
        int row = list.getFirstVisiblePosition();
        if (mode.equals("shelves")) scroll.putInt(mode, row * geometry.columns());
        else scroll.putInt(mode, row);
    }

    /**
     * Recomputes geometry from the padded width and rebuilds all rows, then scrolls to the saved
     * position. Nothing happens until the view has a size; onSizeChanged calls it again later.
     */
    private void relayout() {
        pendingRows = false;
        cancelSnap();
        if (getWidth() <= 0 || getHeight() <= 0) return;
        geometry = mode.equals("list")
                ? LibraryLayout.list(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight(), getResources().getDisplayMetrics().density)
                : LibraryLayout.fit(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight(), getResources().getDisplayMetrics().density,
                mode.equals("authors"));
        restoring = true;
        rowsVersion++;
        adapter.notifyDataSetChanged();
        int saved = scroll.getInt(mode, 0);
        int row = mode.equals("shelves") ? saved / geometry.columns() : saved;
        // Clamps the row so the last screen is full rather than ending in blank space.
        row = Math.min(row, Math.max(0, adapter.getCount() - geometry.rows()));
        list.setSelectionFromTop(row, 0);
        // Restoring ends a frame later, after the list has laid out at the restored position.
        list.post(() -> {
            restoring = false;
            invalidate();
        });
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width == oldWidth && height == oldHeight) return;
        remember();
        // Side padding is 1.2% of width with a 4dp floor; e.g. 1000px wide gives 12px.
        int padding = Math.max(dp(4), Math.round(width * .012f));
        setPadding(padding, 0, padding, 0);
        // Posted so relayout runs after the current layout pass, with the new padding in effect.
        post(this::relayout);
    }

    /**
     * Returns the per-mode positions plus a nested "horizontal" bundle of shelf offsets.
     */
    public Bundle save() {
        remember();
        var result = new Bundle(scroll);
        var values = new Bundle();
        horizontal.forEach(values::putFloat);
        result.putBundle("horizontal", values);
        return result;
    }

    /**
     * Merges saved positions and offsets; they take effect at the next relayout or shelf build.
     */
    public void restore(Bundle state) {
        if (state == null) return;
        scroll.putAll(state);
        var values = state.getBundle("horizontal");
        if (values != null) for (String key : values.keySet()) horizontal.put(key, values.getFloat(key));
    }

    /**
     * Routes tap and long-press through current() by id, not the captured Book, which may be
     * outdated.
     */
    private BookCoverView cover(BookStore.Book book) {
        return new BookCoverView(getContext(), artwork, book,
                () -> current(book.id(), open),
                () -> current(book.id(), menu));
    }

    /**
     * Builds one shelf row: covers at edge plus slot times step, and for authors a horizontal
     * scroller inset by edge with a label under it. Rows past the content are bare shelves.
     */
    private View shelf(int index) {
        FrameLayout row = new FrameLayout(getContext());
        boolean authorMode = mode.equals("authors");
        row.setTag(authorMode ? "author-shelf" : "book-shelf");
        int height = geometry.rowHeight(index);
        row.setLayoutParams(new AbsListView.LayoutParams(-1, height));
        row.setBackground(artwork.drawable(authorMode ? "author-shelf.jpg" : "shelf.jpg"));
        var rowBooks = books;
        int start = 0;
        String authorLabel = "";
        if (authorMode) {
            if (index >= authors.size()) return row;
            authorLabel = authors.get(index).label();
            rowBooks = authors.get(index).books();
        } else {
            start = index * geometry.columns();
            if (start >= books.size()) return row;
            rowBooks = books.subList(start, Math.min(books.size(), start + geometry.columns()));
        }
        int width = (int) Math.round(geometry.coverWidth());
        int coverHeight = (int) Math.round(geometry.coverHeight());
        int top = (int) Math.round(geometry.coverTop(index));
        FrameLayout content = new FrameLayout(getContext());
        int inset = authorMode ? (int) Math.round(geometry.edge()) : 0;
        // Width of the visible strip; in authors mode the scroller is inset by edge on each side.
        int perpendicular = geometry.width() - 2 * inset;
        // Content width is at least the viewport. Example in shelves mode: edge 10, cover 100,
        // step 120, 5 books gives 20+100+4*120=600.
        int strip = Math.max(perpendicular,
                (int) Math.round((authorMode ? 0 : geometry.edge() * 2)
                        + width + (rowBooks.size() - 1) * geometry.step()));
        for (int slot = 0; slot < rowBooks.size(); slot++) {
            var layout = new FrameLayout.LayoutParams(width, coverHeight);
            layout.leftMargin = (int) Math.round((authorMode ? 0 : geometry.edge()) + slot * geometry.step());
            layout.topMargin = top;
            content.addView(cover(rowBooks.get(slot)), layout);
        }
        if (authorMode) {
            String authorKey = authors.get(index).key();
            HorizontalScrollView scroller = new AuthorShelfScroller(getContext(), geometry.step());
            scroller.setTag("author-scroll-" + authorLabel);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.setOverScrollMode(OVER_SCROLL_NEVER);
            scroller.addView(content, new FrameLayout.LayoutParams(strip,
                    (int) Math.ceil(height * .82)));
            var viewport = new FrameLayout.LayoutParams(perpendicular,
                    (int) Math.ceil(height * .82));
            viewport.leftMargin = inset;
            row.addView(scroller, viewport);
            // The offset falls back from author key to author label, then to 0.
            float offset = horizontal.getOrDefault(authorKey,
                    horizontal.getOrDefault(authorLabel, 0f));
            double step = geometry.step();
            // Posted because before layout the scroller has no content width and scrollTo would
            // clamp to 0. Offsets are stored in steps: scrollX 360 at step 120 saves 3.0, which
            // restores to 450 if the step becomes 150.
            scroller.post(() -> scroller.scrollTo((int) (offset * step), 0));
            scroller.setOnScrollChangeListener((view, x, y, oldX, oldY) ->
                    horizontal.put(authorKey, (float) (x / step)));
            var label = new TextView(getContext());
            label.setTag("author-label-" + authorLabel);
            label.setText(getContext().getString(R.string.author_shelf_label, authorLabel,
                    getResources().getQuantityString(R.plurals.library_book_count,
                            rowBooks.size(), rowBooks.size())));
            label.setTypeface(artwork.sansBold);
            label.setTextColor(0xff775015);
            label.setShadowLayer(1, 0, dp(1), 0x99fff4c6);
            // Label size tracks row height in dp times 0.091, clamped to 14–23sp; e.g. 300px at
            // density 2 gives 13.65, so 14.
            label.setTextSize(Math.min(23f, Math.max(14f,
                    height / getResources().getDisplayMetrics().density * .091f)));
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(9), 0, dp(9), 0);
            var labelLayout = new FrameLayout.LayoutParams(-1,
                    height - (int) Math.floor(height * .84));
            labelLayout.gravity = Gravity.BOTTOM;
            row.addView(label, labelLayout);
        } else {
            row.addView(content, new FrameLayout.LayoutParams(-1, -1));
        }
        return row;
    }

    /**
     * Builds one list-mode row: a cover, an author and title line, and a description. A null book
     * gives a bare background row used as padding.
     */
    private View bookRow(BookStore.Book book, int index) {
        FrameLayout row = new FrameLayout(getContext());
        row.setBackground(artwork.drawable("list-row.jpg"));
        boolean wide = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        int height = geometry.rowHeight(index);
        row.setLayoutParams(new AbsListView.LayoutParams(-1, height));
        if (book == null) return row;
        row.setTag("book-list-" + book.id());
        int imageHeight = height - dp(4);
        // The cover fills the row height less 4dp, at a 146:196 width ratio; e.g. 196px high gives
        // 146px wide.
        int imageWidth = Math.round(imageHeight * 146f / 196f);
        var shadow = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        shadow.leftMargin = dp(4);
        row.addView(cover(book), shadow);
        var text = new LinearLayout(getContext());
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        // A blank author leaves only the quoted title.
        title.setText(book.author().isBlank() ? "\"" + book.title() + "\"" : book.author() + " — \"" + book.title() + "\"");
        title.setTextColor(Color.BLACK);
        title.setTypeface(artwork.sansBold);
        title.setTextSize(wide ? 16 : 14);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title, new LinearLayout.LayoutParams(-1, -2));
        TextView body = new TextView(getContext());
        body.setTag("book-description-" + book.id());
        body.setText(book.description());
        body.setTypeface(artwork.serif);
        body.setTextColor(Color.BLACK);
        body.setTextSize(wide ? 14 : 12);
        body.setPadding(0, dp(8), 0, 0);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setMaxLines(wide ? 4 : 3);
        text.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        var layout = new FrameLayout.LayoutParams(-1, -1);
        layout.leftMargin = imageWidth + dp(wide ? 15 : 9);
        layout.rightMargin = dp(8);
        layout.topMargin = layout.bottomMargin = dp(6);
        row.addView(text, layout);
        row.setOnClickListener(v -> current(book.id(), open));
        row.setOnLongClickListener(v -> {
            current(book.id(), menu);
            return true;
        });
        return row;
    }

    /**
     * Snapshot of what a row view shows, kept in paintedRows and compared with sameRow.
     */
    private record RowState(String mode, int position, String authorKey, String authorLabel,
                            List<BookStore.Book> books) { }

    /**
     * ListView that flushes pending rows before any selection change, accessibility action,
     * generic motion or key press, so the list never moves over outdated rows.
     */
    private final class LibraryRows extends ListView {
        LibraryRows(Context context) {
            super(context);
        }

        @Override public void setSelectionFromTop(int position, int y) {
            publishPendingRows();
            super.setSelectionFromTop(position, y);
        }

        @Override public void setSelection(int position) {
            publishPendingRows();
            super.setSelection(position);
        }

        @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
            publishPendingRows();
            return super.performAccessibilityAction(action, arguments);
        }

        @Override public boolean onGenericMotionEvent(MotionEvent event) {
            publishPendingRows();
            return super.onGenericMotionEvent(event);
        }

        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) publishPendingRows();
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Adapter that serves shelf or list rows on demand from the view's current fields.
     */
    private final class Rows extends BaseAdapter {
        @Override public int getCount() {
            if (geometry == null) return 0;
            // Row counts never drop below geometry.rows(), so a short library still fills the
            // screen with empty shelves.
            if (mode.equals("list")) return Math.max(geometry.rows(), books.size());
            int contentRows = mode.equals("authors") ? authors.size()
                    : (books.size() + geometry.columns() - 1) / geometry.columns();
            return Math.max(geometry.rows(), contentRows);
        }

        @Override public Object getItem(int position) {
            return position;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public boolean isEnabled(int position) {
            return true;
        }

        @Override public View getView(int position, View old, ViewGroup parent) {
            RowState state = rowState(position);
            // A recycled view that already paints the right content is reused as-is and only
            // restamped, so isFullyRendered sees it as current.
            if (old != null && sameRow(paintedRows.get(old), state)) {
                old.setTag(R.id.library_row_version, rowsVersion);
                return old;
            }
            View row = mode.equals("list")
                    ? bookRow(position < books.size() ? books.get(position) : null, position)
                    : shelf(position);
            row.setTag(R.id.library_row_version, rowsVersion);
            paintedRows.put(row, state);
            return row;
        }
    }
}
