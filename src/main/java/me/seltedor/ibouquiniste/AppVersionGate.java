/*
 * Holds the minimum app version published by the server, persisted in SharedPreferences so it
 * survives restarts, plus optional update links. The constructor restores the cached policy.
 * refresh() fetches a new one on a single background thread, saves it, and swaps it in. Listeners
 * then hear about it on the main thread. Activities call enforce() to route the user to the update
 * screen while the installed build is below the minimum, and foreground() triggers a check
 * whenever the app becomes active.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Persists and enforces the minimum version published by the IBOUQUINISTE server. */
final class AppVersionGate implements AutoCloseable {
  interface Source { UpdatePolicy load() throws Exception; }

  static final String PREFERENCES = "minimum_app_version", KEY = "minimum_version_code";

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> new Thread(task, "ReaderVersionPolicy"));
  private final Set<Runnable> listeners = new HashSet<>();
  private final SharedPreferences preferences;
  private final Source source;
  private final Runnable changed;
  private volatile UpdatePolicy policy;

  AppVersionGate(Context context, Runnable changed) {
    this(context, 154, new MinimumVersionClient("com.example.reader"), changed);
  }

  AppVersionGate(Context context, int build, Source source, Runnable changed) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    installed = build;
    this.source = source;
    this.changed = changed;
    long cached;
    // A stored value of the wrong type, a negative value, or one beyond the int range becomes
    // Integer.MAX_VALUE, which makes blocked() true. A missing key gives 0, which never blocks.
    try { cached = preferences.getLong(KEY, 0); } catch (ClassCastException ignored) { cached = Integer.MAX_VALUE; }
    if (cached < 0 || cached > Integer.MAX_VALUE) cached = Integer.MAX_VALUE;
    policy = UpdatePolicy.minimumOnly((int) cached);
    // The cached update links are restored only when they match the cached minimum.
    try {
      String cache = preferences.getString("update_policy", "");
      if (!cache.isEmpty()) {
        UpdatePolicy stored = UpdatePolicy.parse(new JSONObject(cache), "com.example.reader");
        // Links saved alongside a different minimum are treated as stale and ignored, leaving the
        // minimum-only policy.
        if (stored.minimum() == cached) policy = stored;
      }
    } catch (Exception ignored) {
      Log.w("ReaderVersionPolicy", "Ignoring invalid cached update links");
    }
  }
  private final int installed;
  private volatile boolean checking;
  private volatile boolean failed;
  private boolean closed;
  private boolean foreground;

  static AppVersionGate get(Context context) {
    Context application = context.getApplicationContext();
    // Returns null when the application is not a ReaderApplication, and the static blocked() then
    // reports false.
    return application instanceof ReaderApplication app ? app.versionGate() : null;
  }
  static boolean blocked(Context context) {
    AppVersionGate gate = get(context);
    return gate != null && gate.blocked();
  }

  boolean blocked() { return installed < policy.minimum(); }
  long minimum() { return policy.minimum(); }
  UpdatePolicy policy() { return policy; }
  boolean offerAvailable() {
    UpdatePolicy update = policy;
    // Example: with installed 10, minimum 8 and latest 12, the offer shows while the dismissed
    // version is below 12; after skip(12) it stays hidden until the server publishes a higher
    // latest.
    return installed >= update.minimum() && installed < update.latest()
        && preferences.getInt("dismissed_version", 0) < update.latest();
  }
  void skip(int version) { preferences.edit().putInt("dismissed_version", version).apply(); }
  boolean checking() { return checking; }
  boolean failed() { return failed; }

  void observe(Runnable listener) { listeners.add(listener); }
  void remove(Runnable listener) { listeners.remove(listener); }

  synchronized void foreground(boolean active) {
    // Only a change to active triggers a refresh, so repeated foreground(true) calls do not start
    // extra checks.
    if (foreground == active) return;
    foreground = active;
    if (active) refresh();
  }

  synchronized void refresh() {
    // The checking flag keeps at most one load in flight; later calls are dropped rather than
    // queued.
    if (checking || closed) return;
    checking = true;
    failed = false;
    notifyChanged();
    worker.execute(() -> {
      UpdatePolicy loaded = null;
      try {
        loaded = source.load();
        // A minimum below 1 is treated as a failed fetch, so a zero or negative value can never
        // lower the saved gate.
        if (loaded.minimum() < 1) throw new IOException("Invalid minimum version");
        SharedPreferences.Editor editor = preferences.edit().putLong(KEY, loaded.minimum());
        // A latest of 0 means no update links, so any stored links are cleared instead of left
        // beside the new minimum.
        if (loaded.latest() == 0) {
          editor.remove("update_policy");
        } else {
          editor.putString("update_policy", new JSONObject()
              .put("minimum_version_code", loaded.minimum())
              .put("latest_version_code", loaded.latest())
              .put("google_play_url", loaded.playUrl())
              .put("apk_url", loaded.apkUrl()).toString());
        }
        // commit() writes synchronously, so the in-memory policy only switches after the new
        // values are persisted.
        if (!editor.commit()) throw new IOException("Cannot persist update policy");
        policy = loaded;
      } catch (Exception ignored) {
        // A fetched higher minimum still applies when it could not be saved.
        if (loaded != null && loaded.minimum() > policy.minimum()) policy = loaded;
        failed = true;
        Log.w("ReaderVersionPolicy", "Cannot refresh the saved version policy");
      } finally {
        checking = false;
        notifyChanged();
      }
    });
  }

  private void notifyChanged() {
    main.post(() -> {
      if (closed) return;
      changed.run();
      // Listeners run on the main thread over a copy, so a listener may remove itself while being
      // notified; after close() nothing runs.
      for (Runnable listener : List.copyOf(listeners)) listener.run();
    });
  }

  boolean enforce(Activity activity) {
    // Returns false while not blocked, when already on the update screen, or when the activity is
    // ending. Otherwise it opens UpdateRequiredActivity, and the flags reuse an existing instance
    // at the top of the task.
    if (!blocked() || activity instanceof UpdateRequiredActivity || activity.isFinishing() ||
        activity.isDestroyed()) return false;
    activity.startActivity(new Intent(activity, UpdateRequiredActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    return true;
  }

  @Override
  public synchronized void close() {
    closed = true;
    // shutdownNow interrupts a load in progress, and closed stops any further refresh or
    // notification.
    worker.shutdownNow();
    listeners.clear();
  }
}
