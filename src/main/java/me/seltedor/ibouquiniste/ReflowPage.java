/*
 * Hosts one reflowed text page and turns touches on it into page turns. When the animation option
 * is "none", turns happen at once; otherwise a curl preview drags a captured bitmap of the current
 * page over a bitmap of the neighbouring page. Bitmaps come from source and neighbour, which merge
 * concurrent requests and drop results whose revision or bitmapRevision has moved on. Gestures
 * that arrive while a turn settles or a replacement is awaited are queued, then replayed as
 * discrete turns or as a resumed grip. The expected order is prepare, animate, present;
 * replacementPending or retire hands over, and clear resets all state.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import me.seltedor.ibouquiniste.core.ReaderOptions;
import me.seltedor.ibouquiniste.reader.OpeningPages;
import me.seltedor.ibouquiniste.reader.PageTurnView;
import me.seltedor.ibouquiniste.reader.TextReaderView;

final class ReflowPage extends FrameLayout {
  /**
   * Receives a signed page delta: 1 for forward, -1 for back, as produced by the gesture code
   * below.
   */
  private final IntConsumer turn;
  private final Runnable controls;
  private final BooleanSupplier reverse;
  private TextReaderView page;
  private ReaderOptions options;
  /**
   * Run when a gesture or selection ends without a turn; starts as a no-op so touches before
   * animate do nothing extra.
   */
  private Runnable idle = () -> {};
  private PageTurnView curl;
  /**
   * Whether the current gesture is also forwarded to the text view; decided once on ACTION_DOWN.
   */
  private boolean textTouch;
  private float downX;
  private float downY;
  private boolean fingerDown;
  /**
   * Latest pointer position; downX and downY hold the gesture's start, so the drag offset is held
   * minus down.
   */
  private float heldX;
  private float heldY;
  /**
   * A gesture recorded while busy; the queued fields keep its start point, latest point and start
   * time for queueTouch or resumeQueuedGrip.
   */
  private boolean queuedPointer;
  private float queuedX;
  private float queuedY;
  private float queuedHeldX;
  private float queuedHeldY;
  private long queuedAt;
  private long downTime;
  /**
   * 0 until a gesture picks a turn, then 1 forward or -1 back.
   */
  private int direction;
  private boolean settling;
  private boolean dragging;
  /**
   * Set once a turn has been handed to turn or a prepared page is shown; touches are queued until
   * this is reset.
   */
  private boolean waitingReplacement;
  private boolean retired;
  private VelocityTracker velocity;

  /**
   * Bumped whenever outstanding async work must be ignored; callbacks capture it and return early
   * if it changed.
   */
  private int revision;
  /**
   * Bumped when the layout changes; loads finishing under an older value are retried rather than
   * cached.
   */
  private int bitmapRevision;
  private boolean sourcePending;
  private BiConsumer<Integer, Consumer<Bitmap>> loadNeighbour;
  private Bitmap source;
  /**
   * Neighbour bitmaps cached by delta; requests holds the callbacks waiting on an in-flight load
   * for each delta.
   */
  private final Map<Integer, Bitmap> neighbours = new HashMap<>();
  private final Map<Integer, List<Consumer<Bitmap>>> requests = new HashMap<>();
  private final Set<Integer> preparedTurnWaits = new HashSet<>();
  private final List<TextReaderView> neighbourViews = new ArrayList<>();
  /**
   * Turns recorded during a settling animation and emitted, in arrival order, when it ends.
   */
  private final ArrayDeque<Integer> queuedTurns = new ArrayDeque<>();
  private final List<Consumer<Bitmap>> sourceCallbacks = new ArrayList<>();
  private Runnable presented;
  /**
   * Direction of a committed turn not yet passed to turn; 0 means none.
   */
  private int pendingCommit;
  /**
   * True while dispatchDraw has a first-frame callback scheduled.
   */
  private boolean pending;
  private Runnable firstTurnReady;
  private boolean firstTurnPrepared;
  private int printedNumber;
  private int printedTotal;

  /**
   * Starts invisible and clickable; prepare shows it at alpha 0 and present makes it opaque.
   */
  ReflowPage(Context context, IntConsumer turn, Runnable controls, BooleanSupplier reverse) {
    super(context);
    this.turn = turn;
    this.controls = controls;
    this.reverse = reverse;
    setTag("reader-reflow-page");
    setClickable(true);
    setVisibility(INVISIBLE);
  }

  /**
   * Clears any earlier page first, so it can be called repeatedly; the page fills this layout
   * while the container stays transparent until present.
   */
  void prepare(TextReaderView reflow) {
    clear();
    page = reflow;
    page.onSelectionFinished(() -> idle.run());
    addView(page, new FrameLayout.LayoutParams(-1, -1));
    page.setAlpha(1f);
    setAlpha(0f);
    setVisibility(VISIBLE);
  }

  /**
   * Later option changes arrive only through updateInteractionOptions. A new curl view is created
   * on each call and handed to navigation for placement.
   */
  void animate(ReaderOptions opts, BiConsumer<Integer, Consumer<Bitmap>> neighbour, Runnable finish, ReadingNavigation navigation) {
    options = opts.copy();
    loadNeighbour = neighbour;
    idle = finish;
    curl = new PageTurnView(getContext());
    curl.setTag("page-turn-preview");
    navigation.placePageTurn(curl, 0);
    // Warm the current page and the next one before the first grip.
    if (!"none".equals(options.animation)) source(b -> {});
    // The forward neighbour is requested even without animation, because its arrival is what sets
    // firstTurnPrepared.
    neighbour(1, b -> {});
  }

  /**
   * True only when no finger is down or queued, nothing settles, no replacement is awaited and no
   * text selection is active.
   */
  boolean canHandoff() {
    return !fingerDown && !queuedPointer && !settling && !waitingReplacement
        && (page == null || !page.isSelecting());
  }

  boolean spreadLayout() {
    return page != null && page.spreadLayout();
  }

  /**
   * Requires a page, unlike most members here.
   */
  int leafCount() {
    return page.pageLeafCount();
  }

  void clearSearchMatch() {
    if (page != null) page.clearSearchMatch();
  }

  /**
   * replacementPending first replays pending turns and moves a held finger into the queue;
   * releaseRetired then releases now or waits until the gesture ends or the view is detached.
   */
  void retire() {
    replacementPending();
    retired = true;
    setAlpha(0f);
    releaseRetired();
  }

  void replacementPending() {
    // True when a turn was already handed off and no animation runs, so the curl still shows the
    // landed page and is kept.
    boolean turnCancelled = waitingReplacement && !settling;
    List<Integer> replay = new ArrayList<>();
    if (pendingCommit != 0) replay.add(pendingCommit);
    pendingCommit = 0;
    // Replay order is the committed turn, then queued turns; for example pendingCommit 1 with
    // queue [1, -1] emits 1, 1, -1.
    replay.addAll(queuedTurns);
    queuedTurns.clear();
    // Bumping the revision invalidates any pending source or neighbour load
    // and any in-flight settling animation.
    revision++;
    settling = false;
    dragging = false;
    waitingReplacement = true;
    if (curl != null) {
      // A turn that already landed keeps showing its page until the replacement arrives.
      if (!turnCancelled) curl.clear();
    }
    // A finger still down becomes a queued pointer, so its lift is judged by queueTouch rather
    // than the live drag code.
    if (fingerDown) {
      queuedPointer = true;
      queuedX = downX;
      queuedY = downY;
      queuedHeldX = heldX;
      queuedHeldY = heldY;
      queuedAt = downTime;
      fingerDown = false;
    }
    // Turns are emitted only after state is reset, so a synchronous callback already sees
    // waitingReplacement set.
    for (int intermediate : replay) turn.accept(intermediate);
  }

  /**
   * Called on retire and after every ACTION_UP or ACTION_CANCEL.
   */
  private void releaseRetired() {
    // A retired page is only released once no gesture is using it.
    if (!retired || fingerDown || queuedPointer) return;
    retired = false;
    clear();
    if (getParent() instanceof ViewGroup group) group.removeView(this);
  }

  /**
   * Runs at once if a forward neighbour has loaded; otherwise keeps one callback, replacing any
   * earlier one.
   */
  void whenFirstTurnPrepared(Runnable ready) {
    if (firstTurnPrepared) ready.run();
    else firstTurnReady = ready;
  }

  /**
   * Returns true once the cached bitmap is shown and the page waits for replacement; false means
   * ready will run after the load. preparedTurnWaits starts one load per delta, so ready from
   * repeated calls is not registered again.
   */
  boolean showPreparedTurn(int delta, Runnable ready) {
    Bitmap target = neighbours.get(delta);
    if (target == null) {
      // Not loaded yet: load it once, then let the caller retry.
      if (preparedTurnWaits.add(delta)) {
        neighbour(delta, prepared -> {
          preparedTurnWaits.remove(delta);
          if (prepared == null) {
            // Here a null neighbour is treated as an error, unlike other callers that accept null.
            throw new IllegalStateException("Requested indexed neighbour is unavailable");
          }
          ready.run();
        });
      }
      return false;
    }
    curl.showPrepared(target);
    waitingReplacement = true;
    return true;
  }

  void attachNeighbour(TextReaderView target) {
    neighbourViews.add(target);
    // Index 0 places the neighbour beneath the page and every later child.
    addView(target, 0, new FrameLayout.LayoutParams(-1, -1));
  }

  void releaseNeighbour(TextReaderView target) {
    neighbourViews.remove(target);
    removeView(target);
    target.close();
  }

  /**
   * Only one capture runs at a time; callers arriving meanwhile wait in sourceCallbacks and all
   * receive the same bitmap.
   */
  private void source(Consumer<Bitmap> callback) {
    if (source != null) {
      callback.accept(source);
      return;
    }
    sourceCallbacks.add(callback);
    if (sourcePending) return;
    sourcePending = true;
    int current = revision;
    int layout = bitmapRevision;
    page.captureVisiblePage(bitmap -> {
      // A capture from an abandoned revision is recycled and no callback runs.
      if (current != revision) {
        bitmap.recycle();
        return;
      }
      sourcePending = false;
      // The layout changed during capture, so a fresh capture starts; waiting callbacks stay
      // queued and get the new bitmap.
      if (layout != bitmapRevision) {
        bitmap.recycle();
        source(stale -> {});
        return;
      }
      source = bitmap;
      // Callbacks run from a copy taken after the list is cleared.
      List<Consumer<Bitmap>> waiting = new ArrayList<>(sourceCallbacks);
      sourceCallbacks.clear();
      for (Consumer<Bitmap> target : waiting) target.accept(bitmap);
    });
  }

  /**
   * A cached bitmap answers at once, an in-flight load for the same delta gains another callback,
   * and otherwise loadNeighbour starts a new load.
   */
  private void neighbour(int delta, Consumer<Bitmap> callback) {
    Bitmap earlier = neighbours.get(delta);
    if (earlier != null) {
      callback.accept(earlier);
      return;
    }
    List<Consumer<Bitmap>> waiting = requests.get(delta);
    if (waiting != null) {
      waiting.add(callback);
      return;
    }
    waiting = new ArrayList<>();
    waiting.add(callback);
    requests.put(delta, waiting);
    int current = revision;
    int layout = bitmapRevision;
    loadNeighbour.accept(delta, bitmap -> {
      if (current != revision) return;
      // On a layout change each waiting callback requests again; the first starts a new load and
      // the rest join it.
      if (layout != bitmapRevision) {
        List<Consumer<Bitmap>> blocked = requests.remove(delta);
        if (blocked != null) {
          for (Consumer<Bitmap> target : blocked) neighbour(delta, target);
        }
        return;
      }
      // A null result is passed to callbacks but not cached, so a later request loads again.
      if (bitmap != null) neighbours.put(delta, bitmap);
      List<Consumer<Bitmap>> ready = requests.remove(delta);
      if (ready != null) for (Consumer<Bitmap> target : ready) target.accept(bitmap);
      // Any positive delta marks the first turn prepared, even when the result was null.
      if (delta > 0) {
        firstTurnPrepared = true;
        Runnable shown = firstTurnReady;
        firstTurnReady = null;
        if (shown != null) shown.run();
      }
    });
  }

  /**
   * In a spread layout one capture is split at the binding: with width 2000 and fraction 0.5,
   * recto is 1000, giving halves 0 to 1000 and 1000 to 2000. Otherwise the page is paired with the
   * forward neighbour.
   */
  void captureOpening(Consumer<OpeningPages> callback) {
    source(bitmap -> {
      if (page.spreadLayout()) {
        int recto = Math.round(bitmap.getWidth() * page.bindingFraction());
        callback.accept(new OpeningPages(Bitmap.createBitmap(bitmap, 0, 0, recto, bitmap.getHeight()),
            Bitmap.createBitmap(bitmap, recto, 0, bitmap.getWidth() - recto, bitmap.getHeight()), true));
        return;
      }
      neighbour(1, opposite -> {
        Bitmap back = opposite;
        if (back == null) {
          // Without a following page, use a blank sheet in this page's paper colour.
          back = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
          back.eraseColor(bitmap.getPixel(0, 0));
        }
        // The source bitmap stays cached here, so it is only borrowed.
        callback.accept(OpeningPages.borrowed(bitmap, back, false));
      });
    });
  }

  /**
   * Starts the curl only when a finger is still down, nothing drags or settles, animation is on
   * and both bitmaps are cached. The grip is passed as fractions of the view size; Math.max(1, …)
   * avoids dividing by zero before layout.
   */
  private void dragReady() {
    if (!fingerDown || dragging || settling) return;
    if (options == null || "none".equals(options.animation)) return;
    // This local holds the neighbour bitmap; this.source is the current page.
    Bitmap source = neighbours.get(direction);
    if (this.source == null || source == null) return;
    dragging = true;
    curl.begin(this.source, direction, options.animation, downY / Math.max(1, getHeight()),
        page.spreadLayout(), downX / Math.max(1, getWidth()), page.bindingFraction());
    curl.paper(options.paper, options.night);
    curl.underneath(source);
    // Applies the offset already travelled so the curl catches up with the finger.
    curl.drag(heldX - downX, heldY - downY);
  }

  /**
   * Tries now and after each load; whichever call finds both bitmaps starts the drag, and the
   * dragging flag makes later calls return early.
   */
  private void requestDrag() {
    source(bitmap -> dragReady());
    neighbour(direction, bitmap -> dragReady());
    dragReady();
  }

  private void finishGesture(boolean commit, float velocityX, float velocityY) {
    // Recorded before animating so replacementPending can replay the turn if the page is replaced
    // mid-animation.
    if (commit) pendingCommit = direction;
    settling = true;
    curl.finish(commit, velocityX, velocityY, () -> {
      settling = false;
      if (commit) {
        waitingReplacement = true;
        int target = pendingCommit;
        pendingCommit = 0;
        if (target != 0) turn.accept(target);
      } else curl.clear();
      // Queued turns follow the committed one; a cancelled drag with no queued turns resumes a
      // queued grip or goes idle.
      boolean wasEmpty = queuedTurns.isEmpty();
      if (!wasEmpty) waitingReplacement = true;
      while (!queuedTurns.isEmpty()) turn.accept(queuedTurns.removeFirst());
      if (!commit && wasEmpty) {
        if (queuedPointer) resumeQueuedGrip();
        else idle.run();
      }
    });
  }

  void insets(Rect safe) {
    if (page != null) page.setPageSafeInsets(safe);
  }

  void updateInteractionOptions(ReaderOptions updated) {
    options = updated.copy();
  }

  /**
   * Ignores non-positive numbers and a repeat of the same pair. When the provisional number
   * changes the layout, cached bitmaps are dropped and warmed again.
   */
  void number(int page_number, int total) {
    if (page_number <= 0 || page_number == printedNumber && total == printedTotal) return;
    printedNumber = page_number;
    printedTotal = total;
    int current = revision;
    page.provisionalNumber(page_number, total, () -> {
      if (current != revision || page == null) return;
      // The layout may have changed; drop cached bitmaps and prepare them again.
      bitmapRevision++;
      source = null;
      neighbours.clear();
      // While a gesture or turn is live the caches stay empty and the gesture code refills them on
      // demand.
      if (options == null || !canHandoff()) return;
      if (!"none".equals(options.animation)) source(bitmap -> {});
      neighbour(1, bitmap -> {});
    });
  }

  void setActive(boolean active) {
    if (page != null) page.setActive(active);
    for (TextReaderView target : neighbourViews) target.setActive(active);
    // Deactivation drops live and queued gestures; the curl is kept while it settles or shows a
    // landed turn.
    if (!active) {
      queuedPointer = false;
      dragging = false;
      fingerDown = false;
      if (curl != null && !settling && !waitingReplacement) curl.clear();
    }
  }

  /**
   * dispatchDraw runs firstFrame once the next frame is drawn; bringToFront draws this page above
   * its siblings.
   */
  void present(Runnable firstFrame) {
    presented = firstFrame;
    page.pagePresented();
    setAlpha(1f);
    bringToFront();
    invalidate();
  }

  void clear() {
    // Bumping revision makes every outstanding capture, load and frame callback return early.
    revision++;
    pendingCommit = 0;
    pending = false;
    presented = null;
    firstTurnReady = null;
    firstTurnPrepared = false;
    queuedPointer = false;
    queuedTurns.clear();
    sourcePending = false;
    waitingReplacement = false;
    settling = false;
    dragging = false;
    fingerDown = false;
    source = null;
    sourceCallbacks.clear();
    neighbours.clear();
    requests.clear();
    preparedTurnWaits.clear();
    if (velocity != null) {
      velocity.recycle();
      velocity = null;
    }
    if (curl != null) {
      curl.clear();
      if (curl.getParent() instanceof ViewGroup group) group.removeView(curl);
      curl = null;
    }
    // Iterate over a copy, since releaseNeighbour modifies the list.
    for (TextReaderView target : new ArrayList<>(neighbourViews)) releaseNeighbour(target);
    textTouch = false;
    if (page != null) {
      TextReaderView old = page;
      page = null;
      // The selection callback is detached before closing so the old page can no longer run idle.
      old.onSelectionFinished(() -> {});
      removeView(old);
      old.close();
    }
    setVisibility(INVISIBLE);
  }

  /**
   * Children never receive touches directly; the text view gets them only through
   * dispatchTextTouch.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }

  @SuppressWarnings("ClickableViewAccessibility")
  @Override public boolean onTouchEvent(MotionEvent event) {
    try {
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        // Text forwarding applies only to gestures that start on a live, idle page.
        textTouch = !retired && !settling && !waitingReplacement && !queuedPointer && page != null;
      }
      if (textTouch && page.isSelecting()) {
        // A selection in progress receives the rest of the gesture.
        fingerDown = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        page.dispatchTextTouch(event);
        if (!fingerDown) {
          textTouch = false;
          idle.run();
        }
        return true;
      }
      // For example a lift 180 ms after touching a link, with no direction chosen, goes to the
      // page and neither turns nor shows controls.
      if (textTouch && action == MotionEvent.ACTION_UP && direction == 0
          && event.getEventTime() - downTime < 220 && page.isTextLink(event.getX(), event.getY())) {
        // A quick tap on a link goes to the page.
        fingerDown = false;
        page.dispatchTextTouch(event);
        textTouch = false;
        idle.run();
        return true;
      }
      boolean consumed = handleTouch(event);
      if (textTouch && page != null) {
        if (direction == 0 && !dragging && !settling && !waitingReplacement) {
          // A lift under 500 ms is a tap for handleTouch, so the text view gets a cancel instead;
          // longer holds pass through, which lets a long press reach the text.
          if (action == MotionEvent.ACTION_UP && event.getEventTime() - downTime < 500) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            page.dispatchTextTouch(cancel);
            cancel.recycle();
            textTouch = false;
          } else {
            page.dispatchTextTouch(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) textTouch = false;
          }
        } else {
          // Once the gesture turns or drags, the text view's touch is cancelled.
          MotionEvent cancel = MotionEvent.obtain(event);
          cancel.setAction(MotionEvent.ACTION_CANCEL);
          page.dispatchTextTouch(cancel);
          cancel.recycle();
          textTouch = false;
        }
      }
      return consumed;
    } finally {
      // Runs after every gesture end, whichever branch returned.
      if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        releaseRetired();
      }
    }
  }

  /**
   * A retired page only queues. Without animation the decision is made on lift: a swipe over 12%
   * of the width wins, then taps in the outer 22%, else controls. With width 1000, down at 900 and
   * lift at 880 within 500 ms, dx is -20, so downX above 780 gives 1, or -1 when reversed.
   */
  private boolean handleTouch(MotionEvent event) {
    if (retired) {
      queueTouch(event);
      return true;
    }
    if (options == null || "none".equals(options.animation)) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        fingerDown = true;
        heldX = downX = event.getX();
        heldY = downY = event.getY();
        downTime = event.getEventTime();
        direction = 0;
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        fingerDown = false;
        idle.run();
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        fingerDown = false;
        if (event.getEventTime() - downTime >= 500) { idle.run(); return true; }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > getWidth() * .12 && Math.abs(dx) > Math.abs(dy)) turn.accept(dx < 0 ? 1 : -1);
        else if (downX < getWidth() * .22) turn.accept(reverse.getAsBoolean() ? 1 : -1);
        else if (downX > getWidth() * .78) turn.accept(reverse.getAsBoolean() ? -1 : 1);
        else controls.run();
        return true;
      }
      return true;
    }
    return animatedTouch(event);
  }

  private boolean animatedTouch(MotionEvent event) {
    int action = event.getActionMasked();
    // While busy, touches are only recorded for replay.
    if (waitingReplacement || settling || queuedPointer) {
      queueTouch(event);
      return true;
    }
    heldX = event.getX();
    heldY = event.getY();
    if (action == MotionEvent.ACTION_DOWN) {
      fingerDown = true;
      downX = heldX;
      downY = heldY;
      downTime = event.getEventTime();
      direction = 0;
      if (velocity != null) velocity.recycle();
      velocity = VelocityTracker.obtain();
      velocity.addMovement(event);
      // Start capturing the current page before a drag begins.
      source(bitmap -> {});
      return true;
    }
    if (velocity != null) velocity.addMovement(event);
    float dx = heldX - downX;
    float dy = heldY - downY;
    if (action == MotionEvent.ACTION_MOVE) {
      // Edge grips start after any movement past slop; middle grips need horizontal movement past
      // slop and above 0.35 of the vertical. With slop 16, dx -20 and dy 40: 20 > 14, so direction
      // becomes 1.
      boolean edge = downX < getWidth() * .22f || downX > getWidth() * .78f;
      int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
      if (direction == 0 && (edge ? Math.hypot(dx, dy) > slop
          : Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * .35f)) {
        // At an edge with little horizontal travel the half of the view picks the direction;
        // otherwise a leftward swipe means forward.
        direction = edge && Math.abs(dx) < slop ? (downX > getWidth() * .5f ? 1 : -1)
            : (dx < 0 ? 1 : -1);
        requestDrag();
      }
      if (dragging) curl.drag(dx, dy);
      return true;
    }
    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return true;
    fingerDown = false;
    float velocityX = 0, velocityY = 0;
    if (velocity != null) {
      velocity.computeCurrentVelocity(1000);
      velocityX = velocity.getXVelocity();
      velocityY = velocity.getYVelocity();
      velocity.recycle();
      velocity = null;
    }
    // Commits past 22% of the width in the turn's direction: direction 1, width 1000 and dx -250
    // give 250 > 220. A fling above 600 dp per second overrides this and commits only if it moves
    // the turn's way.
    boolean commit = action == MotionEvent.ACTION_UP && direction != 0 && -direction * dx > getWidth() * .22f;
    if (action == MotionEvent.ACTION_UP && direction != 0 && Math.abs(velocityX) > getResources().getDisplayMetrics().density * 600) commit = -direction * velocityX > 0;
    if (dragging) {
      dragging = false;
      curl.drag(dx, dy);
      finishGesture(commit, velocityX, velocityY);
    } else if (action == MotionEvent.ACTION_UP && direction != 0 && commit) {
      // The swipe committed before the bitmaps were ready; animate once they load.
      int requested = direction;
      pendingCommit = requested;
      settling = true;
      float settleX = velocityX;
      float settleY = velocityY;
      source(bitmap -> neighbour(requested, neighbour -> {
        settling = false;
        // Without a neighbour the turn is abandoned and the page goes idle.
        if (neighbour == null) { pendingCommit = 0; idle.run(); return; }
        curl.begin(bitmap, requested, options.animation, downY / Math.max(1, getHeight()),
            page.spreadLayout(), downX / Math.max(1, getWidth()), page.bindingFraction());
        curl.paper(options.paper, options.night);
        curl.underneath(neighbour);
        curl.drag(dx, dy);
        finishGesture(true, settleX, settleY);
      }));
    } else if (action == MotionEvent.ACTION_UP && direction == 0 && event.getEventTime() - downTime < 500) {
      int command = downX < getWidth() * .22f ? (reverse.getAsBoolean() ? 1 : -1)
          : downX > getWidth() * .78f ? (reverse.getAsBoolean() ? -1 : 1) : 0;
      if (command == 0) controls.run();
      else {
        // Edge tap: animate a full turn from the page edge.
        direction = command;
        pendingCommit = command;
        settling = true;
        int requested = command;
        source(bitmap -> neighbour(requested, neighbour -> {
          settling = false;
          if (neighbour == null) { pendingCommit = 0; idle.run(); return; }
          // The curl is gripped at mid-height, at the far edge for forward and the near edge for
          // back.
          curl.begin(bitmap, requested, options.animation, .5f, page.spreadLayout(), requested > 0 ? 1f : 0f,
              page.bindingFraction());
          curl.paper(options.paper, options.night);
          curl.underneath(neighbour);
          finishGesture(true, 0, 0);
        }));
      }
    } else idle.run();
    return true;
  }

  /**
   * On lift a queued gesture becomes a turn if it swiped over 12% of the width, or tapped within
   * slop and 500 ms at an edge. During settling the turn waits in queuedTurns; otherwise it goes
   * straight to turn.
   */
  private void queueTouch(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      queuedPointer = true;
      queuedX = queuedHeldX = event.getX();
      queuedY = queuedHeldY = event.getY();
      queuedAt = event.getEventTime();
      return;
    }
    if (action == MotionEvent.ACTION_MOVE && queuedPointer) {
      queuedHeldX = event.getX();
      queuedHeldY = event.getY();
      return;
    }
    if (action == MotionEvent.ACTION_CANCEL) {
      queuedPointer = false;
      if (!settling && !waitingReplacement) idle.run();
      return;
    }
    // An UP without a recorded DOWN is ignored.
    if (action != MotionEvent.ACTION_UP || !queuedPointer) return;
    queuedPointer = false;
    float dx = event.getX() - queuedX;
    float dy = event.getY() - queuedY;
    int command = 0;
    if (Math.abs(dx) > getWidth() * .12f && Math.abs(dx) > Math.abs(dy)) {
      command = dx < 0 ? 1 : -1;
    } else if (event.getEventTime() - queuedAt < 500
        && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      if (queuedX < getWidth() * .22f) {
        command = reverse.getAsBoolean() ? 1 : -1;
      } else if (queuedX > getWidth() * .78f) {
        command = reverse.getAsBoolean() ? -1 : 1;
      }
    }
    if (command != 0) {
      if (!waitingReplacement && settling) queuedTurns.addLast(command);
      else turn.accept(command);
      return;
    }
    // Idle runs only when no animation or replacement will end the gesture later.
    if (!settling && !waitingReplacement) idle.run();
  }

  /**
   * Uses the latest queued position in the same direction test as ACTION_MOVE; the fresh velocity
   * tracker has no samples from the queued part.
   */
  private void resumeQueuedGrip() {
    // Replays a grip that arrived while a turn was still in progress.
    queuedPointer = false;
    fingerDown = true;
    downX = queuedX;
    downY = queuedY;
    heldX = queuedHeldX;
    heldY = queuedHeldY;
    downTime = queuedAt;
    direction = 0;
    if (velocity != null) velocity.recycle();
    velocity = VelocityTracker.obtain();
    float dx = heldX - downX;
    float dy = heldY - downY;
    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    boolean edge = downX < getWidth() * .22f || downX > getWidth() * .78f;
    if (edge ? Math.hypot(dx, dy) > slop
        : Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * .35f) {
      direction = edge && Math.abs(dx) < slop ? (downX > getWidth() * .5f ? 1 : -1)
          : (dx < 0 ? 1 : -1);
      requestDrag();
    }
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // pending keeps one callback scheduled at a time; the revision check drops it if the page was
    // cleared meanwhile.
    if (page == null || presented == null || pending) return;
    pending = true;
    int current = revision;
    Runnable callback = () -> {
      if (current != revision) return;
      pending = false;
      Runnable next = presented;
      presented = null;
      if (next != null) next.run();
    };
    // On Android 10 and later with hardware drawing, the callback waits for the frame commit;
    // otherwise it waits two animation ticks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && canvas.isHardwareAccelerated()) {
      getViewTreeObserver().registerFrameCommitCallback(callback);
      // Request another frame so the commit callback gets a chance to fire.
      postOnAnimation(this::invalidate);
    } else {
      postOnAnimation(() -> postOnAnimation(callback));
    }
  }

  @Override protected void onDetachedFromWindow() {
    // A retired page detached during a gesture is cleared here, since releaseRetired may not run
    // again.
    if (retired) {
      retired = false;
      clear();
    }
    super.onDetachedFromWindow();
  }
}
