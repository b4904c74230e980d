/*
 * Shows a two-mode book list, cloud storage or local library, with a search field and a round
 * transfer button on each row, and passes taps, long presses and button presses out through
 * Actions. The owner calls books() to load both lists, loading() to show the spinner and
 * progress() to report transfers. Every change to the mode, the query or the lists goes through
 * filter(), which rebuilds visible from the current list and makes the Rows adapter redraw.
 * Transfer state lives in the progress map keyed by md5, so rows rebuilt by the adapter pick it up
 * again.
 */
package me.seltedor.ibouquiniste.cloudui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import me.seltedor.ibouquiniste.R;
import me.seltedor.ibouquiniste.UiMotion;
import me.seltedor.ibouquiniste.network.CloudClient;

/** Cloud storage and local library list with search and per-book transfer buttons. */
public final class CloudLibraryView extends LinearLayout {
  /** Callbacks called by the list UI. */
  public interface Actions {
    /**
     * Called with true from a row's button in local mode, and with false from a storage-mode
     * button or from a tap on an unavailable storage row.
     */
    void transfer(boolean uploading, String md5);

    /**
     * Called when a local row, or a storage row whose book is available, is tapped.
     */
    void open(String md5);

    /** Removes a remote copy. */
    void delete(String md5);
  }

  /** One list row: a book and whether it is available. */
  public record Item(CloudClient.RemoteBook book, boolean available) {}

  /**
   * Serves a header row at position 0 and then one row per element of visible.
   */
  private final Rows adapter = new Rows();
  private final Actions actions;
  private final Typeface textFace;
  private final EditText search;
  private final ProgressBar loading;
  private final ListView list;
  /**
   * Both source lists start empty and are replaced only by books().
   */
  private List<Item> remote = List.of();
  private List<Item> local = List.of();
  /**
   * Subset of local or remote, chosen by localMode, whose books match query; read by the adapter
   * on every redraw.
   */
  private List<Item> visible = List.of();
  /**
   * Outlives the row views, so a row built later still shows the transfer state reported earlier.
   */
  private final Map<String, TransferProgress> progress = new HashMap<>();
  /**
   * Stays false until the first books() call, so the storage header shows an empty label instead
   * of a count of zero while nothing has loaded.
   */
  private boolean remoteLoaded;
  private boolean localMode;
  private String query = "";

  public CloudLibraryView(Context context, Actions actions) {
    super(context);
    this.actions = actions;
    textFace = Typeface.createFromAsset(context.getAssets(), "fonts/firasans/regular.ttf");
    search = new EditText(context);
    setOrientation(VERTICAL);
    setBackgroundColor(Color.WHITE);
    var toolbar = new LinearLayout(context);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.addView(
        segments(
            context,
            new String[] {context.getString(R.string.cloud_storage), context.getString(R.string.cloud_local)},
            Color.GRAY,
            segment -> {
              // Segment 0 is storage and segment 1 is local, which matches localMode starting
              // false with the first segment drawn as selected.
              localMode = segment == 1;
              filter();
            }),
        new LinearLayout.LayoutParams(0, dp(25), 1));
    var find = text("⌕", 28, Typeface.DEFAULT);
    find.setGravity(Gravity.CENTER);
    find.setTag("cloud-search-toggle");
    find.setContentDescription(context.getString(R.string.search));
    // The tap flips the search field's visibility as reported by UiMotion, and searching() also
    // shows or hides the keyboard.
    find.setOnClickListener(ignored -> searching(!UiMotion.targetVisible(search)));
    toolbar.addView(find, new LinearLayout.LayoutParams(dp(30), dp(30)));
    addView(toolbar, new LinearLayout.LayoutParams(-1, dp(30)));
    search.setTag("cloud-search");
    search.setSingleLine(true);
    search.setTextSize(14);
    search.setTextColor(Color.BLACK);
    search.setHint(R.string.search);
    search.setPadding(dp(5), 0, dp(5), 0);
    search.setBackground(border(Color.WHITE, Color.LTGRAY, dp(5)));
    search.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    search.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The Done key only closes the keyboard; returning true consumes the action so the editor does
    // nothing else with it.
    search.setOnEditorActionListener(
        (ignored, action, event) -> {
          hideKeyboard();
          return true;
        });
    search.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Filters on every keystroke, including the setText("") in searching(false), which
            // brings back the unfiltered list.
            query = text.toString();
            filter();
          }

