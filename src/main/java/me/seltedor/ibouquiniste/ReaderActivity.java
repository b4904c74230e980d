/*
 * Runs the reading screen for one book. It loads the book record and its prepared content off the
 * main thread, builds the header, progress panel, navigation and speech controls, and shows pages
 * through an image viewer or a text viewer. For text, the page at the saved position is first laid
 * out from a small excerpt of an indexed page source inside a provisional frame, so it can be
 * shown and turned before the full text surface exists. Control passes to the full surface once it
 * shows the same page boundary; style, font and rotation changes reuse that excerpt path as a
 * reflow. Revision and ticket counters tag each asynchronous result, so results from an older
 * opening, reflow, search, bookmark read or position save are dropped on the main thread.
 */
package me.seltedor.ibouquiniste;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.BookSearch;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.core.ReaderOptions;
import me.seltedor.ibouquiniste.core.ReaderTypography;
import me.seltedor.ibouquiniste.formats.IndexedPageSource;
import me.seltedor.ibouquiniste.formats.SafeFiles;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.Settings;
import me.seltedor.ibouquiniste.reader.BrightnessGestureFrame;
import me.seltedor.ibouquiniste.reader.ImageReaderView;
import me.seltedor.ibouquiniste.reader.OpeningPages;
import me.seltedor.ibouquiniste.reader.SpeechController;
import me.seltedor.ibouquiniste.reader.TextReaderView;
import me.seltedor.ibouquiniste.settingsui.ClassicSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background work reports back through runOnUiThread or the main-looper handler. Each callback
 * rechecks alive and its own ticket before touching the fields below.
 */
public final class ReaderActivity extends UiActivity {
  private BookStore.Book book;
  /**
   * Set when the prepared content arrives. Asynchronous callbacks compare the document they
   * captured with this field, so work started for an older document is dropped.
   */
  private BookDocument document;
  /**
   * Full text surface. During a priority opening it may be null or still preparing while a
   * ReflowPage frame shows the page; turn() sends turns to it only when no priority opening or
   * reflow is pending.
   */
  private TextReaderView text;
  private ImageReaderView images;
  private ReadingNavigation navigation;

  /**
   * Filters events from one full text surface. Events from a surface that is no longer the current
   * text are ignored, and while a priority opening or reflow runs most events are held back so the
   * provisional frame stays in charge.
   */
  private final class TextSurfaceEvents implements TextReaderView.Listener {
    /**
     * The plain activity callbacks; this wrapper forwards to them only when its gating allows.
     */
    private final TextReaderView.Listener callbacks = textSurfaceCallbacks();
    private final TextReaderView owner;
    TextSurfaceEvents(TextReaderView owner) { this.owner = owner; }

    @Override public void position(Location location, double progress, int page, int total) {
      // While the priority frame is shown, only positions at the frame's own start boundary get
      // through; positions elsewhere come from the full surface laying out around a different
      // page.
      if (owner != text || (priorityOpening && priorityUpper != null && !location.equals(priorityUpper))) return;
      // The full surface knows the real page number, so it is cached for the priority location and
      // pushed into the frame in place of the estimated one.
      if (priorityOpening && priorityUpper != null && page > 0) {
        rememberPriorityNumber(priorityUpper, page, total);
        if (priorityFrame != null) priorityFrame.number(page, total);
      }
      // With no reflow pending the position is passed on. During a reflow a report at the reflow
      // start is dropped, while a report elsewhere is forwarded and reflowSurface runs again, so
      // the excerpt reflow is rebuilt from the current boundary.
      if (reflowUpper == null) {
        callbacks.position(location, progress, page, total);
      }
      else if (!location.equals(reflowUpper)) {
        callbacks.position(location, progress, page, total);
        reflowSurface();
      }
    }
    /**
     * The formatting callback resets readiness and clears the page labels, so it is suppressed
     * during a reflow and while the priority frame is visible, where those labels belong to the
     * frame.
     */
    @Override public void formatting() {
      if (owner == text
          && reflowUpper == null
          && (!priorityOpening || priorityFrame == null)) callbacks.formatting();
    }
    @Override public void controls() { if (owner == text) callbacks.controls(); }
    @Override public void link(String href) { if (owner == text) callbacks.link(href); }
    @Override public void note(String content) { if (owner == text) callbacks.note(content); }
    @Override public void quote(String selected, Location location) { if (owner == text) callbacks.quote(selected, location); }
    @Override public void ready() {
      // Handoff check: the full surface must have its first page, a priority frame must exist, and
      // the full surface's visible end must equal priorityEnd after canonicalBoundary, so both
      // layouts end the page at the same place.
      if (owner == text && priorityOpening && priorityFrame != null && owner.isFirstPageReady()) {
        // A pending backward-turn request waits for the full surface to show this page, so it is
        // retried on every ready event.
        if (priorityBackRequest != null) { Runnable back = priorityBackRequest; back.run(); }
        var currentEnd = owner.visibleEndLocation();
        var atBoundary = canonicalBoundary(currentEnd).equals(canonicalBoundary(priorityEnd));
        // Once the boundaries match and no opening animation remains, preparation resumes unless
        // the settings dialog is showing.
        if (atBoundary && opening == null) owner.deferPreparation(settingsDialog != null && settingsDialog.isShowing());
        // With animation "none" no turn images are needed; otherwise both the forward and the
        // backward turn image of the full surface must be prepared before handoff.
        var imagePagesReady = "none".equals(options.animation) || owner.isTurnPrepared(1) && owner.isTurnPrepared(-1);
        if (opening == null && priorityFrame.canHandoff() && atBoundary && imagePagesReady) handoffPriorityText();
      }
      // Turns queued while the frame was shown may now be replayable, for example a backward turn
      // that needed the full surface.
      if (owner == text && priorityOpening) drainPriorityTurn();
      // The normal ready callback, and the replay of queued turns below, run only after the
      // priority opening and any reflow have ended.
      if (owner == text && reflowUpper == null && !priorityOpening && owner.isFirstPageReady()) callbacks.ready();
      while (owner == text && reflowUpper == null && !priorityOpening && !reflowTurns.isEmpty()) turn(reflowTurns.removeFirst());
    }
    @Override public void turnImageReady() {
      // A turn image becoming ready can satisfy the last handoff condition, so the ready check is
      // rerun.
      if (owner == text && priorityOpening && owner.isFirstPageReady()) ready();
    }
    @Override public void speechSeek(Location location) {
      if (owner == text) callbacks.speechSeek(location);
    }
    @Override public void speechPageChanged(Location location) {
      if (owner == text) callbacks.speechPageChanged(location);
    }
  }
  private TextView status, pageNumber;
  private View loading;
  private ReadingProgressPanel bottom;
  private ReadingHeader top;
  private StartupCover startup;
  private ReadingSpeechControl speechControl;
  private ReadingSearchBar searchBar;
  private SeekBar progress;
  private Settings settings;
  private ReaderOptions options;
  private SpeechController speech;
  private ReadingSpeechSession speechSession;
  private ClassicSettings settingsDialog;
  private Location location = Location.START;
  /**
   * controls tracks whether the header and bottom panel are shown. ready means the current surface
   * accepts navigation. priorityOpening is true while an excerpt-based frame stands in for the
   * full text surface.
   */
  private boolean controls = true, resumed, ready, bookmarksLoaded, bookmarkPending, priorityOpening;
  /**
   * rightBack records a predictive back swipe from the right edge, which turns forward instead of
   * leaving. cloudPlacement makes the next position report adopt the location as already stored
   * instead of saving it.
   */
  private boolean rightBack, progressTracking, cloudPlacement, indexedReflow, coldLaunch;
  private boolean searchOpen, searchOutsideGesture, restoreControlsAfterRotation;
  private Location searchOrigin, searchReturnTarget;
  private int searchReturnRevision;
  /**
   * The excerpt read for the current page; starting a new one cancels the previous read.
   */
  private Future<?> currentPageRead;
  private Future<?> searchTask;
  private BookStore store;
  private ReflowPage priorityFrame, pendingPriorityFrame;
  private Runnable priorityBackRequest;
  private Location priorityBackTarget;
  /**
   * priorityRevision is the ticket for everything the priority path builds: changing it
   * invalidates pending excerpt reads, frame presentations and neighbour captures. fontRequest is
   * the request code onActivityResult matches.
   */
  private int priorityRevision, fontRequest = 44;
  private int renderedProgress, searchRevision, searchIndex = -1;
  private int renderedPage, renderedPages;
  private List<Location> searchHits = List.of();
  private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
  /**
   * No core threads and at most one worker, which is ended after ten idle seconds; with the
   * unbounded queue, current-page and neighbour excerpt reads run one at a time in submission
   * order.
   */
  private final ThreadPoolExecutor currentPageWorker = new ThreadPoolExecutor(
      0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
      r -> new Thread(r, "ibq-current-source"));
  private final Runnable searchChanged = this::findSearch;
  private List<BookStore.Mark> bookmarks = List.of();
  private final Handler positionHandler = new Handler(Looper.getMainLooper());
  private final Runnable savePosition = this::persistPosition;
  /**
   * Posted three seconds after controls appear; it does nothing while the progress bar is being
   * dragged.
   */
  private final Runnable hideControls = () -> {
    if (!progressTracking) {
      controls = false;
      showControls(true);
    }
  };
  private int positionSaveTicket;
  private long cloudReadTicket, bookmarkReadTicket;
  /**
   * persisted is the last location known to be stored; pendingSaveLocation is the one being saved
   * now, and it is null when no save is running.
   */
  private Location persisted, pendingSaveLocation;
  private double pendingProgress;
  private final Rect pageSafeInsets = new Rect();
  private long openedAt, contentRequestedAt, contentWorkerAt, contentLoadedMillis;
  private long bookLoadNanos, markupNanos, sourceIndexNanos;
  /**
   * Stays -1 until the first page becomes readable; only that first moment is kept.
   */
  private long firstReadableMillis = -1;
  private long surfaceCreateNanos;
  private long reflowRequestedMillis, reflowFullMillis, reflowPresentedMillis, reflowCurrentMillis;
  private int reflowRevision, reflowPublishedRevision;
  private boolean launchNeighbourCaptured, launchNeighbourCapturing;
  private IndexedPageSource pageSource;
  /**
   * Start location of the reflow in progress, or null when there is none.
   */
  private Location reflowUpper;
  /**
   * Start and end boundaries of the page the priority frame shows; priorityEnd stays null until
   * that page has been laid out.
   */
  private Location priorityUpper, priorityEnd;
  /**
   * Turn directions held while no surface can take them. They are replayed in order by
   * drainPriorityTurn, the full surface's ready event or handoffPriorityText.
   */
  private final ArrayDeque<Integer> reflowTurns = new ArrayDeque<>();
  /**
   * Start locations of pages left by forward turns in the priority frame, so a backward turn can
   * rebuild the previous page without the full surface.
   */
  private final ArrayDeque<Location> priorityHistory = new ArrayDeque<>();
  /**
   * For each start location, the bounds, excerpt size and end of a page already laid out, so
   * revisiting that page reuses its layout.
   */
  private final Map<Location, PriorityBounds> priorityBounds = new HashMap<>();
  /**
   * Insertion-ordered, so the first key is always the oldest entry; rememberPriorityNumber keeps
   * at most eleven.
   */
  private final Map<Location, PrintedNumber> priorityNumbers = new LinkedHashMap<>();
  /**
   * An unknown location gets page 0, which showPageNumber shows as no number; only the book start
   * defaults to page 1. A total of 0 means unknown.
   */
  private PrintedNumber priorityNumber(Location location) {
    return priorityNumbers.getOrDefault(location, new PrintedNumber(location.equals(Location.START) ? 1 : 0, 0));
  }
  /**
   * Non-positive pages are ignored. A put on an existing key keeps its old slot in the
   * LinkedHashMap, so eviction always removes the location stored longest ago, e.g. the twelfth
   * new location evicts the first.
   */
  private void rememberPriorityNumber(Location location, int page, int total) {
    if (page <= 0) return;
    priorityNumbers.put(location, new PrintedNumber(page, total));
    while (priorityNumbers.size() > 11) priorityNumbers.remove(priorityNumbers.keySet().iterator().next());
  }
  private record PrintedNumber(int page, int total) {}
  private String reflowCurrentTimings = "{}";
  private long priorityRequestedAt, priorityPresentedMillis;
  private String priorityTimings = "{}";
  /**
   * Kept in a field so the same listener object can later be attached, detached or checked with
   * owns on the shared speech session.
   */
  private final SpeechController.Listener speechListener =
      new SpeechController.Listener() {
        @Override public void range(Location start, int length) {
          if (text != null) text.followSpeech(start, length);
        }
        @Override public void state(boolean active) {
          if (text != null) text.setSpeechActive(active);
          if (speechControl != null) speechControl.setPlaying(active);
          // Starting speech also hides the controls.
          if (active) {
            controls = false;
            showControls(true);
          }
        }
        @Override public void error(String description) { if (alive) message(description); }
      };
  /**
   * Posted after a short delay by reflowSurface; it lays out the page at the reflow start, and the
   * value 8192 makes showIndexedCurrent estimate one screen of characters.
   */
  private final Runnable startIndexedReflow = () -> {
    if (alive && reflowUpper != null) showIndexedCurrent(reflowUpper, 8192);
  };
  private final ReadingPanels panels = new ReadingPanels();
  private TextReaderView.Markup preparedMarkup;
  private BookOpening opening;
  private FrameLayout openingRoot, surface;

