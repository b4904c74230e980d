/*
 * Ties process-wide services to the activity lifecycle: cloud transfer work, version enforcement,
 * update prompts, server announcements and diagnostics. The activity callbacks keep an identity
 * set of started activities and remember the one resumed activity. When that set goes from empty
 * to non-empty or back, they switch connectivity, cloud sync foreground state, announcements and
 * the version gate on or off. updateCloudVisibility and updateCloudWork form the shared path: they
 * start the foreground transfer service while work is pending, and finish the batch and stop
 * connectivity once it is idle. Every lifecycle callback also records a diagnostics event with the
 * screen metrics.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

/**
 * Keeps process-wide reading services under the application lifecycle.
 */
public final class ReaderApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * Created lazily by speechSession(); existingSpeechSession() returns it without creating one,
     * so it may be null.
     */
    private ReadingSpeechSession speechSession;
    /**
     * Last trim level reported; -1 matches no real level, and onActivityStarted resets it so the
     * same level is logged again after the app returns to the foreground.
     */
    private int lastTrimLevel = -1;
    /**
     * Null until onCreate, and updateCloudWork and updateCloudVisibility return early while it is
     * null.
     */
    private CloudConnectivity connectivity;
    private AppVersionGate versionGate;
    private ServerAnnouncements announcements;
    private final UpdatePrompt updatePrompt = new UpdatePrompt();
    /**
     * The activity between its onActivityResumed and onActivityPaused, otherwise null; payment
     * limits and update prompts are shown only on it.
     */
    private Activity resumedActivity;
    /**
     * Cached UI-scaled wrapper of the base context, rebuilt by getResources whenever the base
     * density differs from scaledDensity.
     */
    private Context scaledContext;
    private int scaledDensity;

    final CloudPayments cloudPayments = new CloudPayments();

    final CloudTransfers cloudTransfers = new CloudTransfers(this);
    CloudTransferService cloudService;
    /**
     * Once set after a successful service start, updateCloudWork does not start the service again
     * while it stays true.
     */
    boolean cloudServiceRequested;
    private final Handler cloudMain = new Handler(Looper.getMainLooper());
    /**
     * True while an updateCloudWork pass is queued on the main handler, so a burst of
     * cloudWorkChanged calls collapses into one pass.
     */
    private final AtomicBoolean cloudUpdatePosted = new AtomicBoolean();

    /**
     * With no resumed activity the limit is not shown and the request is dropped.
     */
    void freeCloudLimit(String reason, int usedCloudBooks, boolean switching) {
        if (resumedActivity != null) {
            cloudPayments.showLimit(
                    resumedActivity, reason, usedCloudBooks, switching);
        }
    }

    void cloudWorkChanged() {
        // Safe to call from any thread: only the first caller posts. The flag is cleared before
        // updateCloudWork runs, so a change signalled during that pass queues another one.
        if (cloudUpdatePosted.compareAndSet(false, true)) {
            cloudMain.post(() -> {
                cloudUpdatePosted.set(false);
                updateCloudWork(false);
            });
        }
    }

    /**
     * With transfers or sync busy and the version gate open, this only requests the foreground
     * service and returns. Otherwise it finishes the service batch and stops connectivity when
     * nothing is visible or the app is blocked. Example: sync busy but not transferring files
     * while in the foreground, background false, means no service; the same state on pause,
     * background true, starts it.
     */
    void updateCloudWork(boolean background) {
        if (connectivity == null) return;
        CloudSync sync = CloudSync.get(this);
        boolean active = cloudTransfers.busy() || sync.busy();
        if (active && !versionGate().blocked()) {
            // Requires a visible activity because startForegroundService may be refused from the
            // background, which is why pause and stop call this before the activity leaves the
            // set.
            if (!cloudServiceRequested && !visible.isEmpty() &&
                    (background || cloudTransfers.busy() || sync.transferringFiles())) {
                try {
                    startForegroundService(new Intent(this, CloudTransferService.class));
                    cloudServiceRequested = true;
                } catch (IllegalStateException e) {
                    Log.w("iBouquiniste", "Cloud foreground service unavailable", e);
                }
            }
            return;
        }
        if (cloudService != null) cloudService.finishBatch();
        if (visible.isEmpty() || versionGate().blocked()) connectivity.stop();
    }

    /**
     * Identity-based so distinct activity instances are never merged by equals; membership spans
     * onActivityStarted to onActivityStopped.
     */
    private final Set<Activity> visible = Collections.newSetFromMap(new IdentityHashMap<>());

    ServerAnnouncements announcements() {
        if (announcements == null) announcements = new ServerAnnouncements(this);
        return announcements;
    }

    /**
     * Announcements are off when ServerAnnouncements.testing is set or the
     * ibq.diagnostics.testMode system property is true.
     */
    private boolean announcementsEnabled() {
        return !ServerAnnouncements.testing &&
                !Boolean.getBoolean("ibq.diagnostics.testMode");
    }

    /**
     * The update prompt appears only if the focused activity is the resumed one, while
     * announcements react to any focused activity.
     */
    void announcementFocus(Activity activity) {
        if (activity == resumedActivity) {
            updatePrompt.showIfAvailable(activity, versionGate());
        }
        if (announcementsEnabled()) {
            announcements().focused(activity);
        }
    }

    AppVersionGate versionGate() {
        if (versionGate == null) {
            // Lazily created with versionPolicyChanged as its change callback, so the gate can be
            // requested before onCreate finishes.
            versionGate = new AppVersionGate(this, this::versionPolicyChanged);
        }
        return versionGate;
    }

    /**
     * Re-evaluates cloud visibility first so transfers are cancelled before speech is stopped and
     * the gate is enforced on the resumed activity.
     */
    void versionPolicyChanged() {
        updateCloudVisibility();
        if (versionGate().blocked() && speechSession != null) speechSession.stop();
        if (resumedActivity != null) {
            versionGate().enforce(resumedActivity);
            updatePrompt.showIfAvailable(resumedActivity, versionGate());
        }
        if (announcements != null) {
            announcements.policyChanged();
        }
    }

    /**
     * Foreground means some activity is visible and the gate is open. A blocked gate cancels all
     * transfers and any busy sync. Connectivity is only started here; stopping it is left to
     * updateCloudWork.
     */
    private void updateCloudVisibility() {
        if (connectivity == null) return;
        boolean foreground = !visible.isEmpty() && !versionGate().blocked();
        CloudSync.get(this).foreground(foreground);
        if (versionGate().blocked()) {
            cloudTransfers.cancelAll();
            if (CloudSync.get(this).busy()) CloudSync.get(this).cancel();
        }
        if (foreground) connectivity.start();
        updateCloudWork(false);
    }

    ReadingSpeechSession speechSession() {
        if (speechSession == null) speechSession = new ReadingSpeechSession(this);
        return speechSession;
    }

    ReadingSpeechSession existingSpeechSession() {
        return speechSession;
    }

    private boolean launchClaimed;

    /**
     * Returns true only on the first call for this application instance, and false on every later
     * call.
     */
    boolean claimColdLaunch() {
        if (launchClaimed) return false;
        launchClaimed = true;
        return true;
    }

    /**
     * Synchronized so concurrent callers share one cached wrapper. Before a base context is
     * attached it falls back to the unscaled resources. A density change, for example 420 to 480
     * dpi, rebuilds the scaled context.
     */
    @Override
    public synchronized Resources getResources() {
        Context base = getBaseContext();
        if (base == null) {
            return super.getResources();
        }

        int density = UiScaleContext.densityDpi(base);
        if (scaledContext == null || scaledDensity != density) {
            scaledContext = UiScaleContext.wrap(base);
            scaledDensity = density;
        }
        return scaledContext.getResources();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the version gate before any activity callback can run.
        versionGate();
        Diagnostics.start(this);
        WebView.enableSlowWholeDocumentDraw();
        registerActivityLifecycleCallbacks(this);
        // Each network validation change is logged and passed to cloud sync. Going online also
        // requests a diagnostics upload, except in test mode, and retries the diagnostic journal.
        connectivity = new CloudConnectivity(this, online -> {
            ReaderDiagnostics.event(ReaderDiagnostics.Event.NETWORK,
                    ReaderDiagnostics.Metric.VALIDATED, online ? 1L : 0L);
            CloudSync.get(this).internetAvailable(online);
            if (online) {
                if (!Boolean.getBoolean("ibq.diagnostics.testMode")) {
                    Diagnostics.get(this).requestUpload();
                }
                DiagnosticJournal.retry();
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        lastTrimLevel = -1;
        lifecycle(ReaderDiagnostics.Event.ACTIVITY_START, activity);
        if (!Boolean.getBoolean("ibq.diagnostics.testMode")) {
            Diagnostics.get(this).foreground(true);
        }
        DiagnosticJournal.requestUpload();
        // Read before adding the activity, so only the empty to non-empty transition turns
        // announcements and the version gate to the foreground.
        boolean firstVisible = visible.isEmpty();
        visible.add(activity);
        if (firstVisible && announcementsEnabled()) {
            announcements().foreground(true);
        }
        if (firstVisible && !Boolean.getBoolean("ibq.diagnostics.testMode")) {
            versionGate().foreground(true);
        }
        updateCloudVisibility();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycle(ReaderDiagnostics.Event.ACTIVITY_STOP, activity);
        // Runs while the stopping activity is still the only visible one, because updateCloudWork
        // can start the service only while the set is non-empty.
        if (visible.size() == 1 && visible.contains(activity)) {
            updateCloudWork(true);
        }
        visible.remove(activity);
        if (visible.isEmpty()) {
            // A configuration change recreates the activity and starts it again, so announcements
            // and the gate stay in the foreground across it.
            if (!activity.isChangingConfigurations() && announcements != null) {
                announcements.foreground(false);
            }
            if (!activity.isChangingConfigurations()) {
                versionGate().foreground(false);
            }
            updateCloudVisibility();
            if (!Boolean.getBoolean("ibq.diagnostics.testMode")) {
                Diagnostics.get(this).foreground(false);
            }
        }
    }

    private void lifecycle(ReaderDiagnostics.Event event, Activity activity) {
        // Activity kind codes for diagnostics: 1 reader, 2 main, 3 cloud, 4 catalog, 5 anything
        // else.
        long kind = activity instanceof ReaderActivity ? 1 :
                activity instanceof MainActivity ? 2 :
                        activity instanceof CloudActivity ? 3 :
                                activity instanceof CatalogActivity ? 4 : 5;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ReaderDiagnostics.event(event, Map.of(
                ReaderDiagnostics.Metric.ACTIVITY, kind,
                ReaderDiagnostics.Metric.WIDTH, (long) metrics.widthPixels,
                ReaderDiagnostics.Metric.HEIGHT, (long) metrics.heightPixels,
                ReaderDiagnostics.Metric.DENSITY, (long) metrics.densityDpi,
                ReaderDiagnostics.Metric.ORIENTATION, (long)
                        activity.getResources().getConfiguration().orientation));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        lifecycle(ReaderDiagnostics.Event.ACTIVITY_CREATE, activity);
        ReaderDiagnostics.event(ReaderDiagnostics.Event.SAVE_STATE,
                ReaderDiagnostics.Metric.RESTORED,
                savedInstanceState == null ? 0L : 1L);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        lifecycle(ReaderDiagnostics.Event.ACTIVITY_RESUME, activity);
        // Set before enforcement and the prompt, so versionPolicyChanged and announcementFocus see
        // this activity as resumed.
        resumedActivity = activity;
        versionGate().enforce(activity);
        updatePrompt.showIfAvailable(activity, versionGate());
        cloudPayments.returned(activity);
        if (announcementsEnabled()) announcements().resumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The pausing activity is still in the visible set here, so pending work can start the
        // foreground service.
        updateCloudWork(true);
        lifecycle(ReaderDiagnostics.Event.ACTIVITY_PAUSE, activity);
        updatePrompt.paused(activity);
        // Cleared only if it still points to this activity, so another activity that has already
        // resumed is not lost.
        if (resumedActivity == activity) resumedActivity = null;
        if (announcements != null) announcements.paused(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        cloudPayments.destroyed(activity);
        lifecycle(ReaderDiagnostics.Event.ACTIVITY_DESTROY, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        lifecycle(ReaderDiagnostics.Event.SAVE_STATE, activity);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Repeated reports of the same level are logged once; the heap in use is totalMemory minus
        // freeMemory.
        if (lastTrimLevel == level) return;
        lastTrimLevel = level;
        Runtime runtime = Runtime.getRuntime();
        ReaderDiagnostics.event(ReaderDiagnostics.Event.MEMORY, Map.of(
                ReaderDiagnostics.Metric.REASON, (long) level,
                ReaderDiagnostics.Metric.HEAP_BYTES,
                runtime.totalMemory() - runtime.freeMemory(),
                ReaderDiagnostics.Metric.HEAP_LIMIT_BYTES, runtime.maxMemory()));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // These dimensions are in dp from the configuration, unlike the pixel sizes that lifecycle
        // logs.
        ReaderDiagnostics.event(ReaderDiagnostics.Event.CONFIGURATION, Map.of(
                ReaderDiagnostics.Metric.ORIENTATION, (long) configuration.orientation,
                ReaderDiagnostics.Metric.WIDTH, (long) configuration.screenWidthDp,
                ReaderDiagnostics.Metric.HEIGHT, (long) configuration.screenHeightDp,
                ReaderDiagnostics.Metric.DENSITY, (long) configuration.densityDpi));
    }
}