          @Override
          public void afterTextChanged(Editable editable) {}
        });
    search.setVisibility(GONE);
    var searchLayout = new LinearLayout.LayoutParams(-1, dp(25));
    searchLayout.bottomMargin = dp(5);
    addView(search, searchLayout);
    loading = new ProgressBar(context);
    loading.setTag("cloud-loading");
    loading.setVisibility(GONE);
    addView(loading, new LayoutParams(-1, dp(32)));
    list = new ListView(context);
    list.setTag("cloud-list");
    list.setDivider(null);
    list.setCacheColorHint(0);
    list.setAdapter(adapter);
    list.setOnScrollListener(
        new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(AbsListView view, int state) {
            // Closes the keyboard as soon as the user starts dragging the list with a finger.
            if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) hideKeyboard();
          }

          @Override
          public void onScroll(AbsListView view, int first, int visible, int total) {}
        });
    // Zero height with weight 1 lets the list take whatever height the toolbar, search field and
    // spinner leave.
    addView(list, new LayoutParams(-1, 0, 1));
  }

  public void loading(boolean value) {
    UiMotion.visibility(loading, value, GONE);
  }

  /** Replaces both lists and refreshes the visible rows. */
  public void books(List<Item> storage, List<Item> library) {
    remoteLoaded = true;
    // List.copyOf gives immutable copies, so later changes to the caller's lists do not reach this
    // view, and a null element throws NullPointerException.
    remote = List.copyOf(storage);
    local = List.copyOf(library);
    filter();
  }

  public void progress(String md5, TransferProgress value) {
    // Records compare by value, so a repeated identical report causes no redraw or animation
    // restart.
    if (Objects.equals(progress.get(md5), value)) return;
    if (value == null) progress.remove(md5);
    else progress.put(md5, value);
    // Only a row that is built right now is updated; rows built later read the map in getView.
    var button = list.findViewWithTag("cloud-transfer-" + md5);
    if (button instanceof TransferButton view) view.bind(value, true);
  }

  public void clearProgress() {
    // Iterates over a copy of the keys because progress(md5, null) removes entries from the map
    // during the loop.
    for (String md5 : List.copyOf(progress.keySet())) progress(md5, null);
  }

  public boolean localMode() {
    return localMode;
  }

  public String query() {
    return query;
  }

  /** Returns the rows currently shown, after filtering. */
  public List<Item> visibleBooks() {
    return visible;
  }

  /**
   * Hiding also empties the text, and the text watcher then resets query and refilters.
   */
  public void searching(boolean value) {
    UiMotion.bounds(this);
    UiMotion.visibility(search, value, GONE, () -> UiMotion.bounds(this));
    if (value) {
      search.requestFocus();
      var manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      manager.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
    } else {
      search.setText("");
      hideKeyboard();
    }
  }

  public void hideKeyboard() {
    var manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    manager.hideSoftInputFromWindow(getWindowToken(), 0);
    search.clearFocus();
  }

  /**
   * The header count is not affected by the query; only the book rows are filtered.
   */
  private void filter() {
    UiMotion.change(this);
    visible =
        (localMode ? local : remote)
            .stream().filter(item -> item.book().matches(query)).collect(Collectors.toList());
    adapter.notifyDataSetChanged();
    UiMotion.listChanged(list);
  }

  private int dp(float value) {
    // Converts density-independent units to pixels, rounding to the nearest pixel: at density 2.0,
    // dp(25) gives 50.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, float size, Typeface face) {
    var view = new TextView(getContext());
    view.setText(value);
    view.setTextColor(Color.BLACK);
    view.setTextSize(size);
    view.setTypeface(face);
    view.setIncludeFontPadding(false);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  /** Builds a segmented control; the selected segment is filled with the given color. */
  public static LinearLayout segments(
      Context context, String[] labels, int color, IntConsumer selected) {
    var group = new LinearLayout(context);
    // The radius 8 goes straight to border(), so it is in pixels, not dp.
    group.setBackground(border(Color.WHITE, color, 8));
    // Clips the segment backgrounds to the rounded outline of the group's border.
    group.setClipToOutline(true);
    for (int index = 0; index < labels.length; index++) {
      var segment = new TextView(context);
      segment.setText(labels[index]);
      segment.setTextSize(12);
      segment.setGravity(Gravity.CENTER);
      segment.setSingleLine(true);
      segment.setContentDescription(labels[index]);
      segment.setTextColor(index == 0 ? Color.WHITE : color);
      segment.setBackgroundColor(index == 0 ? color : Color.TRANSPARENT);
      segment.setSelected(index == 0);
      final int position = index;
      segment.setOnClickListener(
          ignored -> {
            // Restyles every child, not only the old and new choice, so exactly one segment ends
            // up selected.
            for (int child = 0; child < group.getChildCount(); child++) {
              var button = (TextView) group.getChildAt(child);
              button.setSelected(child == position);
              button.setTextColor(child == position ? Color.WHITE : color);
              button.setBackgroundColor(child == position ? color : Color.TRANSPARENT);
            }
            selected.accept(position);
          });
      group.addView(segment, new LinearLayout.LayoutParams(0, -1, 1));
    }
    return group;
  }

  public static GradientDrawable border(int fill, int stroke, int radius) {
    var drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(radius);
    // The stroke is one pixel wide whatever the screen density.
    drawable.setStroke(1, stroke);
    return drawable;
  }

  private final class Rows extends BaseAdapter {
    @Override
    public int getCount() {
      // One extra position for the header row, so an empty filter still shows the count.
      return visible.size() + 1;
    }

    @Override
    public Object getItem(int position) {
      return position == 0 ? null : visible.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public boolean isEnabled(int position) {
      // The header cannot be clicked or selected; areAllItemsEnabled must return false for
      // ListView to ask about each position.
      return position > 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
      if (position == 0) {
        // Counts the whole current list, not the filtered rows.
        int count = (localMode ? local : remote).size();
        var label =
            text(
                (localMode || remoteLoaded)
                    ? getContext().getString(R.string.cloud_count, count)
                    : "",
                14,
                Typeface.create("sans-serif", Typeface.BOLD));
        label.setTag("cloud-count");
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(false);
        label.setLayoutParams(new AbsListView.LayoutParams(-1, dp(40)));
        return label;
      }
      // Book rows start at position 1 because of the header.
      final var item = visible.get(position - 1);
      final var book = item.book();
      var row = new LinearLayout(getContext());
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setTag("cloud-row-" + book.md5());
      // The first book, at position 1, gets the grey shade, and then rows alternate.
      row.setBackgroundColor(position % 2 == 1 ? Color.rgb(242, 242, 242) : Color.WHITE);
      row.setLayoutParams(
          new AbsListView.LayoutParams(
              -1, dp(Math.max(40, 40f * getResources().getConfiguration().fontScale))));
      var labels = new LinearLayout(getContext());
      labels.setOrientation(VERTICAL);
      labels.setPadding(dp(10), 0, 0, dp(5));
      var title = text(book.heading(), 14, textFace);
      title.setTag("cloud-title-" + book.md5());
      title.setTextColor(item.available() ? Color.DKGRAY : Color.BLACK);
      var filenameText = text(book.filename(), 10, textFace);
      filenameText.setTag("cloud-filename-" + book.md5());
      labels.addView(title, new LayoutParams(-1, 0, 4));
      labels.addView(filenameText, new LayoutParams(-1, 0, 3));
      row.addView(labels, new LayoutParams(0, -1, 1));
      var transfer = new TransferButton(getContext(), localMode, item);
      transfer.setTag("cloud-transfer-" + book.md5());
      // Restores any stored transfer state without animating, since the row is new.
      transfer.bind(progress.get(book.md5()), false);
      transfer.setOnClickListener(ignored -> actions.transfer(localMode, book.md5()));
      row.addView(transfer, new LayoutParams(dp(40), -1));
      // Remote rows that are not available start a download instead of opening.
      row.setOnClickListener(
          ignored -> {
            if (localMode || item.available()) actions.open(book.md5());
            else actions.transfer(false, book.md5());
          });
      // Long press deletes the remote copy, so it is wired only in storage mode.
      if (!localMode)
        row.setOnLongClickListener(
            ignored -> {
              actions.delete(book.md5());
              return true;
            });
      return row;
    }
  }

  private final class TransferButton extends View {
    /**
     * Length in milliseconds of the sweep from the old fraction to the new one.
     */
    private static final long ANIMATION_MS = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean up;
    private final Item item;
    private TransferProgress state;
    /**
     * from and target are the ends of the arc's current animation, which started at measuredAt in
     * uptime milliseconds.
     */
    private float from;
    private float target;
    private long measuredAt;

    TransferButton(Context context, boolean up, Item item) {
      super(context);
      this.up = up;
      this.item = item;
      setFocusable(true);
    }

    private float fractionAt(long now) {
      // Returns the fraction to draw at now by linear steps toward target: from 0.2 to 0.6, after
      // 50 ms the ratio is 0.5 and the result is 0.4.
      if (from == target) return target;
      float ratio = Math.min(1, (now - measuredAt) / (float) ANIMATION_MS);
      return from + (target - from) * ratio;
    }

    void bind(TransferProgress value, boolean animate) {
      long now = SystemClock.uptimeMillis();
      // -1 means idle or no known fraction; then from and target are left as they were.
      float target = value == null ? -1 : value.fraction();
      if (target >= 0) {
        // Animates from the arc as drawn right now if the previous state had a known fraction,
        // otherwise from 0; without animation it jumps straight to target.
        from = animate ? (state != null && state.fraction() >= 0 ? fractionAt(now) : 0) : target;
        this.target = target;
        measuredAt = now;
      }
      state = value;
      var title = item.book().filename();
      boolean canCancel = value != null && value.manual();
      // Clickable when idle, or when the transfer is manual and so can be cancelled.
      setEnabled(value == null || canCancel);
      // Hidden but keeping its space while the book is available and idle.
      setVisibility(item.available() && value == null ? INVISIBLE : VISIBLE);
      int action = canCancel ? R.string.cancel : up ? R.string.upload : R.string.download;
      setContentDescription(getContext().getString(action) + ": " + title);
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The ring has a radius of 12dp around the center of the view.
      float center = getWidth() / 2f, middle = getHeight() / 2f, radius = dp(12);
      paint.setColor(Color.BLACK);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(1));
      canvas.drawCircle(center, middle, radius, paint);
      if (state != null) {
        long now = SystemClock.uptimeMillis();
        float known = state.fraction();
        float start, sweep;
        boolean animating;
        if (known >= 0) {
          start = -90;
          sweep = 360 * fractionAt(now);
          // Keeps redrawing only until the 100 ms sweep ends.
          animating = from != target && now - measuredAt < ANIMATION_MS;
        } else {
          // With no known fraction, an 84-degree arc spins once every 1200 ms: at now % 1200 = 300
          // it starts at 0 degrees, at three o'clock.
          start = -90 + (now % 1200L) * 360f / 1200f;
          sweep = 84;
          animating = true;
        }
        paint.setStrokeWidth(dp(2));
        canvas.drawArc(
            center - radius, middle - radius, center + radius, middle + radius, start, sweep, false, paint);
        if (state.manual()) {
          // Square marks a cancellable transfer.
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(center - dp(3), middle - dp(3), center + dp(3), middle + dp(3), paint);
        }
        // Schedules the next frame while the arc is moving; idle or finished states stop the
        // redraw loop.
        if (animating) postInvalidateOnAnimation();
        return;
      }
      // When idle, draws an arrow that points up for upload and down for download; the sign of
      // vertical flips the shaft and wings.
      float vertical = up ? -1 : 1, shaft = dp(6), wing = dp(5);
      canvas.drawLine(center, middle - shaft * vertical, center, middle + shaft * vertical, paint);
      canvas.drawLine(
          center - wing,
          middle + dp(1) * vertical,
          center,
          middle + shaft * vertical,
          paint);
      canvas.drawLine(
          center + wing,
          middle + dp(1) * vertical,
          center,
          middle + shaft * vertical,
          paint);
    }
  }
}