  public long firstReadableMillis() { return firstReadableMillis; }
  public long contentLoadedMillis() { return contentLoadedMillis; }
  public boolean hasSpeechEngine() { return speech != null; }
  /**
   * Launch timing as JSON. Uptime values stay in milliseconds; nanosecond counters are divided by
   * 1_000_000.0, so a markupNanos of 2_500_000 is reported as 2.5. priorityTimings is text
   * produced by JSONObject.toString, or the initial {}.
   */
  public String openingTimings() {
    try {
      return new JSONObject()
          .put("contentMs", contentLoadedMillis)
          .put("contentQueueMs", contentWorkerAt - contentRequestedAt)
          .put("parsedDocumentMs", bookLoadNanos / 1_000_000.0)
          .put("markupMs", markupNanos / 1_000_000.0)
          .put("sourceIndexMs", sourceIndexNanos / 1_000_000.0)
          .put("surfaceCreateMs", surfaceCreateNanos / 1_000_000.0)
          .put("readableMs", firstReadableMillis)
          .put("priorityCurrent", new JSONObject(priorityTimings))
          .put("priorityPresentedMs", priorityPresentedMillis - priorityRequestedAt)
          .toString();
    } catch (JSONException e) {
      // All values are longs, finite doubles or parsed JSON, so a JSONException is turned into an
      // unchecked failure rather than declared.
      throw new IllegalStateException(e);
    }
  }
  public TextReaderView textReader() { return text; }
  public ImageReaderView imageReader() { return images; }
  /**
   * For text only the flag counts; an image document also needs its first image page ready.
   */
  public boolean isReady() { return ready && (images == null || images.isFirstPageReady()); }
  public BookDocument document() { return document; }
  public Location location() { return location; }
  /**
   * Records that neighbour pages were captured once and repaints the startup cover, whose
   * readiness check reads this flag.
   */
  private void launchNeighboursReady() {
    launchNeighbourCaptured = true;
    if (startup != null) startup.invalidate();
  }
  /**
   * Passed to the startup cover as its readiness check. Bookmarks must be loaded with no toggle in
   * flight. Text also waits for the neighbour capture, the first page and the ribbon to stop
   * rotating, and an image document needs at least one page.
   */
  private boolean launchReady() {
    if (!ready || !bookmarksLoaded || bookmarkPending || navigation == null) return false;
    if (text != null && startup != null && startup.isShowing() && !launchNeighbourCaptured) return false;
    return text != null && text.isFirstPageReady() && !navigation.ribbonRotating()
        || images != null && images.count() > 0;
  }
  /**
   * Called when the first page is shown. Without an opening animation, it first captures neighbour
   * pages once for the startup cover, then marks the page presented and records time to first
   * readable. With an opening, captured pages go to the opening, unless requestPages declines.
   */
  private void readable() {
    if (opening == null) {
      if (text != null && startup != null && startup.isShowing() && !launchNeighbourCaptured) {
        // A capture is already running; its callback calls readable again.
        if (launchNeighbourCapturing) return;
        launchNeighbourCapturing = true;
        text.captureOpeningPages(pages -> {
          launchNeighbourCapturing = false;
          // Captured pages are closed whenever they are not handed on, including after the
          // activity has gone.
          if (!alive) { if (pages != null) pages.close(); return; }
          if (pages == null) { error(new IOException("Cannot prepare launch neighbour")); return; }
          pages.close();
          launchNeighboursReady();
          // Re-entered with launchNeighbourCaptured now true, so this pass reaches the
          // presentation branch.
          readable();
        });
        return;
      }
      if (text != null) text.pagePresented();
      if (firstReadableMillis < 0) firstReadableMillis = SystemClock.uptimeMillis() - openedAt;
      return;
    }
    var current = opening;
    if (!current.requestPages()) return;
    Consumer<OpeningPages> event = pages -> {
      // A newer or finished opening makes this capture stale.
      if (current != opening) { if (pages != null) pages.close(); return; }
      if (pages == null) { error(new IOException("Cannot prepare book opening pages")); return; }
      launchNeighboursReady();
      current.pageReady(pages);
    };
    if (text != null) text.captureOpeningPages(event);
    else if (images != null) images.captureOpeningPages(event);
  }
  /**
   * Builds a placeholder column with a library button on the paper colour, attaches the opening
   * animation and startup cover, then loads the book record in the background. The reader UI is
   * built in that callback, and a second background load fetches the content before openSurface
   * runs.
   */
  @Override protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // A cold launch is claimed from the application, or requested through the coldStart extra.
    var app = getApplication(); coldLaunch = app instanceof ReaderApplication reader && reader.claimColdLaunch() ||
        getIntent().getBooleanExtra("coldStart", false);
    var window = getWindow(); var attributes = window.getAttributes();
    attributes.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE;
    window.setAttributes(attributes);
    openedAt = SystemClock.uptimeMillis();
    store = new BookStore(this);
    settings = new Settings(this);
    options = settings.read();
    // From API 34 back gestures carry their swipe edge: a back started at the right edge turns
    // forward instead of leaving, and only once a page is ready.
    if (Build.VERSION.SDK_INT >= 34) {
          getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            new android.window.OnBackAnimationCallback() {
              @Override public void onBackStarted(
                  android.window.BackEvent backEvent) {
                rightBack = backEvent.getSwipeEdge()
                    == android.window.BackEvent.EDGE_RIGHT;
              }
              @Override public void onBackCancelled() { rightBack = false; }
              @Override public void onBackInvoked() {
                boolean right = rightBack; rightBack = false;
                // Back closes search first, then an open navigation panel, then turns for a
                // right-edge swipe, and otherwise returns to the library.
                if (searchOpen) backFromSearch();
                else if (navigation != null && navigation.panelOpen()) navigation.dismiss();
                else if (right) { if (ready) turn(1); }
                else returnToLibrary();
              }
            });
    } else if (Build.VERSION.SDK_INT >= 33) {
      // API 33 gets the same routing without edge detection.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          this::readingBack);
    }
    LinearLayout column = column();
    loading = column;
    column.addView(button(R.string.library, this::returnToLibrary));
    var loadingLabel = label(getString(R.string.working), 18);
    var startupBackground = panels.paperColor(this, options);
    loadingLabel.setTextColor(ReadingPanels.ink(startupBackground));
    column.addView(loadingLabel);
    // openingRoot stays the content root. The loading column is later replaced by the reader root
    // at index 0, beneath the opening and startup overlays that attach to this frame.
    openingRoot = new FrameLayout(this);
    openingRoot.addView(loading, new FrameLayout.LayoutParams(-1, -1));
    mount(openingRoot);
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
    // Insets are handled by the inner reader root; this frame drops any padding applied for them.
    openingRoot.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(0, 0, 0, 0);
      return insets;
    });
    openingRoot.setBackgroundColor(startupBackground);
    loading.setBackgroundColor(startupBackground);
    getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(startupBackground));
    ReadingPanels.systemBars(getWindow(), startupBackground);
    // The book id from the intent, -1 when absent; it is passed to store.get as it is.
    var requested = getIntent().getLongExtra("book", -1);
    // Only a fresh launch gets an opening animation. Its finish callback clears opening, resumes
    // text preparation, and reruns the ready and readable checks that were held back while it
    // showed.
    if (bundle == null) opening = BookOpening.attach(this, openingRoot, requested,
        options.spread, () -> {
          opening = null;
          if (text != null) text.deferPreparation(false);
          // Re-run the ready check once the opening hands the page over.
          if (text != null && text.isFirstPageReady() && priorityFrame != null)
            new TextSurfaceEvents(text).ready();
          readable();
        });
    // The startup cover is attached only on a cold launch, and revealing it resumes text
    // preparation.
    if (coldLaunch) (startup = StartupCover.attach(this, openingRoot, this::launchReady))
        .whenRevealed(() -> { if (text != null && alive) text.deferPreparation(false); });
    workSilently(() -> {
      var value = store.get(requested); store.markOpened(value.id());
      ReadingArtwork.prepare(this); return value;
    }, value -> {
      // The activity may have been finished while the record was loading.
      if (isFinishing()) return;
      book = value;
      // resumeBook names the book to reopen; returnToLibrary and a deleted book remove it.
      settings.preferences.edit().putLong("resumeBook", book.id()).apply();
      location = bundle == null ? book.location()
          : new Location(bundle.getInt("chapter"), bundle.getInt("offset"));
      // Controls start hidden on a cold launch; otherwise a restore keeps the saved visibility and
      // a fresh open shows them.
      controls = (!coldLaunch) && (bundle == null || bundle.getBoolean("controls", true));
      if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
      var root = new FrameLayout(this);
      openingRoot.removeView(loading); loading = null;
      openingRoot.addView(root, 0, new FrameLayout.LayoutParams(-1, -1));
      searchBar = new ReadingSearchBar(this, this::queryChanged,
          () -> stepSearch(-1), () -> stepSearch(1), this::submitSearch);

      top = new ReadingHeader(this, book.title(), () -> navigation == null
          ? 0 : navigation.ribbonRight(), this::headerBack, this::settings,
          () -> settings(true), this::search, searchBar);
      // Page container whose brightness gesture works only when brightness is manual and a page is
      // ready; each change is saved and applied to the window.
      surface = new BrightnessGestureFrame(this,
          () -> ReadingBrightness.isManual(getWindow(), options) && ready,
          () -> ReadingBrightness.sliderLevel(options.brightness),
          level -> { options.brightness = level; settings.save(options);
            ReadingBrightness.apply(getWindow(), options); });
      root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
      // Bottom page-number strip; showControls makes it visible only for image documents while
      // controls are hidden.
      pageNumber = new TextView(this);
      pageNumber.setTag("reading-page-number");
      pageNumber.setTextSize(12);
      pageNumber.setGravity(Gravity.CENTER);
      pageNumber.setIncludeFontPadding(false);
      pageNumber.setVisibility(View.GONE);
      root.addView(pageNumber, new FrameLayout.LayoutParams(-1, dp(24), Gravity.BOTTOM));
      bottom = new ReadingProgressPanel(this);
      status = bottom.status;
      progress = bottom.progress;
      progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        // During a drag only the status text previews the target page; a user change outside a
        // drag jumps at once and restarts the hide timer.
        @Override public void onProgressChanged(SeekBar s, int value, boolean user) {
          if (user && progressTracking) updateProgressStatus();
          if (user && !progressTracking) { commitReadingProgress(value); scheduleHideAfterSeek(); }
        }
        @Override public void onStartTrackingTouch(SeekBar s) {
          progressTracking = true;
          positionHandler.removeCallbacks(hideControls);
          if (!controls) { controls = true; showControls(true); }
        }
        @Override public void onStopTrackingTouch(SeekBar s) {
          progressTracking = false; updateProgressStatus();
          // A cancelled drag snaps back to the last rendered progress instead of jumping.
          if (bottom.progress.cancelled) progress.setProgress(renderedProgress);
          else commitReadingProgress(s.getProgress());
          scheduleHideAfterSeek();
        }
      });
      top.detailed.setOnLongClickListener(v -> { menu(); return true; });
      // Gives the header title an extra accessibility action labelled with the book actions
      // string.
      top.detailed.setAccessibilityDelegate(new View.AccessibilityDelegate() {
        @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.addAction(new AccessibilityNodeInfo.AccessibilityAction(32, getString(R.string.book_actions))); }
      });
      navigation = new ReadingNavigation(this, new ReadingNavigation.Listener() {
        // Opening a panel hides the header, bottom panel and speech control and stops the hide
        // timer.
        @Override public void openPanel() {
          restoreControlsAfterRotation = false;
          positionHandler.removeCallbacks(hideControls); controls = false; top.show(false, true); slideControl(bottom, false, true); if (speechControl != null) speechControl.show(false, true); UiMotion.visibility(pageNumber, images != null, View.GONE); restoreSystemBars();
        }
        @Override public void dismissPanel() { controls = false; showControls(true); }
        // Ignored until a page is ready; text goes through goToText, images by page index.
        @Override public void go(Location target) { if (!ready) return; if (document.kind == BookDocument.Kind.TEXT) goToText(target); else if (images != null) images.go(target.chapter()); }
        @Override public void toggleBookmark() { togglePageBookmark(); }
        @Override public void editBookmark(BookStore.Mark mark) { editBookmarkTitle(mark); }
        // Controls hidden for a rotation come back only when onConfigurationChanged marked them
        // for restoring, and they hide again after three seconds.
        @Override public void rotationFinished() {
          if (!restoreControlsAfterRotation || isFinishing()) return;
          restoreControlsAfterRotation = false; controls = true; showControls(true);
          positionHandler.removeCallbacks(hideControls); positionHandler.postDelayed(hideControls, 3000);
        }
      });
      root.addView(navigation, new FrameLayout.LayoutParams(-1, -1));
      root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
      root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
      // Play or stop; ignored unless a text document is ready and the activity resumed. Speech
      // starts from visibleTextLocation, which is the frame start during a priority opening.
      speechControl = new ReadingSpeechControl(this, top.basic,
          () -> {
            if (!ready || !resumed || document == null
                || document.kind != BookDocument.Kind.TEXT) return;
            if (speech != null && speech.playing()) { speech.stop(); return; }
            var active = speech();
            active.start(document, visibleTextLocation());
          });
      root.addView(speechControl, new FrameLayout.LayoutParams(-1, -1));
      refreshBookmarks();
      // While the opening animation shows, controls stay hidden.
      if (opening != null) controls = false;
      // Stable insets ignore bar visibility, so the layout does not jump when bars hide. The
      // bottom panel also avoids gesture areas: a stable bottom of 48 and a gesture bottom of 60
      // give a bottom padding of 60.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Rect visible;
        if (Build.VERSION.SDK_INT >= 30) {
          var stable = insets.getInsetsIgnoringVisibility(
              WindowInsets.Type.systemBars()
              | WindowInsets.Type.displayCutout());
          visible = new Rect(stable.left, stable.top, stable.right, stable.bottom);
        }
        else visible = new Rect(insets.getStableInsetLeft(), insets.getStableInsetTop(),
            insets.getStableInsetRight(), insets.getStableInsetBottom());
        view.setPadding(0, 0, 0, 0);
        // The progress panel also keeps clear of the system gesture areas.
        var bottomInsets = new Rect(visible);
        if (Build.VERSION.SDK_INT >= 29) {
          var gesture = insets.getSystemGestureInsets();
          var mandatory = insets.getMandatorySystemGestureInsets();
          bottomInsets.left = Math.max(bottomInsets.left, Math.max(gesture.left, mandatory.left));
          bottomInsets.right = Math.max(bottomInsets.right, Math.max(gesture.right, mandatory.right));
          bottomInsets.bottom = Math.max(bottomInsets.bottom, Math.max(gesture.bottom, mandatory.bottom));
        }
        bottom.setPadding(bottomInsets.left, 0, bottomInsets.right,
            bottomInsets.bottom);
        navigation.setInsets(visible);
        // Cleared first, so releases below API 28 or screens without a cutout pass empty safe
        // insets.
        pageSafeInsets.setEmpty();
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
          var cutout = insets.getDisplayCutout();
          pageSafeInsets.set(cutout.getSafeInsetLeft(),
              cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
              cutout.getSafeInsetBottom());
        }
        // Cutout safe insets reach every page view: the full surface, both frames and the
        // navigation layer.
        if (text != null) text.setPageSafeInsets(pageSafeInsets);
        if (pendingPriorityFrame != null) pendingPriorityFrame.insets(pageSafeInsets);
        if (priorityFrame != null) priorityFrame.insets(pageSafeInsets);
        navigation.setReadingInsets(pageSafeInsets, options.margin);
        top.insets(visible, pageSafeInsets, insets);
        return insets;
      });
      showControls();
      applyWindow();
      // The stamp saved with the instance state; NaN when the bundle lacks it, which makes the
      // stored location win below.
      double expectedStamp = bundle == null ? book.positionStamp()
          : bundle.containsKey("positionStamp") ? bundle.getDouble("positionStamp")
          : Double.NaN;
      contentRequestedAt = SystemClock.uptimeMillis();
      workSilently(() -> {
        contentWorkerAt = SystemClock.uptimeMillis();
        // Waits through ReadingPositions.await before the record is read again, so the location
        // below is taken after that wait.
        ReadingPositions.await(this, book);
        return new LoadedBook(ReadingPreparation.claim(store, book), store.get(book.id()));
      }, loaded -> {
        contentLoadedMillis = SystemClock.uptimeMillis() - openedAt;
        bookLoadNanos = loaded.content.loadNanos();
        sourceIndexNanos = loaded.content.indexNanos();
        markupNanos = 0;
        pageSource = loaded.content.source();
        document = loaded.content.document();
        preparedMarkup = loaded.content.markup();
        book = loaded.book;
        refreshBookmarks();
        // A restored location is kept only if the stored stamp is unchanged; a fresh open, a
        // missing stamp or a changed stamp all take the stored location.
        if (bundle == null || !Double.isFinite(expectedStamp)
            || book.positionStamp() != expectedStamp) location = book.location();
        openSurface();
      });
      if (resumed) CloudSync.get(this).reading(book.id());
    });
  }
  /**
   * Failure path: removes the startup cover, unlocks bookmark state, and closes the opening
   * animation with text preparation resumed before the base class reports the problem.
   */
  @Override protected void error(Exception problem) {
    if (startup != null) startup.remove();
    bookmarkPending = false; if (navigation != null) navigation.setAvailable(ready && bookmarksLoaded);
    if (opening != null) {
      var failed = opening;
      opening = null;
      if (failed.getParent() instanceof ViewGroup parent) parent.removeView(failed);
      failed.close();
      if (text != null) text.deferPreparation(false);
    }
    BookOpening.discard();
    super.error(problem);
  }
  /**
   * Starts from the flow location that ReadingFlow.load returns for this book and document.
   */
  private void openSurface() {
    openSurface(ReadingFlow.load(this, book, document));
  }
  /**
   * Rebuilds the page surface from scratch. It drops all priority, history, page-number and reflow
   * state and closes both old surfaces. Text then starts through showIndexedCurrent; images get a
   * new ImageReaderView.
   */
  private void openSurface(Location firstLocation) {
    clearPriorityOpening();
    priorityHistory.clear();
    priorityNumbers.clear();
    priorityBounds.clear();
    indexedReflow = false;
    cancelReflow();
    if (document.kind == BookDocument.Kind.TEXT) ReadingFlow.save(this, book, firstLocation);
    ready = false; speechControl.setAvailable(document.kind == BookDocument.Kind.TEXT);
    top.setSearchAvailable(document.kind == BookDocument.Kind.TEXT);
    // The first position report after reopening is taken as already stored instead of being saved.
    cloudPlacement = true;
    pageNumber.setText("");
    status.setText("");
    applyPanelTheme(); navigation.setAvailable(false); navigation.setDocument(document);
    if (text != null) { text.close(); text = null; }
    if (images != null) { images.close(); images = null; }
    surface.removeAllViews();
    var surfaceParams = (FrameLayout.LayoutParams) surface.getLayoutParams();
    // Image pages keep 24 dp at the bottom for the page-number strip; text uses the full height.
    surfaceParams.bottomMargin = document.kind == BookDocument.Kind.TEXT ? 0 : dp(24);
    surface.setLayoutParams(surfaceParams);
    var theme = getWindow(); var params = theme.getAttributes();
    params.rotationAnimation = document.kind == BookDocument.Kind.TEXT
        ? WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
        : WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE;
    theme.setAttributes(params);
    if (document.kind == BookDocument.Kind.TEXT) {
      ReadingFlow.save(this, book, location);
      showIndexedCurrent(location, 8192);
    } else {
      images = new ImageReaderView(this);
      navigation.placePageTurn(images.findViewWithTag("page-turn-preview"), dp(24));
      surface.addView(images, new FrameLayout.LayoutParams(-1, -1));
      try {
        images.open(document, location.chapter(), options, new ImageReaderView.Listener() {
          // Progress is index over count - 1, and a single page counts as complete: page index 3
          // of 7 gives 0.5, shown as 5000 on the 0 to 10000 bar.
          @Override public void page(int index, int count) {
            ready = true;
            readable();
            location = new Location(index, 0);
            double pageProgress = count <= 1 ? 1 : (double) index / (count - 1);
            schedulePosition(pageProgress);
            showPageNumber(index + 1, count);
            updateReadingProgress((int) (pageProgress * 10_000));
            // Navigation stays unavailable until bookmarks are loaded and no toggle is in flight.
            navigation.setAvailable(!bookmarksLoaded || bookmarkPending ? false : true);
            updateBookmarkRibbon();
          }
          @Override public void controls() { toggleControls(); }
          @Override public void error(String description) {
            // While the opening animation runs, an image error aborts the opening; afterwards it
            // is only shown as a message.
            if (opening != null) ReaderActivity.this.error(new IOException(description));
            else message(description);
          }
        });
      } catch (IOException e) { error(e); }
    }
    showControls();
    if (text != null) text.setActive(resumed);
    if (images != null) images.setActive(resumed);
    restoreSpeech();
  }
  /**
   * Builds the full text surface under any frame, at index 0, and starts its layout at initial
   * with preparedMarkup; only the view constructor is timed. Its events pass through
   * TextSurfaceEvents, so they stay gated until handoff.
   */
  private TextReaderView createTextSurface(Location initial, ReaderOptions opened) {
    long started = System.nanoTime();
    var view = new TextReaderView(this);
    surfaceCreateNanos = System.nanoTime() - started;
    // Preparation waits while the opening, the startup cover or the settings dialog is shown.
    if (opening != null) view.deferPreparation(true);
    else if (startup == null || !startup.isShowing()) {
      if (settingsDialog != null && settingsDialog.isShowing()) view.deferPreparation(true);
    }
    else view.deferPreparation(true);
    view.setRotationArtwork(navigation, 1,
        new TextReaderView.RotationArtwork() {
          @Override public void paint(android.graphics.Canvas canvas, int width,
              int height, Rect source) {
            navigation.paintRotationArtwork(canvas, width, height, source);
          }
          @Override public void released() { navigation.finishRotation(); }
        });
    navigation.placePageTurn(view.findViewWithTag("page-turn-preview"), 0);
    view.setPageSafeInsets(pageSafeInsets);
    view.setAlpha(1);
    surface.addView(view, 0, new FrameLayout.LayoutParams(-1, -1));
    var fontsDirectory = new File(getFilesDir(), "fonts");
    var fontFile = new File(fontsDirectory, opened.font);
    view.openAsync(document, opened, initial, fontFile, preparedMarkup,
        initial, new TextSurfaceEvents(view));
    // Carries the current search highlight over to the new surface.
    if (searchOpen && searchIndex >= 0 && searchIndex < searchHits.size()
        && searchBar.query.length() > 0) {
      view.setSearchMatch(searchHits.get(searchIndex), searchBar.query.length());
    }
    view.setActive(resumed);
    return view;
  }
  /**
   * Wraps an excerpt as a one-chapter document with the book's title, language, format, resources
   * and notes, so material the excerpt refers to is found. Locations inside it are excerpt
   * offsets, which excerpt.location maps back to the book.
   */
  private BookDocument indexedDocument(IndexedPageSource.Excerpt excerpt) {
    var value = new BookDocument();
    value.title = document.title;
    value.language = document.language;
    value.format = document.format;
    value.resources.putAll(document.resources);
    value.notes.putAll(document.notes);
    value.chapters.add(new BookDocument.Chapter("",
        excerpt.html(), excerpt.text(), ""));
    return value;
  }
  /**
   * Bumping priorityRevision invalidates pending excerpt reads, frame presentations and neighbour
   * captures. The running read is cancelled, cancelled tasks are purged from the queue, and both
   * frames are removed and cleared.
   */
  private void clearPriorityOpening() {
    priorityBackRequest = null; priorityBackTarget = null; priorityRevision++;
    priorityOpening = false;
    priorityEnd = null;
    if (currentPageRead != null) {
      currentPageRead.cancel(true);
      currentPageRead = null;
      currentPageWorker.purge();
    }
    positionHandler.removeCallbacks(startIndexedReflow);
    if (pendingPriorityFrame != null) {
      surface.removeView(pendingPriorityFrame);
      pendingPriorityFrame.clear();
      pendingPriorityFrame = null;
    }
    if (priorityFrame != null) {
      surface.removeView(priorityFrame);
      priorityFrame.clear();
      priorityFrame = null;
    }
  }
  /**
   * Cancels the previous current-page read, then runs work on the single worker. The result, or an
   * error, reaches the UI thread only while the activity is alive and priorityRevision still
   * equals the ticket taken here; an interrupt from cancellation ends quietly.
   */
  private <T> void currentPageWork(UiActivity.Task<T> work, Consumer<T> done) {
    if (currentPageRead != null) currentPageRead.cancel(true);
    currentPageWorker.purge();
    var ticket = priorityRevision;
    currentPageRead = currentPageWorker.submit(() -> {
      try {
        var value = work.run();
        runOnUiThread(() -> {
          if (alive && ticket == priorityRevision) done.accept(value);
        });
      }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      catch (Exception e) { runOnUiThread(() -> {
        if (alive && ticket == priorityRevision) error(e); }); }
    });
  }
  /**
   * Same delivery rules, but nothing is cancelled, so neighbour reads queue behind the current
   * read on the same worker and a later current-page request does not replace them.
   */
  private <T> void priorityNeighbourWork(UiActivity.Task<T> work, Consumer<T> done) {
    var ticket = priorityRevision;
    currentPageWorker.submit(() -> {
      try {
        var value = work.run();
        runOnUiThread(() -> {
          if (alive && ticket == priorityRevision) done.accept(value);
        });
      }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      catch (Exception e) { runOnUiThread(() -> {
        if (alive && ticket == priorityRevision) error(e); }); }
    });
  }
  /**
   * Shows the page starting at priorityLocation: reads an excerpt of about minimumCharacters, lays
   * it out in a provisional view inside a new ReflowPage, and presents it over the old frame. The
   * full text surface is then repositioned, or created after the first turn image is prepared.
   */
  private void showIndexedCurrent(Location priorityLocation, int minimumCharacters) {
    if (opening != null) opening.invalidatePages();
    positionHandler.removeCallbacks(startIndexedReflow);
    var focusedLimit = minimumCharacters;
    if (focusedLimit == 8192) {
      // Estimate the characters of one screen from the surface size and the font metrics.
      double density = getResources().getDisplayMetrics().density;
      var widthDp = surface.getWidth() / density;
      var heightDp = surface.getHeight() / density;
      // Example: a 400 by 800 dp surface with font size 20 and line height 1.5 gives 400 * 2 * 800
      // / (20 * 20 * 1.5 * 0.4) = 640000 / 240, about 2666 characters, inside the 2048 to 32768
      // clamp. Before layout the size is 0 and 8192 stays.
      if (widthDp > 0 && heightDp > 0)
        focusedLimit = Math.max(2048, Math.min(32768, (int) (
            (widthDp * 2.0 * heightDp)
            / ((double) options.fontSize * options.fontSize
                * options.lineHeight * 0.4))));
    }
    // A page already laid out at this start reuses its excerpt size, so the same text produces the
    // same boundary.
    var knownBoundary = priorityBounds.get(priorityLocation);
    var windowCharacters = knownBoundary != null
        ? knownBoundary.characters() : focusedLimit;
    ready = false;
    priorityOpening = true;
    priorityUpper = priorityLocation;
    priorityEnd = null;
    priorityBackTarget = null;
    priorityRequestedAt = SystemClock.uptimeMillis();
    if (priorityFrame != null) priorityFrame.replacementPending();
    // During a reflow the reflow start follows the page being shown.
    if (indexedReflow) reflowUpper = priorityLocation;
    var ticket = ++priorityRevision;
    var baseDocument = document;
    var style = options.copy();
    var started = System.nanoTime();
    // Timestamps for queueing, reading, callback and view construction, reported in
    // priorityTimings.
    var stages = new long[4];
    // The existing full surface, if any. A reflow tells it to prioritise reflowing; otherwise its
    // preparation is deferred while the excerpt page takes over.
    var focusedView = text;
    if (pendingPriorityFrame != null) {
      var stale = pendingPriorityFrame;
      pendingPriorityFrame = null;
      stale.retire();
    }
    if (focusedView != null) {
      if (indexedReflow) {
        focusedView.prioritizeReflow();
      } else {
        focusedView.deferPreparation(true);
      }
    }
    currentPageWork(() -> {
      stages[0] = System.nanoTime();
      var excerpt = pageSource.excerpt(priorityLocation, windowCharacters);
      stages[1] = System.nanoTime();
      return excerpt;
    }, excerpt -> {
      // Dropped if a newer request, a closed activity or a changed document made this excerpt
      // stale.
      if (!alive || ticket != priorityRevision || baseDocument != document) return;
      stages[2] = System.nanoTime();
      var preview = new TextReaderView(this);
      var frame = new ReflowPage(this, this::turn, this::toggleControls,
          () -> options.reverseTaps);
      pendingPriorityFrame = frame;
      // A provisional single page with preparation deferred; it reuses known bounds and starts
      // from the cached or estimated page number.
      preview.provisionalPage();
      preview.deferPreparation(true);
      preview.setPageSafeInsets(pageSafeInsets);
      if (knownBoundary != null) preview.reusePageBounds(knownBoundary.bounds());
      var currentNumber = priorityNumber(priorityLocation);
      preview.provisionalNumber(currentNumber.page(), currentNumber.total(), null);
      frame.prepare(preview);
      surface.addView(frame, 0, new FrameLayout.LayoutParams(-1, -1));
      // When the frame is attached, cutout insets are read from its own window and replace
      // pageSafeInsets.
      var insets = frame.getRootWindowInsets();
      if (Build.VERSION.SDK_INT >= 28 && insets != null) {
        var cutout = insets.getDisplayCutout();
        preview.setPageSafeInsets(cutout == null ? new Rect()
            : new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
      }
      File fontFolder = new File(getFilesDir(), "fonts");
      var fontFile = new File(fontFolder, style.font);
      stages[3] = System.nanoTime();
      var sourceDocument = indexedDocument(excerpt);
      preview.openAsync(sourceDocument, style, Location.START, fontFile, null, null, new TextReaderView.Listener() {
        @Override public void ready() {
          // Ignored if a newer request superseded it, if the frame was replaced, or before the
          // first page is laid out.
          if (ticket != priorityRevision || pendingPriorityFrame != frame || !preview.isFirstPageReady()) return;
          // The excerpt did not fill the page: read again with twice the characters.
          if (!excerpt.reachesEnd() && !excerpt.pageBoundary()
              && preview.provisionalNeedsMore()) {
            pendingPriorityFrame = null;
            surface.removeView(frame);
            frame.clear();
            // Math.multiplyExact throws instead of wrapping on overflow; 2666 characters become
            // 5332 on the next attempt.
            showIndexedCurrent(priorityLocation, Math.multiplyExact(windowCharacters, 2));
            return;
          }
          // The first layout without line-based paragraph spacing, with the page style unchanged,
          // measures the extra lines, saves them as the new spacing in line units and updates any
          // open settings dialog. The flag set here stops later layouts from doing it again.
          if (!style.paragraphSpacingLines && options.samePageStyle(style)) {
            double detected = (float) preview.paragraphExtraLines();
            var oldFactor = style.paragraphSpacing;
            style.paragraphSpacing = detected;
            style.paragraphSpacingLines = true;
            options.paragraphSpacing = detected;
            options.paragraphSpacingLines = true;
            settings.save(options);
            if (settingsDialog != null) settingsDialog.migrateParagraphSpacing(oldFactor, detected);
            preview.updateInteractionOptions(style.copy());
          }
          try {
            priorityTimings = new JSONObject(preview.reflowTimings())
                .put("sourceQueueMs", (stages[0] - started) / 1_000_000.0)
                .put("sourceReadMs", (stages[1] - stages[0]) / 1_000_000.0)
                .put("sourceCallbackMs", (stages[2] - stages[1]) / 1_000_000.0)
                .put("viewConstructMs", (stages[3] - stages[2]) / 1_000_000.0)
                .put("sourceEventsRead", excerpt.eventsRead())
                .put("sourceCharactersRead", excerpt.text().length()).toString();
          } catch (JSONException e) {
            throw new IllegalStateException(e);
          }
          // End of the visible page, mapped back from an excerpt offset to a book location.
          priorityEnd = excerpt.location(preview.visibleEndOffset());
          // A reused boundary must end where it ended before; otherwise an IllegalStateException
          // is thrown.
          if (knownBoundary != null && !knownBoundary.end().equals(priorityEnd))
            throw new IllegalStateException("A ready indexed page boundary changed");
          priorityBounds.put(priorityLocation,
              new PriorityBounds(preview.pageBounds(), windowCharacters, priorityEnd));
          if (indexedReflow) {
            reflowCurrentMillis = SystemClock.uptimeMillis();
            reflowCurrentTimings = priorityTimings;
          }
          // Runs once the frame is shown: it becomes priorityFrame, the old frame retires, and a
          // full surface that is not reused is closed. The full surface is reused only outside a
          // reflow while it is still the current text; it is then moved to this page.
          frame.present(() -> {
            if (ticket != priorityRevision || !alive) return;
            var previous = priorityFrame;
            priorityFrame = frame;
            pendingPriorityFrame = null;
            if (indexedReflow)
              reflowPresentedMillis = SystemClock.uptimeMillis();
            if (previous != null) previous.retire();
            var reuseFocused = focusedView != null
                && text == focusedView && !indexedReflow;
            if (focusedView != null && text == focusedView && !reuseFocused) {
              text = null;
              surface.removeView(focusedView);
              focusedView.close();
            }
            priorityPresentedMillis = SystemClock.uptimeMillis();
            // Time to first readable is recorded here only when no opening animation will report
            // it.
            if (firstReadableMillis < 0 && opening == null)
              firstReadableMillis = priorityPresentedMillis - openedAt;
            if (startup != null) { startup.remove(); startup = null; }
            location = priorityLocation;
            ReadingFlow.save(ReaderActivity.this, book, priorityLocation);
            ready = true;
            top.typography(style, preview.textZoomPercent());
            var preparedNumber = priorityNumber(priorityLocation);
            showPageNumber(preparedNumber.page(), preparedNumber.total());
            navigation.setAvailable(bookmarksLoaded && !bookmarkPending);
            // When this page is the search return target, the match at the excerpt start is
            // highlighted.
            if (searchOpen && searchReturnTarget != null && searchReturnTarget.equals(priorityLocation))
              preview.setSearchMatch(Location.START, searchBar.query.length());
            schedulePosition(document.progress(priorityLocation));
            // The frame asks for neighbour images through preparePriorityNeighbour; its third
            // callback reruns the handoff check on the full surface.
            frame.animate(style, (direction, neighbourDone) -> preparePriorityNeighbour(frame,
                priorityLocation, direction, style, ticket, 8192,
                neighbourDone), () -> {
              if (text != null && text.isFirstPageReady())
                new TextSurfaceEvents(text).ready();
            }, navigation);
            if (reuseFocused) {
              focusedView.go(priorityLocation, true);
              focusedView.setActive(resumed);
              focusedView.deferPreparation(settingsDialog != null
                  && settingsDialog.isShowing() || opening != null);
            }
            // An opening animation that still wants pages gets them captured from the new frame.
            if (opening != null && opening.requestPages()) {
              var currentOpening = opening;
              frame.captureOpening(pages -> {
                if (opening != currentOpening || ticket != priorityRevision) {
                  pages.close();
                  return;
                }
                launchNeighboursReady();
                currentOpening.pageReady(pages);
              });
            }
            // Turns queued before this frame was ready can now be replayed.
            drainPriorityTurn();
            // After the first turn image is ready, the full surface is created at this page.
            // Markup is prepared once in the background when it is missing and kept for later
            // surfaces.
            if (ticket == priorityRevision) frame.whenFirstTurnPrepared(() -> {
              if (ticket != priorityRevision || !alive || reuseFocused) return;
              if (preparedMarkup != null) {
                text = createTextSurface(priorityLocation, style);
                return;
              }
              workSilently(() -> {
                var markupStarted = System.nanoTime();
                var value = TextReaderView.prepareMarkup(baseDocument);
                markupNanos = System.nanoTime() - markupStarted;
                return value;
              }, markup -> {
                if (ticket != priorityRevision || !alive
                    || baseDocument != document) return;
                preparedMarkup = markup;
                text = createTextSurface(priorityLocation, style);
              });
            });
          });
        }
        @Override public void controls() { toggleControls(); }
        @Override public void link(String href) {
          // Links and quotes from an outdated preview are ignored.
          if (ticket == priorityRevision) textSurfaceCallbacks().link(href);
        }
        @Override public void note(String content) { showReadingNote(content); }
        @Override public void quote(String selected, Location value) {
          // Quote locations are excerpt offsets, mapped back to the book.
          if (ticket == priorityRevision) saveQuote(selected, excerpt.location(value.offset()));
        }
        @Override public void formatting() {}
        @Override public void position(Location value, double progress, int current, int total) {}
      });
      preview.setActive(resumed);
    });
  }
  /**
   * Reads the leaves count from the first element of the stored bounds JSON array; a missing count
   * throws.
   */
  private int priorityLeafCount(PriorityBounds value) {
    try { return new JSONArray(value.bounds()).getJSONObject(0).getInt("leaves"); }
    catch (JSONException e) { throw new IllegalStateException(
        "Known page has no physical leaf count", e); }
  }
  /**
   * Builds the turn image for one direction. Forward targets priorityEnd; backward targets the
   * newest history entry, or the full surface when there is none. An unknown page number for the
   * target is estimated from the current one, and done receives the image, or null when there is
   * no page that way.
   */
  private void preparePriorityNeighbour(ReflowPage frame, Location current,
      int direction, ReaderOptions style, int ticket, int minimumCharacters,
      Consumer<Bitmap> done) {
    if (!alive || ticket != priorityRevision) return;
    var target = direction > 0 ? priorityEnd : priorityHistory.peekLast();
    if (target == null && direction < 0) {
      // There is no page before the book start.
      if (current.equals(Location.START)) { done.accept(null); return; }
      // Without history the previous page comes from the full text surface once it shows this page.
      priorityBackRequest = () -> {
        // Kept in priorityBackRequest and rerun by TextSurfaceEvents.ready until the full surface
        // shows this page; the previous location it captures becomes priorityBackTarget for
        // drainPriorityTurn.
        if (ticket != priorityRevision || text == null || !text.isFirstPageReady()) return;
        if (!canonicalBoundary(text.visibleLocation()).equals(canonicalBoundary(current))) return;
        priorityBackRequest = null;
        text.captureTurnNeighbour(-1, (image, previous) -> {
          priorityBackTarget = previous;
          done.accept(image);
        });
      };
      priorityBackRequest.run();
      return;
    }
    // No image when there is no target, when the target equals the current page, or when it is at
    // or past the end of the last chapter.
    if (target == null || target.equals(current)
        || target.chapter() == document.chapters.size() - 1
        && target.offset() >= document.chapters.get(target.chapter()).text().length()) {
      done.accept(null);
      return;
    }
    var retained = priorityBounds.get(target);
    var sourceWindowCharacters = retained == null ? minimumCharacters : retained.characters();
    var currentNumber = priorityNumber(current);
    // Example: current page 10 with a frame showing 2 leaves gives a forward target page 12;
    // backward subtracts the target's own leaf count from its stored bounds. Only targets without
    // a known number are estimated.
    if (priorityNumber(target).page() == 0 && currentNumber.page() > 0) {
      var targetLeaves = direction > 0
          ? frame.leafCount() : priorityLeafCount(retained);
      rememberPriorityNumber(target,
          currentNumber.page() + targetLeaves * direction,
          currentNumber.total());
    }
    // The character count is copied into a separate local because the lambda needs an effectively
    // final value.
    priorityNeighbourWork(() -> pageSource.excerpt(target, sourceWindowCharacters),
        excerpt -> {
          if (ticket != priorityRevision || !alive) return;
          var neighbour = new TextReaderView(ReaderActivity.this);
          neighbour.provisionalPage();
          neighbour.deferPreparation(true);
          neighbour.setPageSafeInsets(pageSafeInsets);
          if (retained != null) neighbour.reusePageBounds(retained.bounds());
          var targetNumber = priorityNumber(target);
          neighbour.provisionalNumber(targetNumber.page(), targetNumber.total(), null);
          frame.attachNeighbour(neighbour);
          var font = new File(new File(getFilesDir(), "fonts"), style.font);
          neighbour.openAsync(indexedDocument(excerpt), style, Location.START, font,
              null, null, new TextReaderView.Listener() {
                boolean capturing;
                @Override public void ready() {
                  if (ticket != priorityRevision || capturing
                      || !neighbour.isFirstPageReady()) return;
                  // An under-filled neighbour is released and the neighbour step restarts with
                  // twice minimumCharacters.
                  if (!excerpt.reachesEnd() && !excerpt.pageBoundary()
                      && neighbour.provisionalNeedsMore()) {
                    frame.releaseNeighbour(neighbour);
                    preparePriorityNeighbour(frame, current, direction, style,
                        ticket, Math.multiplyExact(minimumCharacters, 2), done);
                    return;
                  }
                  priorityBounds.put(target, new PriorityBounds(
                      neighbour.pageBounds(), sourceWindowCharacters,
                      excerpt.location(neighbour.visibleEndOffset())));
                  // With animation "none" the prepared image is taken directly; otherwise the
                  // visible page is captured, and capturing makes repeated ready events start only
                  // one capture. A stale captured image is recycled.
                  if ("none".equals(style.animation)) {
                    var image = neighbour.currentPreparedImage();
                    frame.releaseNeighbour(neighbour);
                    if (ticket == priorityRevision && alive) done.accept(image);
                    return;
                  }
                  capturing = true;
                  neighbour.captureVisiblePage(image -> {
                    frame.releaseNeighbour(neighbour);
                    if (ticket == priorityRevision && alive) done.accept(image);
                    else image.recycle();
                  });
                }
                @Override public void controls() {}
                @Override public void formatting() {}
                @Override public void link(String href) {}
                @Override public void note(String content) {}
                @Override public void position(Location value, double progress, int page, int total) {}
                @Override public void quote(String selected, Location value) {}
              });
          neighbour.setActive(resumed);
        });
  }
  /**
   * Starts a reflow after a style, font or rotation change. For text the priority caches are
   * cleared, the current boundary becomes both location and reflowUpper, and startIndexedReflow
   * lays out that page after 32 ms. Image documents simply reopen the surface.
   */
  private void reflowSurface() {
    // Turns requested from the old surface are replayed after the reflow.
    if (text != null) reflowTurns.addAll(text.takeTurnRequests());
    if (document.kind == BookDocument.Kind.TEXT) {
      priorityHistory.clear();
      priorityNumbers.clear();
      priorityBounds.clear();
      // The boundary is the frame start during a priority opening, else the full surface's visible
      // page, else the stored location.
      var currentBoundary = priorityOpening && priorityUpper != null
          ? priorityUpper
          : text == null ? location : text.visibleLocation();
      location = currentBoundary;
      ReadingFlow.save(this, book, currentBoundary);
      indexedReflow = true;
      ready = false;
      reflowUpper = currentBoundary;
      ++reflowRevision;
      reflowRequestedMillis = SystemClock.uptimeMillis();
      reflowFullMillis = 0;
      reflowPresentedMillis = 0;
      reflowCurrentMillis = 0;
      if (text != null) text.prioritizeReflow();
      positionHandler.removeCallbacks(startIndexedReflow);
      positionHandler.postDelayed(startIndexedReflow, 32);
      return;
    }
    openSurface();
  }
  /**
   * Bumps reflowRevision, forgets the reflow start and queued turns, and resumes text preparation
   * unless the activity is finishing.
   */
  private void cancelReflow() {
    ++reflowRevision;
    positionHandler.removeCallbacks(startIndexedReflow);
    reflowUpper = null;
    reflowTurns.clear();
    if (text != null && !isFinishing()) text.deferPreparation(false);
  }
  /**
   * Spans are measured from reflowRequestedMillis; a stage not yet reached is still 0, so its span
   * is that value negated. fullReadyMs stays null until handoff ends the reflow.
   */
  public String formattingTimings() {
    try {
      return new JSONObject()
          .put("requestUptimeMs", reflowRequestedMillis)
          .put("currentReadyMs", reflowCurrentMillis - reflowRequestedMillis)
          .put("currentShowMs", reflowPresentedMillis - reflowRequestedMillis)
          .put("fullReadyMs", reflowFullMillis == 0 ? JSONObject.NULL
              : reflowFullMillis - reflowRequestedMillis)
          .put("current", new JSONObject(reflowCurrentTimings))
          .toString();
    } catch (JSONException e) { throw new IllegalStateException(e); }
  }
  /**
   * Callbacks that act on the activity for the current full surface; TextSurfaceEvents decides
   * when each one runs.
   */
  private TextReaderView.Listener textSurfaceCallbacks() {
    return new TextReaderView.Listener() {
      @Override public void position(Location value, double progress, int current, int total) {
        // The surface's page flow is saved before the location changes.
        ReadingFlow.save(ReaderActivity.this, book, text.pageFlow());
        location = value;
        if (!searchOpen) checkSearchReturn(false);
        schedulePosition(progress);
        // Progress from 0 to 1 maps to the bar's 0 to 10000 scale: 0.4237 becomes 4237.
        updateReadingProgress((int) (progress * 10_000));
        showPageNumber(current, total);
        updateBookmarkRibbon();
      }
      @Override public void controls() { toggleControls(); }
      @Override public void speechSeek(Location value) {
        // Playing speech follows a seek; idle speech stays idle.
        if (speech != null && speech.playing()) speech.start(document, value);
      }
      @Override public void speechPageChanged(Location value) {
        if (speechSession != null) speechSession.resetPosition();
        if (speech != null && speech.playing()) speech.start(document, value);
      }
      @Override public void link(String href) { browser(href); }
      @Override public void note(String content) { showReadingNote(content); }
      @Override public void quote(String selected, Location value) { saveQuote(selected, value); }
      @Override public void ready() {
        ReaderDiagnostics.event(ReaderDiagnostics.Event.RENDER_READY,
            ReaderDiagnostics.Metric.DURATION_MS,
            SystemClock.uptimeMillis() - openedAt);
        ready = true;
        navigation.setAvailable(bookmarksLoaded && !bookmarkPending);
        updateBookmarkRibbon();
        readable();
      }
      // A relayout invalidates readiness and earlier neighbour captures, so the launch capture
      // must run again and the opening's captured pages are invalidated.
      @Override public void formatting() {
        launchNeighbourCapturing = false; launchNeighbourCaptured = false;
        ready = false;
        navigation.setAvailable(false);
        if (opening != null) opening.invalidatePages();
        pageNumber.setText("");
        status.setText("");
      }
    };
  }
  /**
   * Shows a note in a scrollable dialog, sized from the note typography for the current font size
   * and scaled by the text surface zoom; screens with a smallest width of 600 dp or more count as
   * large.
   */
  private void showReadingNote(String content) {
    var label = new TextView(this);
    label.setTag("reading-note-text");
    var selectedOptions = options;
    var large = getResources().getConfiguration().smallestScreenWidthDp >= 600;
    var zoom = text == null ? 1f : text.textZoomPercent() / 100f;
    label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP,
        ReaderTypography.size("note-text", selectedOptions.fontSize, large) * zoom);
    label.setTypeface(ReadingArtwork.noteFace());
    label.setTextIsSelectable(true);
    var indent = Math.round(getResources().getDisplayMetrics().density * 20 * zoom);
    var formatted = new SpannableString(content);
    // Indent the first line of every paragraph.
    for (int index = 0; index < content.length();) {
      var next = content.indexOf('\n', index);
      // For "ab\ncd" the spans cover 0 to 3, then 3 to 5, so each newline stays with its own
      // paragraph.
      next = next < 0 ? content.length() : next + 1;
      formatted.setSpan(new LeadingMarginSpan.Standard(indent, 0),
          index, next, 0);
      index = next;
    }
    label.setText(formatted);
    label.setPadding(dp(20), dp(12), dp(20), dp(12));
    // The extra spacing in pixels is density times zoom times lineHeight, and the multiplier is
    // lineHeight itself.
    label.setLineSpacing(getResources().getDisplayMetrics().density * zoom * (float) selectedOptions.lineHeight,
        (float) selectedOptions.lineHeight);
    var scroll = new ScrollView(this);
    scroll.addView(label);
    new AlertDialog.Builder(this).setView(scroll)
        .setPositiveButton(android.R.string.ok, null).show();
  }
  /**
   * Gets or creates the controller from the application-wide session for this book and document
   * with speechListener, marks the session visible while resumed, and applies the saved speed,
   * pitch and voice.
   */
  private SpeechController speech() {
    var application = (ReaderApplication) getApplication();
    speechSession = application.speechSession();
    speech = speechSession.controller(book, document, speechListener);
    speechSession.visible(resumed);
    speech.configure(settings.preferences.getFloat("speechSpeed", 1),
        settings.preferences.getFloat("speechPitch", 1),
        settings.preferences.getString("speechVoice", ""));
    return speech;
  }
  /**
   * Reattaches to a speech session the application still holds for this same book, such as one
   * that kept playing through recreation; nothing happens before a text surface exists.
   */
  private void restoreSpeech() {
    if (book == null || text == null) return;
    var session = ((ReaderApplication) getApplication()).existingSpeechSession();
    if (session == null || !session.matches(book)) return;
    speechSession = session;
    speech = session.existing();
    session.visible(resumed);
    session.attach(speechListener);
  }
  /**
   * During a priority opening the frame start stands in for the full surface's visible location.
   */
  private Location visibleTextLocation() { return priorityOpening ? priorityUpper : text.visibleLocation(); }
  /**
   * Routes a turn: during a priority opening it is queued and drained at once, during a reflow it
   * waits for handoff, and otherwise it goes straight to the active surface.
   */
  private void turn(int direction) {
    if (priorityOpening) {
      reflowTurns.addLast(direction);
      drainPriorityTurn();
    }
    else if (reflowUpper != null) reflowTurns.add(direction);
    else if (text != null) text.turn(direction);
    else if (images != null) images.turn(direction);
  }
  /**
   * Replays queued turns against the priority frame once it is ready with a known end and no
   * pending frame. A forward turn moves to priorityEnd and pushes the old start to history; a
   * backward turn pops history. Each showIndexedCurrent clears ready, so one turn runs per call
   * and the next after presentation.
   */
  private void drainPriorityTurn() {
    if (!priorityOpening || !ready || priorityEnd == null || pendingPriorityFrame != null) return;
    while (!reflowTurns.isEmpty()) {
      var offset = reflowTurns.peekFirst();
      if (offset > 0) {
        // A page that ends where it starts cannot advance, so the turn stays queued.
        if (priorityEnd.equals(priorityUpper)) return;
        // A forward turn from the last page is discarded.
        if (priorityEnd.chapter() == document.chapters.size() - 1
            && priorityEnd.offset() >= document.chapters.get(priorityEnd.chapter()).text().length()) {
          reflowTurns.removeFirst();
          continue;
        }
        // With animation "none" the frame first shows its prepared turn image; if it is not ready
        // the turn stays queued and this method is called back.
        if ("none".equals(options.animation) && priorityFrame != null
            && !priorityFrame.showPreparedTurn(offset, this::drainPriorityTurn)) return;
        reflowTurns.removeFirst();
        // The next page number is the current one plus the frame's leaf count, or plus 1 without a
        // frame: page 10 showing 2 leaves gives 12.
        var currentNumber = priorityNumber(priorityUpper);
        if (currentNumber.page() > 0)
          rememberPriorityNumber(priorityEnd, currentNumber.page()
              + (priorityFrame == null ? 1 : priorityFrame.leafCount()),
              currentNumber.total());
        priorityHistory.addLast(priorityUpper);
        showIndexedCurrent(priorityEnd, 8192);
        return;
      }
      if (!priorityHistory.isEmpty()) {
        if ("none".equals(options.animation) && priorityFrame != null
            && !priorityFrame.showPreparedTurn(offset, this::drainPriorityTurn)) return;
        reflowTurns.removeFirst();
        showIndexedCurrent(priorityHistory.removeLast(), 8192);
        return;
      }
      // With no history and no animation, a full surface already ending at this page takes over
      // and handles the queued turn itself.
      if ("none".equals(options.animation) && text != null && text.isFirstPageReady()
          && priorityFrame.canHandoff()
          && canonicalBoundary(text.visibleEndLocation()).equals(canonicalBoundary(priorityEnd))) {
        handoffPriorityText();
        return;
      }
      // Otherwise a backward turn needs the previous location found by preparePriorityNeighbour;
      // the full surface moves there and handoff follows.
      if (text == null || !text.isFirstPageReady() || priorityBackTarget == null) return;
      reflowTurns.removeFirst();
      ready = false;
      var frame = priorityFrame;
      text.go(priorityBackTarget, true, () -> {
        if (alive && priorityFrame == frame) handoffPriorityText();
      });
      return;
    }
  }
  /**
   * Makes the full text surface active: drops the frame, clears priority state, ends any reflow
   * with its timing, resumes preparation unless settings is open, and replays queued turns on the
   * surface. Callers reach it only with a full surface present.
   */
  private void handoffPriorityText() {
    var frame = priorityFrame;
    priorityFrame = null;
    clearPriorityOpening();
    if (indexedReflow) {
      indexedReflow = false;
      reflowUpper = null;
      reflowPublishedRevision = reflowRevision;
      reflowFullMillis = SystemClock.uptimeMillis();
    }
    ready = true;
    text.deferPreparation(settingsDialog != null && settingsDialog.isShowing());
    while (!reflowTurns.isEmpty()) text.turn(reflowTurns.removeFirst());
    if (frame != null) frame.retire();
    restoreSpeech();
  }
  private void goToText(Location value) { goToText(value, false); }
  /**
   * Uses the full surface when it is ready and no priority opening runs. Otherwise, with an
   * indexed source, history and queued turns are dropped and the target is shown as an excerpt
   * page.
   */
  private void goToText(Location value, boolean byContent) {
    if (text != null && !priorityOpening && text.isFirstPageReady()) text.go(value, byContent);
    else if (pageSource != null) {
      priorityHistory.clear();
      reflowTurns.clear();
      showIndexedCurrent(value, 8192);
    }
    else if (text != null) text.go(value);
  }
  /**
   * With chapter 2 of length 500, (2, 500) becomes (3, 0); the end of the last chapter stays as it
   * is, and null maps to null.
   */
  private Location canonicalBoundary(Location value) {
    if (value == null) return null;
    var chapter = value.chapter();
    var offset = value.offset();
    // The end of a chapter is the same boundary as the start of the next one.
    while (chapter < document.chapters.size() - 1
        && offset == document.chapters.get(chapter).text().length()) {
      chapter++; offset = 0;
    }
    return new Location(chapter, offset);
  }
  /**
   * A tap first closes search or an open panel; otherwise controls flip, and shown controls hide
   * after three seconds.
   */
  private void toggleControls() {
    if (searchOpen) { closeSearch(); return; }
    if (navigation != null && navigation.panelOpen()) { navigation.dismiss(); return; }
    controls = !controls;
    showControls(true);
    positionHandler.removeCallbacks(hideControls);
    if (controls) positionHandler.postDelayed(hideControls, 3000);
  }
  private void showControls() { showControls(false); }
  /**
   * Open search always forces the controls hidden; without an attached, visible header, changes
   * apply without animation.
   */
  private void showControls(boolean animated) {
    if (searchOpen) controls = false;
    var animate = top.isAttachedToWindow() && top.getWindowVisibility() == View.VISIBLE;
    top.show(controls && !searchOpen, animate);
    if (speechControl != null) speechControl.show(controls, animate);
    slideControl(bottom, false, animate);
    if (navigation != null) navigation.setControls(controls && !searchOpen, animate);
    if (!controls) positionHandler.removeCallbacks(hideControls);
    UiMotion.visibility(pageNumber, !controls && images != null, View.GONE);
    restoreSystemBars();
  }
  /**
   * From API 30 the insets controller shows all bars with controls, only the navigation bar during
   * search, and none while reading. Older releases reach the same result through system UI flags,
   * with stable layout flags kept in every case.
   */
  private void restoreSystemBars() {
    if (top == null || isFinishing()) return;
    if (controls || searchOpen) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    var background = panels.paperColor(this, options);
    ReadingPanels.systemBars(getWindow(), background);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      var controller = getWindow().getInsetsController();
      if (controller == null) return;
      controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE);
      if (controls) controller.show(WindowInsets.Type.systemBars());
      else if (searchOpen) {
        // Search keeps the navigation bar and hides only the status bar.
        controller.show(WindowInsets.Type.navigationBars());
        controller.hide(WindowInsets.Type.statusBars());
      } else controller.hide(WindowInsets.Type.systemBars());
    } else {
      var view = getWindow().getDecorView();
      int visibility = (view.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
          & ~(View.SYSTEM_UI_FLAG_IMMERSIVE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      if (!controls) visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE
          | View.SYSTEM_UI_FLAG_FULLSCREEN;
      if (!controls && !searchOpen)
        visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      view.setSystemUiVisibility(visibility);
    }
  }
  /**
   * Moves a bar off screen when hidden: below the parent, or above the top when invertHiddenOffset
   * is set. Parent height 2000 and bar top 1880 give an offset of 120. A bar not yet laid out,
   * with height 0, is placed without animation.
   */
  private void slideControl(View bar, boolean invertHiddenOffset, boolean animated) {
    bar.animate().cancel();
    var controlsOffset = invertHiddenOffset ? -(bar.getTop() + bar.getHeight())
        : ((View) bar.getParent()).getHeight() - bar.getTop();
    if (!animated || bar.getHeight() == 0) {
      bar.setTranslationY(controls ? 0 : controlsOffset);
      bar.setVisibility(controls ? View.VISIBLE : View.INVISIBLE);
      return;
    }
    // Coming from hidden, the bar is put at its off-screen offset first so that it slides in.
    if (controls && bar.getVisibility() != View.VISIBLE) bar.setTranslationY(controlsOffset);
    bar.setVisibility(View.VISIBLE);
    bar.animate().translationY(controls ? 0 : controlsOffset).setDuration(220)
        .setInterpolator(new android.view.animation.DecelerateInterpolator())
        .withEndAction(() -> { if (!controls) bar.setVisibility(View.INVISIBLE); }).start();
  }
  /**
   * Takes the visible position, ends any reflow and speech, starts a position save, clears
   * resumeBook, and opens the library when this activity is the root of its task.
   */
  private void returnToLibrary() {
    clearSearchReturn();
    if (text != null) text.clearSearchMatch();
    if (text != null) {
      text.resetSpeechPosition();
      location = text.visibleLocation();
      if (document != null) pendingProgress = document.progress(location);
    }
    cancelReflow();
    if (speechSession != null) speechSession.close();
    speech = null;
    persistPosition();
    settings.preferences.edit().remove("resumeBook").apply();
    if (isTaskRoot())
      startActivity(new Intent(this, MainActivity.class));
    finish();
  }
  @Override public void onBackPressed() { readingBack(); }
  private void readingBack() {
    if (searchOpen) backFromSearch();
    else if (navigation != null && navigation.panelOpen()) navigation.dismiss();
    else returnToLibrary();
  }
  /**
   * Each call takes a new ticket, and only the newest read for the same book is applied; the
   * current list is pushed first with its loaded flag.
   */
  private void refreshBookmarks() {
    if (book == null || navigation == null) return;
    var bookId = book.id(); var ticket = ++bookmarkReadTicket;
    navigation.setBookmarks(bookmarks, bookmarksLoaded);
    bookmarkResult(ReadingBookmarks.read(this, bookId), values -> {
      if (book != null && book.id() == bookId && ticket == bookmarkReadTicket) {
        bookmarks = List.copyOf(values); bookmarksLoaded = true;
        navigation.setBookmarks(bookmarks, true);
        navigation.setAvailable(ready && !bookmarkPending);
        updateBookmarkRibbon();
      }
    });
  }
  /**
   * Moves completion onto the main handler. A failure becomes an activity error, or a diagnostic
   * once the activity is gone.
   */
  private void bookmarkResult(java.util.concurrent.CompletableFuture<List<BookStore.Mark>> result,
      Consumer<List<BookStore.Mark>> done) {
    result.whenComplete((values, failure) -> positionHandler.post(() -> {
      if (failure != null) {
        var problem = new IOException("Cannot access reading bookmarks", failure);
        if (alive) error(problem);
        else ReaderDiagnostics.error(ReaderDiagnostics.Event.UI_ERROR, problem);
        return;
      }
      if (alive) done.accept(values);
    }));
  }
  /**
   * Returns the first bookmark on the visible text page, or on the current image page.
   */
  private BookStore.Mark visibleBookmark() {
    for (var mark : bookmarks) if (text != null && text.containsVisibleLocation(mark.location())
        || images != null && mark.location().chapter() == images.page()) return mark;
    return null;
  }
  private void updateBookmarkRibbon() {
    if (navigation == null) return;
    navigation.setLocation(text == null ? location : text.visibleLocation());
    navigation.setMarked(visibleBookmark() != null);
    if (startup != null && startup.isShowing()) startup.invalidate();
  }
  /**
   * Incrementing bookmarkReadTicket makes any refresh in flight stale, so its older list cannot
   * overwrite the toggle result.
   */
  private void togglePageBookmark() {
    if (!ready || !bookmarksLoaded || bookmarkPending || book == null) return;
    var existing = visibleBookmark();
    var target = text == null ? location : text.visibleLocation();
    var title = getString(R.string.bookmark_title);
    // The bookmark takes the title of the last contents entry before the page.
    if (document != null) for (var item : document.contents)
      if (ReadingNavigation.compare(new Location(item.chapter(), item.offset()), target) <= 0)
        title = item.title();
    var bookId = book.id();
    bookmarkPending = true; navigation.setAvailable(false);
    bookmarkReadTicket++;
    bookmarkResult(ReadingBookmarks.toggle(this, bookId,
        existing == null ? null : existing.id(), target, title), values -> {
          if (book == null || book.id() != bookId) return;
          bookmarkPending = false; bookmarks = List.copyOf(values);
          bookmarksLoaded = true; navigation.setBookmarks(bookmarks, true);
          navigation.setAvailable(ready); updateBookmarkRibbon();
          if (controls) {
            positionHandler.removeCallbacks(hideControls);
            positionHandler.postDelayed(hideControls, 3000);
          }
        });
  }
  /**
   * The hide timer stops while the title is being edited.
   */
  private void editBookmarkTitle(BookStore.Mark mark) {
    positionHandler.removeCallbacks(hideControls);
    var input = input(R.string.bookmark_title);
    input.setText(mark.text());
    new AlertDialog.Builder(this).setTitle(R.string.bookmark_title).setView(input)
        .setPositiveButton(R.string.save, (di, which) -> {
          var title = input.getText().toString();
          bookmarkResult(ReadingBookmarks.rename(this, mark.bookId(), mark.id(), title),
              values -> refreshBookmarks());
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }
  /**
   * A page of 0 or less shows as an empty number.
   */
  private void showPageNumber(int page, int total) {
    pageNumber.setText(page > 0 ? String.format(Locale.getDefault(), "%d", page) : "");
    pageNumber.setContentDescription(getString(R.string.page_number, page));
    renderedPage = page; renderedPages = total;
    updateProgressStatus();
  }
  /**
   * During a drag the page is estimated from the bar: with 300 pages and progress 5000, round(299
   * * 0.5) + 1 = 151. An unknown total shows the page with an ellipsis.
   */
  private void updateProgressStatus() {
    var value = progressTracking && renderedPages > 0
        ? (int) Math.round((renderedPages - 1) * progress.getProgress() / 10_000.0) + 1
        : renderedPage;
    status.setText(renderedPages > 0 ? getString(R.string.page_of_total, value, renderedPages)
        : value > 0 ? value + " / …" : "…");
  }
  private void updateReadingProgress(int value) {
    // Clamped to the bar's 0 to 10000 range.
    renderedProgress = Math.max(0, Math.min(10_000, value));
    if (!progressTracking) progress.setProgress(renderedProgress);
  }
  /**
   * Before a page is ready the bar snaps back. For images, 11 pages at 2500 give round(10 * 0.25)
   * = 3.
   */
  private void commitReadingProgress(int value) {
    if (!ready) { progress.setProgress(renderedProgress); return; }
    if (document.kind == BookDocument.Kind.TEXT) goToText(document.atProgress(value / 10_000.0));
    else if (images != null) images.go((int) Math.round((images.count() - 1) * value / 10_000.0));
  }
  private void scheduleHideAfterSeek() {
    positionHandler.removeCallbacks(hideControls);
    if (controls) positionHandler.postDelayed(hideControls, 3000);
  }
  /**
   * The first report after cloudPlacement is taken as already stored. Later reports save at once
   * when the location differs from the one being saved and, with no save running, from the last
   * stored one.
   */
  private void schedulePosition(double progress) {
    pendingProgress = progress;
    if (cloudPlacement) { persisted = location; cloudPlacement = false; }
    else if (!location.equals(pendingSaveLocation)
        && (pendingSaveLocation != null || !location.equals(persisted))) {
      positionHandler.removeCallbacks(savePosition);
      persistPosition();
    }
  }
  /**
   * Skips when nothing changed. Each save takes a ticket, and a completion is applied only if it
   * is the newest save for the same book; a failure is reported as an error.
   */
  private void persistPosition() {
    positionHandler.removeCallbacks(savePosition);
    if (book == null || document == null || location.equals(pendingSaveLocation)
        || pendingSaveLocation == null && location.equals(persisted)) return;
    var savedBook = book; var savedLocation = location;
    var ticket = ++positionSaveTicket; pendingSaveLocation = savedLocation;
    ReadingPositions.save(this, savedBook, savedLocation, pendingProgress).whenComplete((value, failure) -> positionHandler.post(() -> {
      if (!alive || book == null || book.id() != savedBook.id() || ticket != positionSaveTicket) return;
      if (failure != null) { error(new IOException("Cannot save reading position", failure)); return; }
      pendingSaveLocation = null;
      if (value) persisted = savedLocation;
      // A declined save or a deferred cloud check re-reads the stored position.
      if (value && !checkPositionAfterSave) return;
      checkPositionAfterSave = false;
      cloudChanged(savedBook.id(), true);
    }));
  }
  /**
   * Set by cloudChanged when a shared change arrives during a save, and consumed when that save
   * completes.
   */
  private boolean checkPositionAfterSave;
  private void applyWindow() {
    applyPanelTheme();
    if (options.keepAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ReadingBrightness.apply(getWindow(), options);
    // Unknown orientation values fall back to unspecified.
    switch (options.orientation) {
      case "locked" -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
      case "portrait" -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      case "landscape" -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      default -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) {
      applySavedBrightness();
      restoreSystemBars();
    }
  }
  /**
   * Brightness comes from the stored settings, so the window uses the saved value even if options
   * held an older one.
   */
  private void applySavedBrightness() {
    if (options == null) return;
    var saved = settings.read();
    options.brightness = saved.brightness;
    options.manualBrightness = saved.manualBrightness;
    ReadingBrightness.apply(getWindow(), options);
  }
  /**
   * Recolours the panels, surface and bars for the paper colour. Before a text surface exists the
   * zoom comes from the system font scale: 1.15 gives 115.
   */
  private void applyPanelTheme() {
    if (top == null || surface == null || pageNumber == null) return;
    var background = panels.paperColor(this, options);
    top.color(background);
    var zoom = text == null ? Math.round(getResources().getConfiguration().fontScale * 100)
        : text.textZoomPercent();
    top.typography(options, zoom);
    ReadingPanels.color(bottom, background);
    surface.setBackgroundColor(background);
    ((View) surface.getParent()).setBackgroundColor(background);
    pageNumber.setBackgroundColor(background);
    pageNumber.setTextColor(ReadingPanels.ink(background));
    ReadingPanels.systemBars(getWindow(), background);
    if (navigation != null) navigation.setReadingInsets(pageSafeInsets, options.margin);
    top.requestLayout();
  }
  private void settings() { settings(false); }
  /**
   * Opens settings when a page is ready or a reflow runs. A page-style change stops speech and
   * reflows; other changes update the surfaces in place. On dismiss, text preparation resumes only
   * when no reflow is pending or the full surface already ends at the frame boundary.
   */
  private void settings(boolean focusSpeech) {
    if (!ready && reflowUpper == null
        || settingsDialog != null && settingsDialog.isShowing()) return;
    controls = false; showControls(true);
    var opened = options.copy();
    settingsDialog = new ClassicSettings(this, options, document.kind,
        focusSpeech, o -> {
          boolean sameStyle = options.samePageStyle(o);
          options = o;
          settings.save(o);
          applyWindow();
          if (!sameStyle) {
            if (speech != null) speech.stop();
            reflowSurface();
          }
          else {
            if (text != null && reflowUpper == null) text.updateInteractionOptions(o);
            if (priorityFrame != null) priorityFrame.updateInteractionOptions(o);
            if (images != null) images.updateOptions(o);
            if (speech != null) speech.configure(settings.preferences.getFloat("speechSpeed", 1),
                settings.preferences.getFloat("speechPitch", 1),
                settings.preferences.getString("speechVoice", ""));
          }
        });
    settingsDialog.setSpeechVoiceRequestedListener(this::speechSettings);
    settingsDialog.setBrightnessChangedListener(value -> {
      options = value; settings.save(value);
      ReadingBrightness.apply(getWindow(), value);
    });
    settingsDialog.setOnDismissListener(value -> {
      settingsDialog = null;
      if (opened.sameExceptBrightness(options)) ReadingBrightness.apply(getWindow(), options);
      else applyWindow();
      if (text != null && (reflowUpper == null || priorityFrame != null && text.isFirstPageReady()
          && canonicalBoundary(text.visibleEndLocation())
              .equals(canonicalBoundary(priorityEnd)))) text.deferPreparation(false);
      showControls();
    });
    settingsDialog.show();
  }
  /**
   * Fallback text for page actions: "n / count" for images, else up to 180 characters from the
   * location, clamped to the chapter end.
   */
  private String excerpt() {
    if (images != null) return images.page() + 1 + " / " + images.count();
    var value = document.chapters.get(location.chapter()).text();
    int offset = Math.min(location.offset(), value.length());
    return value.substring(offset, Math.min(value.length(), offset + 180));
  }
  private void menu() {
    if (!ready) return;
    var items = new ArrayList<>(List.of(R.string.bookmarks, R.string.quotes, R.string.export_notes));
    if (text != null) {
      items.add(R.string.search);
      items.add(R.string.page_text);
    }
    else if (images != null) {
      items.add(R.string.rotate_page);
    }
    new AlertDialog.Builder(this).setItems(items.stream().map(this::getString).toArray(String[]::new),
        (dialog, which) -> {
          var action = items.get(which);
          if (action == R.string.bookmarks) navigation.openBookmarks();
          else if (action == R.string.quotes) marks("quote");
          else if (action == R.string.search) search();
          else if (action == R.string.export_notes) { long id=book.id(); workSilently(() -> store.exportMarks(id), this::share); }
          else if (action == R.string.page_text) textActions();
          else if (action == R.string.rotate_page) images.rotate();
        }).show();
  }
  /**
   * Opens search: remembers the reading point, hides controls and speech, then searches the
   * current query or highlights the current hit again. The keyboard is requested only after the
   * field has been laid out, and only if search is still open.
   */
  private void search() {
    if (document == null || document.kind != BookDocument.Kind.TEXT || searchOpen
        || !ready && text == null) return;
    clearSearchReturn();
    searchOrigin = visibleTextLocation();
    if (navigation.panelOpen()) navigation.dismiss();
    searchOpen = true; controls = false; restoreControlsAfterRotation = false;
    positionHandler.removeCallbacks(hideControls);
    top.setSearching(true);
    speechControl.setSuppressed(true); showControls(false);
    searchBar.query.setCursorVisible(true);
    searchBar.query.requestFocus();
    if (searchHits.isEmpty()) queryChanged(searchBar.query.getText().toString());
    else if (searchIndex >= 0 && text != null)
      text.setSearchMatch(searchHits.get(searchIndex), searchBar.query.length());
    searchBar.query.post(() -> { if (searchOpen)
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .showSoftInput(searchBar.query, InputMethodManager.SHOW_IMPLICIT); });
  }
  /**
   * Closing search keeps the hits but cancels a running search, and checks whether the reader left
   * the search target.
   */
  private void closeSearch() {
    searchOpen = false;
    cancelSearch();
    searchBar.query.setCursorVisible(false);
    if (text != null) text.clearSearchMatch();
    if (priorityFrame != null) priorityFrame.clearSearchMatch();
    searchBar.query.clearFocus();
    hideSearchKeyboard();
    top.setSearching(false);
    speechControl.setSuppressed(false);
    controls = false;
    restoreControlsAfterRotation = false;
    showControls(false);
    checkSearchReturn(false);
  }
  /**
   * Returns to where reading was when search opened.
   */
  private void backFromSearch() {
    var origin = searchOrigin;
    closeSearch();
    clearSearchReturn();
    if (origin != null) goToText(origin);
  }
  /**
   * The revision bump makes pending return checks stale.
   */
  private void clearSearchReturn() { ++searchReturnRevision; searchOrigin = null; searchReturnTarget = null; updateSearchBackDescription(); }
  private void updateSearchBackDescription() {
    if (top != null) top.back.setContentDescription(getString(
        searchReturnTarget == null ? R.string.library : R.string.search_return));
  }
  /**
   * The header back button returns from a search jump when one is remembered, else goes to the
   * library.
   */
  private void headerBack() {
    if (searchReturnTarget != null && searchOrigin != null && text != null) checkSearchReturn(true);
    else returnToLibrary();
  }
  /**
   * Asks the surface whether the search target is still within its page window. If not, the return
   * point is forgotten and a back press goes to the library. If it is and this came from back,
   * reading returns to the origin with controls shown.
   */
  private void checkSearchReturn(boolean fromBack) {
    if (searchReturnTarget == null || searchOrigin == null || text == null
        || searchOpen) return;
    var revision = searchReturnRevision; var currentText = text;
    currentText.withinPageWindow(searchReturnTarget, within -> {
      if (!alive || revision != searchReturnRevision || currentText != text
          || searchOpen) return;
      // An unknown answer is asked again shortly while going back.
      if (within == null) {
        if (fromBack) positionHandler.postDelayed(() -> {
          if (revision == searchReturnRevision) checkSearchReturn(true); }, 80);
        return;
      }
      if (!within) { clearSearchReturn(); if (fromBack) returnToLibrary(); }
      else if (fromBack) {
        var origin = searchOrigin;
        clearSearchReturn();
        currentText.go(origin);
        controls = true;
        showControls(false);
      }
    });
  }
  private void hideSearchKeyboard() {
    searchBar.query.clearFocus();
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(searchBar.query.getWindowToken(), 0);
  }
  /**
   * The revision bump drops results of a search already finished but not yet delivered.
   */
  private void cancelSearch() {
    ++searchRevision; positionHandler.removeCallbacks(searchChanged);
    if (searchTask != null) { searchTask.cancel(true); searchTask = null; }
  }
  /**
   * Every edit resets hits and the return target; a non-blank query in open search is searched 180
   * ms later, restarting with each keystroke.
   */
  private void queryChanged(String value) {
    cancelSearch();
    searchHits = List.of(); searchIndex = -1;
    ++searchReturnRevision; searchReturnTarget = null;
    updateSearchBackDescription();
    if (text != null) text.clearSearchMatch();
    if (priorityFrame != null) priorityFrame.clearSearchMatch();
    searchBar.result(-1, 0, !value.isBlank());
    if (searchOpen && !value.isBlank())
      positionHandler.postDelayed(searchChanged, 180);
  }
  /**
   * Searches a snapshot of the document on the search worker; the interrupt check lets
   * cancelSearch stop it.
   */
  private void findSearch() {
    if (!searchOpen || document == null) return;
    var revision = searchRevision;
    var query = searchBar.query.getText().toString();
    var snapshot = document;
    var origin = visibleTextLocation();
    searchTask = searchWorker.submit(() -> {
      var hits = BookSearch.locations(snapshot, query,
          () -> Thread.currentThread().isInterrupted());
      positionHandler.post(() -> {
        if (!alive || !searchOpen || revision != searchRevision
            || document != snapshot) return;
        searchTask = null;
        searchHits = hits;
        searchIndex = -1;
        // Start from the first hit at or after the visible page.
        for (int index = 0; index < searchHits.size(); index++) {
          var hit = searchHits.get(index);
          if (hit.chapter() > origin.chapter()
              || hit.chapter() == origin.chapter() && hit.offset() >= origin.offset()) {
            searchIndex = index; break;
          }
        }
        // All hits lie before the visible page, so the search wraps to the first.
        if (!searchHits.isEmpty() && searchIndex < 0) searchIndex = 0;
        showSearchHit();
      });
    });
  }
  private void showSearchHit() {
    searchBar.result(searchIndex, searchHits.size(), false);
    if (searchIndex >= 0) {
      var target = searchHits.get(searchIndex);
      ++searchReturnRevision;
      searchReturnTarget = target; updateSearchBackDescription();
      goToText(target);
      if (text != null)
        text.setSearchMatch(target, searchBar.query.length());
    }
    else if (text != null) text.clearSearchMatch();
  }
  /**
   * Wraps around: from index 0 going back among 5 hits gives 4.
   */
  private void stepSearch(int direction) {
    if (!searchOpen || searchHits.isEmpty()) return;
    hideSearchKeyboard();
    searchIndex = Math.floorMod(searchIndex + direction, searchHits.size());
    showSearchHit();
  }
  /**
   * With hits, submit steps forward; otherwise it runs the search at once unless one is running or
   * the query is blank.
   */
  private void submitSearch() {
    hideSearchKeyboard();
    if (!searchHits.isEmpty()) { stepSearch(1); return; }
    if (searchTask != null || searchBar.query.getText().toString().isBlank()) return;
    positionHandler.removeCallbacks(searchChanged);
    findSearch();
  }
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // All touches are consumed while AppVersionGate.blocked returns true.
    if (AppVersionGate.blocked(this)) return true;
    // A touch outside the search bar closes the search and is swallowed until it ends.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      searchOutsideGesture = searchOpen && !searchBar.contains(
          event.getRawX(), event.getRawY());
      if (searchOutsideGesture) closeSearch();
    }
    if (!searchOutsideGesture) return super.dispatchTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
      searchOutsideGesture = false;
    return true;
  }
  private void marks(String type) {
    if (book == null) return;
    long id = book.id();
    workSilently(() -> store.marks(id, type), marks -> {
      if (book != null && book.id() == id) showMarks(type, marks);
    });
  }
  /**
   * A tap jumps to the mark. A long press offers note, share or delete; saving a note or deleting
   * reloads the list.
   */
  private void showMarks(String type, List<BookStore.Mark> marks) {
    if (marks.isEmpty()) { message(getString(R.string.no_items)); return; }
    var listView = new ListView(this);
    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
        marks.stream().map(m -> m.text() + (m.note().isBlank() ? "" : "\n" + m.note())).collect(java.util.stream.Collectors.toList())));
    var dialog = new AlertDialog.Builder(this)
        .setTitle(type.equals("quote") ? R.string.quotes : R.string.bookmarks)
        .setView(listView)
        .setNegativeButton(R.string.done, null).create();
    listView.setOnItemClickListener((parent, view, which, id) -> {
      var mark = marks.get(which); dialog.dismiss();
      if (document.kind == BookDocument.Kind.TEXT) goToText(mark.location(), true);
      else images.go(mark.location().chapter());
    });
    listView.setOnItemLongClickListener((parent, view, which, id) -> {
      var mark = marks.get(which);
      new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.note),
          getString(R.string.share), getString(R.string.delete)}, (di, choice) -> {
            if (choice == 0) {
              var input = input(R.string.note); input.setSingleLine(false); input.setText(mark.note());
              new AlertDialog.Builder(this).setView(input).setPositiveButton(R.string.save, (x, y) -> {
                var note = input.getText().toString(); dialog.dismiss();
                workSilently(() -> { store.editNote(mark.id(), note); return true; }, saved -> marks(type));
              }).setNegativeButton(R.string.cancel, null).show();
            } else if (choice == 1) share(mark.text() + "\n" + mark.note());
            else { dialog.dismiss(); workSilently(() -> { store.deleteMark(mark.id()); return true; }, x -> marks(type)); }
          }).show();
      return true;
    });
    dialog.show();
  }
  /**
   * The preview is cut to 600 characters plus an ellipsis, while the full selection is stored.
   */
  private void saveQuote(String selected, Location location) {
    var input = input(R.string.note); input.setSingleLine(false);
    new AlertDialog.Builder(this).setTitle(R.string.add_quote)
        .setMessage(selected.length() > 600 ? selected.substring(0, 600) + "…" : selected)
        .setView(input).setPositiveButton(R.string.save, (d, w) -> {
          long id = book.id(); var note = input.getText().toString();
          workSilently(() -> { store.addMark(id, "quote", location, selected, note); return true; },
              x -> toast(R.string.saved));
        }).setNegativeButton(R.string.cancel, null).show();
  }
  /**
   * Uses the selection, or the page excerpt when nothing is selected, in an editable field whose
   * selection is quoted, shared or searched.
   */
  private void textActions() {
    text.selection(selected -> {
      String value = selected.isBlank() ? excerpt() : selected;
      var input = new android.widget.EditText(this);
      input.setText(value);
      input.setTextSize(19);
      input.setSelectAllOnFocus(false);
      input.setMinLines(4);
      input.setMaxLines(10);
      new AlertDialog.Builder(this).setTitle(R.string.select_text).setView(input)
          .setPositiveButton(R.string.add_quote,
              (d, w) -> saveQuote(selected(input), location))
          .setNeutralButton(R.string.share, (d, w) -> share(selected(input)))
          .setNegativeButton(R.string.wiki, (d, w) ->
              browser("https://" + (Locale.getDefault().getLanguage().equals("ru")
                  ? "ru" : "en") + ".wikipedia.org/wiki/Special:Search?search="
                  + android.net.Uri.encode(selected(input))))
          .show();
    });
  }
  /**
   * Returns the selected range, or the whole field when nothing or an empty range is selected.
   */
  private String selected(android.widget.EditText input) {
    int start = input.getSelectionStart();
    int end = input.getSelectionEnd();
    return start < 0 || end <= start ? input.getText().toString()
        : input.getText().subSequence(start, end).toString();
  }
  private AlertDialog speechVoiceDialog;
  /**
   * Waits for the speech engine, then shows the voice list only if the same settings dialog is
   * still open and the activity resumed.
   */
  private void speechSettings() {
    if (settingsDialog == null || !settingsDialog.isShowing()) return;
    var underlying = settingsDialog;
    speech().whenReady(() -> {
      if (alive && resumed && settingsDialog == underlying && underlying.isShowing())
        showSpeechSettings();
    });
  }
  /**
   * Entry 0 is the automatic choice and voice i is entry i + 1. With no saved voice the automatic
   * entry is checked; a saved name that matches no voice leaves nothing checked (-1).
   */
  private void showSpeechSettings() {
    if (speechVoiceDialog != null && speechVoiceDialog.isShowing()) return;
    String saved = settings.preferences.getString("speechVoice", "");
    var voices = speech().voices();
    var labels = new ArrayList<String>();
    labels.add(getString(R.string.auto));
    for (var voice : voices) labels.add(voice.getLocale().getDisplayName() + " · "
        + voice.getName() + (voice.isNetworkConnectionRequired() ? " ☁" : ""));
    int selected = saved.isEmpty() ? 0 : -1;
    for (int i = 0; i < voices.size(); i++)
      if (voices.get(i).getName().equals(saved)) selected = i + 1;
    speechVoiceDialog = new AlertDialog.Builder(this).setTitle(R.string.voice)
        .setSingleChoiceItems(labels.toArray(String[]::new), selected, (dialog, which) -> {
          String voice = which == 0 ? "" : voices.get(which - 1).getName();
          settings.preferences.edit().putString("speechVoice", voice).apply();
          speech().configure(settings.preferences.getFloat("speechSpeed", 1),
              settings.preferences.getFloat("speechPitch", 1), voice);
          if (settingsDialog != null) settingsDialog.refreshSpeechVoice();
          dialog.dismiss();
        })
        .setNegativeButton(R.string.cancel, null).create();
    speechVoiceDialog.setOnDismissListener(d -> speechVoiceDialog = null);
    speechVoiceDialog.show();
  }
  /**
   * Copies the chosen font to a temporary file, checks that it loads as a typeface, then renames
   * it to a sanitised name, or to the first 12 characters of its SHA-256 digest when that name is
   * taken. The temporary file is deleted on any failure, and the new font reflows the text.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == fontRequest && result == RESULT_OK && data != null
        && data.getData() != null) {
      var uri = data.getData();
      work(() -> {
        var name = filename(uri);
        var format = SafeFiles.extension(name);
        if (!format.equals("ttf") && !format.equals("otf"))
          throw new IOException("Choose a TTF or OTF font");
        var fonts = new File(getFilesDir(), "fonts");
        fonts.mkdirs();
        var temporary = File.createTempFile("font-", ".part", fonts);
        try {
          try (var input = getContentResolver().openInputStream(uri);
               var output = new FileOutputStream(temporary)) {
            SafeFiles.copy(Objects.requireNonNull(input), output, 20_971_520);
          }
          if (Typeface.DEFAULT.equals(Typeface.createFromFile(temporary)))
            throw new IOException("Cannot load font");
          // Characters other than letters, digits, dot, underscore, space and hyphen become
          // underscores: "My Font(1).ttf" becomes "My Font_1_.ttf".
          var target = new File(fonts, name.replaceAll("[^\\p{L}\\p{N}._ -]", "_"));
          if (target.exists())
            target = new File(fonts, SafeFiles.digest(temporary, "SHA-256")
                .substring(0, 12) + "." + format);
          if (!temporary.renameTo(target)) throw new IOException("Cannot save font");
          return target.getName();
        } finally {
          if (temporary.exists()) temporary.delete();
        }
      }, font -> {
        options.font = font;
        settings.save(options);
        reflowSurface();
        toast(R.string.font_saved);
      });
    }
  }
  @Override public boolean onKeyDown(int key, KeyEvent event) {
    // With volume keys enabled, volume down turns forward and volume up back; both are consumed.
    if (options != null && options.volumeKeys && (key == KeyEvent.KEYCODE_VOLUME_UP
        || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      turn(key == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : -1);
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_PAGE_DOWN) { turn(1); return true; }
    if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_PAGE_UP) { turn(-1); return true; }
    return super.onKeyDown(key, event);
  }
  @Override protected void onSaveInstanceState(Bundle bundle) {
    bundle.putInt("chapter", location.chapter());
    bundle.putInt("offset", location.offset());
    bundle.putBoolean("controls", controls);
    // The stamp lets onCreate tell whether the stored position changed since this state was saved.
    if (book != null) bundle.putDouble("positionStamp", book.positionStamp());
    super.onSaveInstanceState(bundle);
  }
  /**
   * A priority opening of a text book is laid out again after the new configuration applies. A
   * rotation started by navigation brings controls back afterwards only if they were showing; they
   * are hidden meanwhile.
   */
  @Override public void onConfigurationChanged(Configuration configuration) {
    if (bottom != null) bottom.cancelDrag();
    var formatSrc = priorityOpening
        && pageSource != null
        && document != null
        && document.kind == BookDocument.Kind.TEXT;
    if (formatSrc && text != null) text.prioritizeReflow();
    var rotatesFirstTurn = controls || restoreControlsAfterRotation;
    // Controls come back after the rotation animation if they were shown.
    var selfRotation = text != null && navigation != null
        && navigation.beginRotation(getWindowManager()
            .getDefaultDisplay().getRotation()) && rotatesFirstTurn;
    restoreControlsAfterRotation = selfRotation;
    super.onConfigurationChanged(configuration);
    if (formatSrc) reflowSurface();
    controls = false; positionHandler.removeCallbacks(hideControls);
    if (top != null) showControls(false);
  }
  /**
   * Reacts to a change of this book's stored record. A deleted book finishes the reader. A shared
   * position is applied only when resumed, with no speech, no pending save and no local save
   * started since; cloudPlacement stops the jump from being saved back.
   */
  @Override public void cloudChanged(long id, boolean shared) {
    if (!alive || book == null || id != book.id()) return;
    // While a local save is pending the check is repeated after it completes.
    if (shared && pendingSaveLocation != null) { checkPositionAfterSave = true; return; }
    // Only shared changes take a new ticket, so a local re-read is dropped if a shared one starts
    // meanwhile.
    long follow = shared ? ++cloudReadTicket : cloudReadTicket;
    var manualStamp = positionSaveTicket;
    workSilently(() -> {
      try { return store.get(id); }
      catch (IllegalArgumentException deleted) { return null; }
    }, remote -> {
      if (book == null || book.id() != id || follow != cloudReadTicket) return;
      if (remote == null) {
        positionHandler.removeCallbacks(savePosition);
        pendingSaveLocation = null;
        if (settings.preferences.getLong("resumeBook", -1) == id)
          settings.preferences.edit().remove("resumeBook").apply();
        book = null; ready = false; alive = false; finish(); return;
      }
      refreshBookmarks();
      if (!shared || !resumed || document == null
          || speechSession != null && speechSession.active()
          || pendingSaveLocation != null || manualStamp != positionSaveTicket) return;
      // Already at that location: the record is just adopted.
      if (remote.location().equals(location)) { book = remote; return; }
      // Same stamp and location as the known record: nothing changed.
      if (remote.positionStamp() == book.positionStamp()
          && remote.location().equals(book.location())) return;
      positionHandler.removeCallbacks(savePosition);
      ++positionSaveTicket; pendingSaveLocation = null;
      book = remote; location = remote.location(); persisted = location;
      cloudPlacement = true;
      if (document.kind == BookDocument.Kind.TEXT) goToText(location, true);
      else if (images != null) images.go(location.chapter());
    });
  }
  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (book != null) settings.preferences.edit().putLong("resumeBook", book.id()).apply();
    applySavedBrightness();
    restoreSystemBars();
    if (text != null) text.setActive(true);
    if (priorityFrame != null) priorityFrame.setActive(true);
    if (pendingPriorityFrame != null) pendingPriorityFrame.setActive(true);
    if (images != null) images.setActive(true);
    if (speechControl != null) speechControl.setForeground(true);
    restoreSpeech();
    // onPause cancels a running search, so an open search with no hits is run again.
    if (searchOpen && searchHits.isEmpty())
      queryChanged(searchBar.query.getText().toString());
    if (book != null) cloudChanged(book.id(), true);
    if (book != null) CloudSync.get(this).resumeReading(book.id());
  }
  /**
   * Saves the position, taking the speech position while speaking, reports that reading stopped,
   * and hides the speech session.
   */
  @Override protected void onPause() {
    if (bottom != null) bottom.cancelDrag();
    resumed = false;
    if (searchOpen) cancelSearch();
    if (speechVoiceDialog != null) speechVoiceDialog.dismiss();
    positionHandler.removeCallbacks(hideControls);
    rightBack = false;
    if (text != null) text.setActive(false);
    if (priorityFrame != null) priorityFrame.setActive(false);
    if (pendingPriorityFrame != null) pendingPriorityFrame.setActive(false);
    if (images != null) images.setActive(false);
    if (speechControl != null) speechControl.setForeground(false);
    if (speech != null && speech.playing()) location = speech.position();
    persistPosition();
    if (book != null) CloudSync.get(this).stoppedReading(book.id());
    if (speechSession != null) speechSession.visible(false);
    if (speech != null && !speech.playing()) {
      // A stopped speech session is released when the reader leaves the foreground.
      speechSession.close(); speech = null;
    }
    super.onPause();
  }
  @Override protected void onDestroy() {
    clearPriorityOpening();
    currentPageWorker.shutdownNow();
    cancelReflow();
    cancelSearch(); searchWorker.shutdownNow();
    if (startup != null) startup.remove();
    if (opening != null) opening.close();
    if (settingsDialog != null) settingsDialog.dismissImmediately();
    positionHandler.removeCallbacks(savePosition);
    positionHandler.removeCallbacks(hideControls);
    if (speechSession != null && speechSession.owns(speechListener)) {
      // Active speech outlives a recreated Activity; only its listener is detached.
      if (isFinishing() || !speechSession.active()) speechSession.close();
      else speechSession.detach(speechListener);
    }
    if (text != null) text.close();
    if (images != null) images.close();
    super.onDestroy();
  }
  /**
   * Closes the book store opened in onCreate.
   */
  @Override protected void releaseResources() { if (store != null) store.close(); }
  private record LoadedBook(ReadingPreparation.Content content, BookStore.Book book) {}
  /**
   * bounds is the layout JSON from pageBounds, whose first element carries leaves; characters is
   * the excerpt size that produced it, and end is the page end.
   */
  private record PriorityBounds(String bounds, int characters, Location end) {}
}
