/*
 * Fetches and shows at most one server announcement per foreground period. Once the app has been
 * in the foreground for delay milliseconds, a single background thread asks the Source for the
 * latest message newer than the last dismissed id, and the result is presented through the
 * Presenter on the main thread. attempt is the one entry point. It is re-run by the timer, by
 * every global layout of the resumed activity's decor view, and on focus and policy changes. It
 * presents only when ready() finds a focused, full-size activity with no keyboard or startup
 * cover. A generation counter discards fetches started before the app last left the foreground,
 * and the dismissed id persists in SharedPreferences.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class ServerAnnouncements implements AutoCloseable {
    static final String PREFERENCES = "android_announcements";
    static final String DISMISSED = "last_dismissed_id";
    static final long DELAY_MS = 60_000;
    static boolean testing;

    interface Source {
        AnnouncementClient.Message latest(String language, long dismissed) throws Exception;
        default void cancel() {}
    }

    interface Closed { void close(boolean dismissed); }
    interface Presenter { Presentation create(Activity activity, AnnouncementClient.Message message, int scroll, Closed closed); }
    interface Presentation { void show(); void hide(); int scroll(); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ReaderAnnouncements"));
    private final Source source;
    private final Presenter presenter;
    private final long delay;
    /**
     * The same method serves as timer and layout listener; the fields keep one instance of each so
     * removeCallbacks and removeOnGlobalLayoutListener can match them.
     */
    private final Runnable due = this::attempt;
    private final ViewTreeObserver.OnGlobalLayoutListener layout = this::attempt;
    private final SharedPreferences preferences;
    private long lastDismissed;
    private boolean foreground;
    private boolean closed;
    /**
     * Allows one fetch per foreground period; reset when the foreground begins.
     */
    private boolean checked;
    private Activity activity;
    private View observed;
    /**
     * Fetched message not yet shown; hide() keeps it, so it reappears on the next resume with the
     * saved scroll.
     */
    private AnnouncementClient.Message pending;
    private Presentation presentation;
    private int scroll;
    /**
     * Uptime before which attempt does nothing, even when layout or focus calls it early.
     */
    private long deadline;
    private long generation;
    private Future<?> request;

    ServerAnnouncements(Context context) { this(context, new AnnouncementClient(), AnnouncementDialog::new, DELAY_MS); }
    ServerAnnouncements(Context context, Source source, Presenter presenter, long delay) {
        this.source = source;
        this.presenter = presenter;
        this.delay = delay;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Negative stored ids clamp to 0, and a value of the wrong type is treated as nothing
        // dismissed.
        try { lastDismissed = Math.max(0, preferences.getLong(DISMISSED, 0)); }
        catch (ClassCastException damaged) { lastDismissed = 0; }
    }

    void foreground(boolean value) {
        if (closed || foreground == value) return;
        foreground = value;
        if (value) {
            checked = false;
            deadline = SystemClock.uptimeMillis() + delay;
            main.postDelayed(due, delay);
        } else {
            // Advancing generation makes any fetch still in flight discard its result; the request
            // is also cancelled with interruption.
            generation++;
            main.removeCallbacks(due);
            source.cancel();
            if (request != null) { request.cancel(true); request = null; }
            hide();
            // Leaving the foreground forgets the message and its scroll, so the next foreground
            // period fetches again.
            pending = null;
            scroll = 0;
        }
    }

    void resumed(Activity current) {
        if (closed) return;
        // Observation moves from any previous activity's decor view to the current one.
        unobserve();
        activity = current;
        observed = current.getWindow().getDecorView();
        observed.getViewTreeObserver().addOnGlobalLayoutListener(layout);
        // Posting, rather than calling directly, runs the attempt after resume has finished.
        main.post(due);
    }

    void paused(Activity current) {
        // A pause from an activity that is no longer tracked, such as one arriving after the next
        // activity resumed, is ignored.
        if (activity != current) return;
        hide();
        unobserve();
        activity = null;
    }

    void focused(Activity current) {
        if (activity == current) attempt();
    }

    void policyChanged() {
        // A blocked app drops the message instead of showing it.
        if (activity != null && AppVersionGate.blocked(activity)) {
            hide();
            pending = null;
            return;
        }
        attempt();
    }

    private void unobserve() {
        // Removing a listener from a dead ViewTreeObserver throws, hence the isAlive check.
        if (observed != null && observed.getViewTreeObserver().isAlive()) observed.getViewTreeObserver().removeOnGlobalLayoutListener(layout);
        observed = null;
    }

    private boolean ready() {
        if (!foreground || activity == null || activity instanceof UpdateRequiredActivity || activity.isFinishing()
                || activity.isDestroyed() || AppVersionGate.blocked(activity) || !activity.hasWindowFocus()) return false;
        var decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0 || decor.findViewWithTag("startup-cover") != null) return false;
        var root = decor.getRootWindowInsets();
        // On API 30 and later a visible keyboard is detected from the window insets.
        if (Build.VERSION.SDK_INT >= 30 && root != null && root.isVisible(WindowInsets.Type.ime())) return false;
        var visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // The fallback treats a visible frame 160 dp or more shorter than the decor as obstructed;
        // at density 3 the gap must stay under 480 px.
        return decor.getHeight() - visible.height() < 160 * activity.getResources().getDisplayMetrics().density;
    }

    private void attempt() {
        if (closed || presentation != null || !ready() || SystemClock.uptimeMillis() < deadline) return;
        if (pending != null) { present(); return; }
        if (checked) return;
        checked = true;
        // The generation is captured here, while the dismissed id and locale language are read on
        // the main thread before the fetch is handed to the worker.
        var expected = ++generation;
        long known = lastDismissed;
        String language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        request = worker.submit(() -> {
            AnnouncementClient.Message loaded = null;
            // Any failure counts as no message; checked stays true, so the next fetch waits for
            // the next foreground period.
            try { loaded = source.latest(language, known); } catch (Exception ignored) {}
            var result = loaded;
            main.post(() -> {
                if (closed || !foreground || expected != generation) return;
                request = null;
                // Rechecked because lastDismissed may have advanced while the fetch ran.
                if (result != null && result.id() > lastDismissed) {
                    pending = result;
                    scroll = 0;
                    attempt();
                }
            });
        });
    }

    private void present() {
        var message = pending;
        // The one-slot array lets the close callback, created before the presentation exists,
        // ignore calls from any presentation other than its own.
        Presentation[] created = new Presentation[1];
        created[0] = presenter.create(activity, message, scroll, dismissed -> {
            if (presentation != created[0]) return;
            presentation = null;
            pending = null;
            scroll = 0;
            if (dismissed) {
                // max keeps an older message from lowering the stored id; apply writes
                // asynchronously.
                lastDismissed = Math.max(lastDismissed, message.id());
                preferences.edit().putLong(DISMISSED, lastDismissed).apply();
            }
        });
        presentation = created[0];
        try { presentation.show(); }
        catch (RuntimeException unavailable) { presentation = null; created[0].hide(); pending = null; }
    }

    private void hide() {
        if (presentation == null) return;
        var current = presentation;
        presentation = null;
        // The scroll is read before hiding so the next presentation resumes there.
        scroll = current.scroll();
        current.hide();
    }

    long lastDismissed() { return lastDismissed; }
    boolean showing() { return presentation != null; }

    @Override
    public void close() {
        // foreground(false) runs before closed is set, because it returns early once closed is
        // true.
        foreground(false);
        closed = true;
        unobserve();
        activity = null;
        worker.shutdownNow();
        main.removeCallbacks(due);
    }
}
