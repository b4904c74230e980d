/*
 * Keeps the local library and the signed-in cloud account in step. Each pass fetches a catalog
 * snapshot, compares it with the local books, and queues uploads, downloads, cloud deletions,
 * reading-position exchanges and bookmark and quote exchanges as keyed jobs on separate executors.
 * Passes run on one scheduled worker through request and synchronize, while position checks are
 * started on their own through requestPositions and requestPosition. All work carries a generation
 * ticket and a Run; cancel bumps the generation and swaps the Run, so stale work stops at its next
 * checkpoint without touching errors or counters. Settled snapshots let later passes return early
 * when neither side changed, and reportIdle turns the remaining jobs and errors into status text,
 * the poll timer and the cloud_health preferences.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.CloudOptions;
import me.seltedor.ibouquiniste.library.LibraryChanges;
import me.seltedor.ibouquiniste.library.PrivateToken;
import me.seltedor.ibouquiniste.network.CloudAnnotations;
import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

/**
 * The shared instance comes from get. The package-private constructors build separate instances,
 * each with its own client, poll interval and catalog, and all of them follow the same locking and
 * ticket rules.
 */
final class CloudSync {
    /**
     * This is the default delay between idle passes, used by get and by the two-argument
     * constructor. armPoll posts poll this long after the last idle report.
     */
    static final long POLL_MILLIS = 60_000;
    private static CloudSync instance;
    /**
     * While this is set, request, requestPositions and requestPosition return at once, unless the
     * instance was built with fixtureScheduler.
     */
    static volatile boolean testing;

    private final Context context;
    private final CloudClient cloud;
    private final long pollMillis;
    /**
     * This is true for the constructors that take an explicit poll interval. It makes
     * internetAvailable start true and lets scheduling go ahead while testing is set.
     */
    private final boolean fixtureScheduler;
    private final CloudCatalog catalog;
    final SharedPreferences preferences;
    private final CloudRetry retry;
    /**
     * Holds one monitor per book key, created on first use and never removed. Uploads, downloads,
     * deletions and state jobs for the same md5 all take this object, so they run one after
     * another rather than side by side.
     */
    private final Map<String, Object> bookLocks = new ConcurrentHashMap<>();
    /**
     * snapshotLock guards membershipVersion and the pairing of checkedSnapshot with the version it
     * was taken under. linked and requestUpload write membership under the same lock, so a
     * snapshot commit and a membership write never interleave.
     */
    private final Object snapshotLock = new Object();
    /**
     * Serializes checkSnapshot, so concurrent callers such as a pass and a position check share
     * one fetch instead of racing two.
     */
    private final Object snapshotRequestLock = new Object();
    /**
     * Both revisions are -1 until a pass settles. A settled snapshot plus its library revision
     * lets synchronize and synchronizePositions skip a pass when the cloud revision and
     * LibraryChanges.revision both still match.
     */
    private volatile long settledCatalogRevision = -1, settledPositionsRevision = -1;
    private volatile CloudClient.Snapshot settledCatalog, settledPositions, checkedSnapshot;
    /**
     * Holds the membershipVersion in force when checkedSnapshot was fetched. synchronize passes
     * the snapshot to acceptCloudSnapshot only while this still equals membershipVersion, which
     * means no local membership write happened in between.
     */
    private long checkedMembershipVersion;
    private long membershipVersion;
    /**
     * This is the System.nanoTime at which checkedSnapshot was committed. A caller whose
     * validation time is not later than this reuses the snapshot instead of fetching again.
     */
    private volatile long checkedAt;
    /**
     * These five threads match the limit of 5 that pumpFiles uses. Manual transfers from
     * submitManual share the pool.
     */
    private final ThreadPoolExecutor files = (ThreadPoolExecutor) Executors.newFixedThreadPool(5,
            cloudThreads("ibq-cloud-files"));
    /**
     * Each single-thread executor runs one kind of work at a time, in submission order: annotation
     * states, per-book positions, the catalog-wide position check, and position triggers.
     */
    private final ThreadPoolExecutor states = singleThread();
    private final ThreadPoolExecutor positions = singleThread();
    private final ThreadPoolExecutor positionChecks = singleThread();
    private final ThreadPoolExecutor positionTriggers = singleThread();

    /** One thread and an unbounded queue, kept as a ThreadPoolExecutor so cancel can empty it. */
    private static ThreadPoolExecutor singleThread() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
    /**
     * Keyed by local book id, this holds at most one trigger per book for the current run. A
     * repeat request only raises that trigger's force flag.
     */
    private final Map<Long, PositionTrigger> positionTriggersPending = new HashMap<>();
    /**
     * Set when a position job for a key is already queued but a newer request brings a changed
     * book. The job's finally block then takes the book id out and asks for a fresh position
     * check.
     */
    private final Map<String, Long> positionRechecks = new HashMap<>();
    /**
     * Holds the book each queued position job was planned with. enqueuePosition compares new
     * requests against it.
     */
    private final Map<String, BookStore.Book> positionInputs = new HashMap<>();
    /**
     * This is the local id of the book open in the reader, or -1 when none is open.
     */
    private volatile long readingBook = -1;
    /**
     * Maps each job key to at most one Job. The finally block of a job removes the entry only
     * while it still maps to that same Job, so it never drops a newer job queued under the same
     * key.
     */
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * This is the current Run. Work compares its own Run with this one through current() to tell
     * whether it is still the live pass.
     */
    private volatile Run latest = new Run(0, "");
    /**
     * Binds each worker thread to the Run it serves. run() falls back to latest on threads that
     * have no binding, such as the main thread.
     */
    private final ThreadLocal<Run> workRun = new ThreadLocal<>();
    /**
     * Holds every submitted Job, including ones whose key in jobs was taken over by a newer run's
     * job, so that cancel can cancel every future.
     */
    private final Set<Job> allJobs = new HashSet<>();
    /**
     * This is the ticket stamped on scheduled work. Only cancel increments it, and every
     * checkpoint compares against it.
     */
    private volatile int generation;
    /**
     * Holds the scheduled future of the next pass. pendingAt holds its due time on the
     * SystemClock.uptimeMillis clock.
     */
    private ScheduledFuture<?> pending;
    /**
     * running is true while a pass executes, and recheck asks for another pass once it ends.
     * cancel sets paused when it interrupted work, and the next request clears it.
     * reconnectPending remembers that the network came back while the app was in the background.
     */
    private boolean running, recheck, pollScheduled, paused, closed, reconnectPending;
    private volatile boolean active, internetAvailable;
    private long nextRun, positionsCheckRevision;
    private long pendingAt;
    /**
     * This is true on a job thread while its task runs. The library observers check it, so library
     * changes made on a job thread do not schedule yet another pass.
     */
    private final ThreadLocal<Boolean> applyingCloud = ThreadLocal.withInitial(() -> false);
    /**
     * Holds the Job the current thread is executing. transferStatus uses it to set the job label,
     * and position jobs use it to publish probingBook.
     */
    private final ThreadLocal<Job> workJob = new ThreadLocal<>();
    /**
     * Set when requestPositions arrives during a running position:catalog job and the library
     * revision has moved since that job was planned. The job's finally block then posts one more
     * requestPositions.
     */
    private boolean positionsAgain;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This single thread runs the scheduled synchronize passes and refreshAfterPayment, so two
     * passes never overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * attach and detach change this set under the instance lock. notifyChanged copies it on the
     * main thread before calling out, so a listener may attach or detach during its own callback.
     */
    private final Set<Listener> listeners = new java.util.HashSet<>();
    /**
     * Posted on the main handler by armPoll. It clears pollScheduled first so the next idle report
     * can arm another poll, then calls request outside its own lock; request takes the instance
     * lock itself.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            synchronized (CloudSync.this) {
                pollScheduled = false;
                if (!active || closed) return;
            }
            request(0);
        }
    };
    /**
     * status holds the detailed text used for diagnostics, and displayStatus holds what the
     * interface shows. The two differ only while errors exist, when reportIdle puts a generic
     * fallback in displayStatus.
     */
    private volatile String status = "", displayStatus = "";
    /**
     * Holds the last health key written to DetailLog, so an unchanged state is not logged again on
     * every idle report.
     */
    private String loggedHealth = "";
    /**
     * Library edits ask for a pass 700 ms out. request keeps the earliest due time, so a burst of
     * edits still leads to a single pass.
     */
    private final Runnable libraryChanges = () -> {
        if (!applyingCloud.get()) request(700);
    };
    /**
     * Imports ask for an immediate pass, so new books are considered for upload without the 700 ms
     * delay.
     */
    private final Runnable importedBooks = () -> {
        if (!applyingCloud.get()) request(0);
    };

    interface Listener {
        void cloudChanged(long book, boolean reload);
    }

    /**
     * Lazily builds the shared instance with a real HTTP client and the shared catalog. The method
     * is synchronized on the class, so concurrent first calls build only one instance.
     */
    static synchronized CloudSync get(Context context) {
        if (instance == null)
            instance = new CloudSync(context, new CloudClient(new Http()), POLL_MILLIS, false, CloudCatalog.shared());
        return instance;
    }

    private CloudSync(Context context, CloudClient cloud, long pollMillis, boolean fixtureScheduler,
                      CloudCatalog catalog) {
        // Only the application context is kept, so the long-lived instance never holds an
        // activity.
        this.context = context.getApplicationContext();
        this.cloud = cloud;
        this.pollMillis = pollMillis;
        this.fixtureScheduler = fixtureScheduler;
        this.catalog = catalog;
        // Outside fixtures and the diagnostics test mode, the network starts unknown, and nothing
        // is scheduled until internetAvailable(true) is called.
        internetAvailable = fixtureScheduler || Boolean.getBoolean("ibq.diagnostics.testMode");
        preferences = new CloudOptions(context).preferences;
        retry = new CloudRetry(context);
        // The first Run carries the stored account, so visibleAccount and the status methods work
        // before any pass. If loading the account fails, the error stays under "account" on the
        // placeholder Run.
        try { latest = new Run(0, new PrivateToken(context).load()); }
        catch (Exception ex) { errors().put("account", safeError(ex)); }
        // These observers stay registered until close removes them.
        LibraryChanges.observe(context, libraryChanges);
        LibraryChanges.observeImports(context, importedBooks);
    }

    /**
     * The monitor is shared per md5 and created atomically by the concurrent map, so two threads
     * asking for the same key always get the same object. Job keys are stripped of their prefix
     * before this call, so "upload:x" and "download:x" lock the same book.
     */
    Object transferLock(String md5) { return bookLocks.computeIfAbsent(md5, ignored -> new Object()); }

    // Two snapshots describe the same cloud state when account and non-empty revision match.
    private static boolean sameCloud(CloudClient.Snapshot previous, CloudClient.Snapshot current) {
        // For example, two snapshots with revision "r7" whose accounts differ only in letter case
        // count as the same, while an empty revision on either side never matches.
        return previous != null && current != null &&
                previous.account().equalsIgnoreCase(current.account()) &&
                !previous.revision().isEmpty() && !current.revision().isEmpty() &&
                previous.revision().equals(current.revision());
    }

    /**
     * Forgets both settled snapshots, so the next synchronize and synchronizePositions plan in
     * full even if the cloud revision and the library revision look unchanged.
     */
    private void invalidateSettlement() {
        settledCatalog = null;
        settledPositions = null;
    }

    /**
     * Returns the cached snapshot when it belongs to the same account, compared
     * case-insensitively, and was committed at or after validation. request takes validation when
     * it schedules a pass, so a snapshot fetched later by a position check is reused. Otherwise it
     * fetches a new one, handing the previous snapshot to the client. The ticket is checked both
     * after the network call and again under snapshotLock before the commit, so a pass cancelled
     * mid-fetch never installs its result.
     */
    private CloudClient.Snapshot checkSnapshot(String user, long validation) throws Exception {
        synchronized (snapshotRequestLock) {
            if (checkedSnapshot != null && checkedSnapshot.account().equalsIgnoreCase(user) &&
                    checkedAt >= validation)
                return checkedSnapshot;
            // The ticket and membership version are captured before the fetch. The commit then
            // records the version the snapshot was actually taken under, not one bumped while the
            // request was in flight.
            int ticket = generation;
            long version;
            synchronized (snapshotLock) { version = membershipVersion; }
            try {
                // The token from catalog.begin goes back into catalog.accept, bracketing the fetch
                // so the catalog can relate the result to the moment it was requested.
                long expected = catalog.begin(user);
                CloudClient.Snapshot snapshot = cloud.snapshot(user, checkedSnapshot);
                if (ticket != generation || Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Cloud synchronization cancelled");
                synchronized (snapshotLock) {
                    if (ticket != generation || Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("Cloud synchronization cancelled");
                    catalog.accept(expected, snapshot);
                    checkedSnapshot = snapshot;
                    checkedMembershipVersion = version;
                    checkedAt = System.nanoTime();
                }
                return snapshot;
            } catch (Exception ex) {
                // Any failure, cancellation included, drops the cache and the settlement, so the
                // next caller fetches fresh data instead of trusting a partly failed check.
                checkedSnapshot = null;
                invalidateSettlement();
                throw ex;
            }
        }
    }

    /**
     * Records membership state 1 for the book. The checkpoint runs inside snapshotLock, so a
     * cancelled pass writes nothing, and the version bump keeps any snapshot fetched before this
     * write from reaching acceptCloudSnapshot.
     */
    void linked(String user, String sourceId, CloudBookTransfer.Checkpoint checkpoint) throws Exception {
        synchronized (snapshotLock) {
            checkpoint.check();
            try (BookStore store = new BookStore(context)) {
                store.cloudState(user, sourceId, BookStore.LINKED);
                membershipVersion++;
                invalidateSettlement();
            }
        }
    }

    /**
     * Works like linked, but records an upload request through BookStore. It likewise bumps
     * membershipVersion and clears the settlement so the next pass plans again.
     */
    void requestUpload(String user, long bookId, String sourceId, CloudBookTransfer.Checkpoint checkpoint)
            throws Exception {
        synchronized (snapshotLock) {
            checkpoint.check();
            try (BookStore store = new BookStore(context)) {
                store.requestCloudUpload(user, bookId, sourceId);
                membershipVersion++;
                invalidateSettlement();
            }
        }
    }

    /**
     * The background priority is set inside the new thread because setThreadPriority applies to
     * the calling thread. Setting it in the factory would lower the wrong thread.
     */
    static ThreadFactory cloudThreads(String name) {
        return task -> new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            task.run();
        }, name);
    }

    /**
     * Manual tasks share the transfer pool but are not tracked in jobs. busy and cancel therefore
     * do not see them, while close's shutdownNow still interrupts them.
     */
    Future<?> submitManual(Runnable task) { return files.submit(task); }

    /**
     * One submitted piece of work. label is the status text the job shows while it runs.
     * refreshOnResume and probingBook let resumeReading find a position job that is fetching the
     * book being reopened and tell it to discard its result.
     */
    private static final class Job {
        Future<?> future;
        String label = "";
        boolean refreshOnResume;
        Run run;
        long probingBook = -1;
    }

    // State of one synchronization pass for one account.
    private static final class Run {
        final long id;
        final String user;
        /**
         * These queues hold transfers that are planned but not yet submitted; pumpFiles drains
         * them. transferring counts file jobs in flight, and uploading counts the upload share of
         * them.
         */
        final ArrayDeque<Transfer> uploads = new ArrayDeque<>(), downloads = new ArrayDeque<>();
        volatile boolean stopUploads;
        /**
         * Holds the uploads still allowed by the account allowance. Each started upload takes one,
         * and an upload that fails without stopUploads returns its slot.
         */
        long uploadSlots;
        int freeBookLimit, transferring, uploading;
        /**
         * allowanceChecked limits the allowance query to once per Run. quotaPaused makes
         * pauseUploads show the free-limit notice only once per Run.
         */
        boolean allowanceChecked, quotaPaused;
        final Map<String, String> errors = new LinkedHashMap<>(); final Map<String, String> books = new HashMap<>();
        final Set<String> deferred = new HashSet<>();
        /**
         * pendingState is true while annotation issues remain, and it blocks settlement. unchanged
         * marks a pass that returned early. nextDownload alternates file starts between the two
         * queues. planning is true from scheduling until planning ends, which reportIdle shows as
         * checking.
         */
        boolean pendingState, unchanged, nextDownload, planning;
        CloudClient.Snapshot catalogSnapshot;
        long localRevision;
        Run(long id, String user) { this.id = id; this.user = user; }
    }

    private static final class PositionTrigger {
        /**
         * A forced trigger clears the book's position retry state and ignores an existing
         * acknowledgement. A plain trigger with verifyContents is dropped when the current local
         * position is already acknowledged.
         */
        final int ticket; final Run run; volatile boolean force;
        PositionTrigger(int ticket, Run run, boolean force) { this.ticket = ticket; this.run = run; this.force = force; }
    }

    /**
     * The key doubles as the job key, for example "download:<md5>". action is the body that
     * enqueue runs under the transfer lock.
     */
    private record Transfer(String key, Action action) {}

    @FunctionalInterface private interface Action { void run() throws Exception; }
    /**
     * Gathers the bookmark and quote failures of one state job. Each is also added as suppressed,
     * and describe expands them into one message per kind.
     */
    private static final class DataErrors extends IOException {
        final Map<String, Exception> errors = new LinkedHashMap<>();
        void add(String book, Exception ex) { errors.put(book, ex); addSuppressed(ex); }
    }

    private Run run() { Run run = workRun.get(); return run == null ? latest : run; }
    private Map<String, String> errors() { return run().errors; }
    private Set<String> deferred() { return run().deferred; }
    /**
     * This is false for work whose Run was replaced by cancel or by a later beginRun. That is how
     * stale jobs stay silent about errors, status and counters.
     */
    private boolean current() { return run() == latest; }
    /**
     * Counts only jobs of the current run. Leftover jobs from a replaced run do not keep the
     * status at checking.
     */
    private int queued() { return (int) jobs.values().stream().filter(job -> job.run == latest).count(); }

    /**
     * The id increases by one per new run, while cancel copies the Run and keeps its id. Per-run
     * position bookkeeping is cleared here so a fresh run never inherits rechecks from an older
     * one.
     */
    private synchronized Run beginRun(String user) {
        Run run = latest = new Run(++nextRun, user);
        paused = false;
        positionRechecks.clear();
        positionsAgain = false;
        return run;
    }

    /**
     * Joining the current Run when the account matches lets a position check or a follow-up pass
     * share errors and queues with work already in flight. A different account always starts
     * fresh.
     */
    private synchronized Run joinRun(String user) {
        if (!latest.user.equals(user)) return beginRun(user);
        return latest;
    }

    /**
     * Removes a poll that is posted but has not run yet, so a delayed poll cannot start a pass
     * after a state change.
     */
    private void cancelPoll() { main.removeCallbacks(poll); pollScheduled = false; }
    /**
     * A poll is armed only when nothing at all is happening: no pass, no pending pass, no jobs, no
     * pending triggers, the app is in the foreground, online, and some automatic option is on. It
     * is also skipped when no account is stored or the account cannot be loaded.
     */
    private void armPoll() {
        if (pollScheduled || closed || !active || !internetAvailable || running ||
                pending != null || !jobs.isEmpty() || !positionTriggersPending.isEmpty() || !automaticEnabled()) return;
        try { if (new PrivateToken(context).load().isBlank()) return; }
        catch (Exception ignored) { return; }
        pollScheduled = true;
        main.postDelayed(poll, pollMillis);
    }

    /**
     * Uses the production poll interval without fixture scheduling, but with a private catalog
     * instead of the shared one.
     */
    CloudSync(Context context, CloudClient cloud) {
        this(context, cloud, POLL_MILLIS, false, new CloudCatalog());
    }

    /**
     * A custom interval implies fixture scheduling, so this instance starts online and keeps
     * scheduling while testing is set.
     */
    CloudSync(Context context, CloudClient cloud, long pollMillis) {
        this(context, cloud, pollMillis, true, new CloudCatalog());
    }

    CloudSync(Context context, CloudClient cloud, long pollMillis, CloudCatalog catalog) {
        this(context, cloud, pollMillis, true, catalog);
    }

    /**
     * Uploads and downloads share the "sync" preference, so enabled("upload") and
     * enabled("download") always agree. Every option defaults to off.
     */
    boolean enabled(String kind) {
        return preferences.getBoolean(kind.equals("upload") || kind.equals("download") ? "sync" : kind, false);
    }

    /**
     * Polling and scheduling run while either catalog sync or reading-state sync is on.
     */
    private boolean automaticEnabled() {
        return enabled("sync") || enabled("positions");
    }

    void enabled(String kind, boolean value) {
        // The logged code is 0 or 1 for turning sync off or on, and 2 or 3 for positions. For
        // example, enabling positions logs 2 + 1 = 3.
        DetailLog.action(DetailLog.Action.SYNC_OPTION, (kind.equals("positions") ? 2 : 0) + (value ? 1 : 0));
        if (kind.equals("upload") || kind.equals("download")) kind = "sync";
        // Writing the value the preference already has changes nothing, so no settlement is lost
        // and no running work is cancelled.
        if (preferences.getBoolean(kind, false) == value) return;
        invalidateSettlement();
        preferences.edit().putBoolean(kind, value).apply();
        // Turning an option on resets the backoff for the job kinds it governs, so work that
        // failed while it was off is retried at once.
        if (value) {
            try {
                String user = new PrivateToken(context).load();
                if (kind.equals("sync")) {
                    retry.resetDirection(user, "upload:");
                    retry.resetDirection(user, "download:");
                    retry.resetDirection(user, "unlink:");
                } else {
                    retry.resetDirection(user, "state:");
                    retry.resetDirection(user, "position:");
                }
            } catch (Exception ex) {
                synchronized (this) { errors().put("account", safeError(ex)); }
            }
        }
        // Cancels in-flight work and then restarts both kinds of work, so nothing planned under
        // the old options keeps running.
        synchronized (this) { invalidateSettlement(); cancel(); }
        requestPositions();
        request(0);
    }

    String status() { return status; }
    /**
     * Shows nothing while the stored account differs from the latest run's, so errors of a
     * signed-out account never leak into the interface. Otherwise it shows all errors, or the
     * display status when there are none.
     */
    synchronized String errorDetails() {
        return !visibleAccount() ? "" : latest.errors.isEmpty() ? displayStatus : String.join("\n\n", latest.errors.values());
    }
    String displayStatus() { return visibleAccount() ? displayStatus : ""; }

    /**
     * Compares the accounts exactly, unlike sameCloud. An account that cannot be loaded counts as
     * not visible.
     */
    private boolean visibleAccount() {
        try { return latest.user.equals(new PrivateToken(context).load()); }
        catch (Exception ignored) { return false; }
    }

    synchronized String currentErrors() {
        return visibleAccount() ? String.join("\n\n", latest.errors.values()) : "";
    }

    synchronized void attach(Listener listener) {
        listeners.add(listener);
    }

    synchronized void detach(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Going to the background only stops polling and drops a pending recheck; running jobs
     * continue. Coming back first replays a network recovery that was held while in the
     * background, then asks for positions and a pass.
     */
    synchronized void foreground(boolean visible) {
        if (active == visible) return;
        active = visible;
        cancelPoll();
        if (visible) {
            if (reconnectPending && automaticEnabled()) { reconnectPending = false; recoverNetworkRetries(); }
            requestPositions();
            request(0);
        } else recheck = false;
    }

    /**
     * Looks at job keys of every run, stale ones included, since their threads may still be moving
     * files.
     */
    synchronized boolean transferringFiles() {
        for (String key : jobs.keySet()) {
            if (key.startsWith("upload:") || key.startsWith("download:") ||
                    key.startsWith("unlink:")) return true;
        }
        return false;
    }

    private void workChanged() {
        if (context instanceof ReaderApplication)
            ((ReaderApplication) context).cloudWorkChanged();
    }

    /**
     * This is true while a pass runs or is scheduled, a job is tracked, or a position trigger
     * waits.
     */
    synchronized boolean busy() {
        return running || !jobs.isEmpty() || !positionTriggersPending.isEmpty() ||
                pending != null && !pending.isDone();
    }

    /**
     * Invalidates all outstanding work. The generation bump makes every ticket stale, and the Run
     * is swapped for a copy that keeps its id, errors and book labels, so the status text survives
     * while queues and counters restart empty. Futures are cancelled with interruption, the
     * executor queues are purged, and the client cancels its open requests.
     */
    synchronized void cancel() {
        cancelPoll();
        workRun.remove();
        // This must be worked out before running, jobs and pending are reset below. Otherwise
        // every cancel would look like it interrupted nothing.
        boolean interrupted = running || !jobs.isEmpty() || pending != null && !pending.isDone();
        generation++;
        if (interrupted) invalidateSettlement();
        Run next = new Run(latest.id, latest.user);
        next.errors.putAll(latest.errors);
        next.books.putAll(latest.books);
        latest = next;
        running = false;
        if (pending != null) pending.cancel(true);
        pending = null;
        recheck = false;
        for (Job job : allJobs)
            if (job.future != null) job.future.cancel(true);
        // Once set by an interruption, paused stays until the next request, so reportIdle keeps
        // showing the paused text.
        paused = paused || interrupted;
        jobs.clear();
        allJobs.clear();
        positionInputs.clear();
        positionRechecks.clear();
        positionTriggersPending.clear();
        positionsAgain = false;
        deferred().clear();
        // purge only removes cancelled futures. The trigger queue holds plain runnables that were
        // never cancelled, so it is emptied outright.
        files.purge();
        states.purge();
        positions.purge();
        positionChecks.purge();
        positionTriggers.getQueue().clear();
        cloud.cancelRequests();
        reportIdle();
    }

    /**
     * Schedules one pass on the worker after delay ms, keeping at most one pending pass. If a pass
     * is already running, it only sets recheck, and the finally block of that pass schedules the
     * next one.
     */
    synchronized void request(long delay) {
        if (closed || testing && !fixtureScheduler || !active || !internetAvailable || !automaticEnabled()) return;
        if (running) {
            recheck = true;
            return;
        }
        cancelPoll();
        long dueAt = SystemClock.uptimeMillis() + delay;
        // An earlier due time wins. For example, with a pass due at uptime 1000, request(700) at
        // 500 is due at 1200 and returns, while request(0) at 500 cancels the pending pass without
        // interrupting it and schedules a new one for 500.
        if (pending != null && !pending.isDone()) {
            if (dueAt >= pendingAt) return;
            pending.cancel(false);
        }
        pendingAt = dueAt;
        final int ticket = generation;
        final Run run;
        try {
            String user = new PrivateToken(context).load();
            // A fresh Run starts only when no jobs or triggers are outstanding. Otherwise the pass
            // joins the current Run, so in-flight jobs stay current() and their errors are not
            // dropped.
            run = jobs.isEmpty() && positionTriggersPending.isEmpty() ? beginRun(user) :
                    joinRun(user);
        } catch (Exception ex) {
            errors().put("account", describe("account", ex));
            reportIdle();
            return;
        }
        paused = false;
        run.planning = true;
        // validation is taken at scheduling time, so a snapshot that a position check fetched
        // after this moment is reused by the pass.
        long validation = System.nanoTime();
        pending = worker.schedule(() -> {
            workRun.set(run);
            boolean again = false;
            synchronized (this) {
                // A pass scheduled before a cancel exits without marking itself running.
                if (ticket != generation) return;
                running = true;
            }
            try {
                again = synchronize(ticket, run, validation);
            } catch (InterruptedIOException ex) {
                DetailLog.failure(DetailLog.Op.SYNC, ex);
                if (!Thread.currentThread().isInterrupted())
                    ReaderDiagnostics.error(ReaderDiagnostics.Event.CLOUD_ERROR, ex);
                synchronized (this) {
                    if (ticket == generation && current() && !Thread.currentThread().isInterrupted())
                        errors().put("catalog", describe("catalog", ex));
                }
            } catch (Exception ex) {
                DetailLog.failure(DetailLog.Op.SYNC, ex);
                ReaderDiagnostics.error(ReaderDiagnostics.Event.CLOUD_ERROR, ex);
                synchronized (this) {
                    if (ticket == generation && current())
                        errors().put("catalog", describe("catalog", ex));
                }
            } finally {
                // run() here still returns the pass's own Run through workRun, so planning is
                // cleared on that Run even when it is no longer current.
                synchronized (this) {
                    if (!run.unchanged) ReaderDiagnostics.event(ReaderDiagnostics.Event.CLOUD_END);
                    run().planning = false;
                    workRun.remove();
                    // A stale pass leaves running and pending alone, since they now belong to a
                    // newer request.
                    if (ticket != generation) return;
                    running = false;
                    pending = null;
                    boolean runAgain = recheck;
                    recheck = false;
                    // A recheck asked for during the pass runs after 700 ms, and a pass that asks
                    // to go again runs after 100 ms. Both happen only in the foreground.
                    if (active && (runAgain || ticket == generation && again))
                        request(runAgain ? 700 : 100);
                    reportIdle();
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void remember(BookStore.Book book) {
        // The title, or the filename when the title is blank, is keyed by local id. describe uses
        // it for "local:" and "archive:" errors.
        run().books.put(Long.toString(book.id()), book.title().isBlank() ? book.filename() : book.title());
    }

    private String describeBook(BookStore.Book book, String job, Exception error) {
        remember(book);
        return describe(job, error);
    }

    /**
     * Builds the shown text as book label, a newline, then kind and cause. For example, key
     * "upload:abc" looks up the label stored under "abc" and gives that label on one line and the
     * upload label with the cause on the next. A key without a colon, or an unknown id, falls back
     * to the library label.
     */
    private String describe(String job, Exception error) {
        String id = job.contains(":") ? job.substring(job.indexOf(':') + 1) : "";
        String book = run().books.get(id);
        if (book == null) book = context.getString(R.string.cloud_error_library);
        if (error instanceof DataErrors) {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<String, Exception> item : ((DataErrors) error).errors.entrySet())
                entries.add(book + "\n" + kind(item.getKey()) + ": " + cause(item.getValue()));
            return String.join("\n\n", entries);
        }
        String kind = kind(job.contains(":") ? job.substring(0, job.indexOf(':')) : job);
        return book + "\n" + kind + ": " + cause(error);
    }

    /**
     * Maps the key prefix to a localized label. "local" and "archive" share the file label, and
     * any unknown prefix, "catalog" included, falls back to the catalog label.
     */
    private String kind(String job) {
        int label = job.equals("position-account") ? R.string.cloud_error_position :
                job.equals("state") ? R.string.cloud_error_annotations :
                job.equals("bookmark") ? R.string.cloud_error_bookmarks :
                job.equals("quote") ? R.string.cloud_error_notes :
                job.equals("unlink") ? R.string.cloud_error_membership :
                job.equals("position") ? R.string.cloud_error_position :
                job.equals("upload") ? R.string.cloud_error_upload :
                job.equals("download") ? R.string.cloud_error_download :
                job.equals("local") || job.equals("archive") ? R.string.cloud_error_file :
                R.string.cloud_error_catalog;
        return context.getString(label);
    }

    private String cause(Exception error) {
        // The cause chain is walked from the outermost exception, and the first recognized network
        // failure decides the text. An HTTP status found anywhere in the chain therefore beats a
        // generic wrapper message.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof Http.Status)
                return context.getString(R.string.cloud_error_http, ((Http.Status) cause).code);
            if (cause instanceof java.net.SocketTimeoutException)
                return context.getString(R.string.cloud_error_timeout);
            if (cause instanceof java.net.UnknownHostException)
                return context.getString(R.string.cloud_error_dns);
            if (cause instanceof javax.net.ssl.SSLException)
                return context.getString(R.string.cloud_error_tls);
            if (cause instanceof java.net.ConnectException)
                return context.getString(R.string.cloud_error_connection);
        }
        String detail = error.getMessage();
        // These two messages come from syncMarks when a cloud collection fails to parse, and each
        // gets its own localized text.
        if ("Invalid iOS bookmarks collection".equals(detail))
            return context.getString(R.string.cloud_bookmarks_damaged);
        if ("Invalid iOS citations collection".equals(detail))
            return context.getString(R.string.cloud_error_notes_invalid);
        // Plain I/O messages are shown unless they may carry addresses or credentials.
        if (error instanceof IOException && detail != null && !detail.isBlank() &&
                !detail.contains("://") &&
                !detail.matches("(?is).*(token|password|authorization|cookie|bearer)[=: ].*"))
            return detail;
        // Anything else shows the unknown-error text with the exception's simple class name, such
        // as "(JSONException)", and no message.
        return context.getString(R.string.cloud_error_unknown) + " (" +
                error.getClass().getSimpleName() + ")";
    }

    /**
     * This plainer text goes to retry storage and to account errors. Only IOException messages
     * pass through, and everything else becomes a fixed sentence.
     */
    private static String safeError(Exception error) {
        return error instanceof IOException && error.getMessage() != null ?
                error.getMessage() : "Cloud synchronization failed";
    }

    private synchronized void setStatus(String next) {
        // Status from a stale run is dropped. Setting the same text again sends no notification.
        if (!current() || next.equals(status) && next.equals(displayStatus)) return;
        status = next;
        displayStatus = next;
        notifyChanged(-1, false);
    }

    /**
     * Only job threads carry a workJob, so calls from elsewhere do nothing. The label also becomes
     * the job's entry in reportIdle's active-job choice.
     */
    private synchronized void transferStatus(String next) {
        Job job = workJob.get();
        if (!current() || job == null) return;
        job.label = next;
        setStatus(next);
    }

    /**
     * Listeners always run on the main thread. book -1 means a general status change, and data
     * means the book's content or position changed and should be reloaded.
     */
    private void notifyChanged(long book, boolean data) {
        main.post(() -> {
            for (Listener listener : java.util.List.copyOf(listeners)) listener.cloudChanged(book, data);
        });
    }

    /**
     * The stored account is reloaded on every call, so switching accounts cancels work at its next
     * checkpoint even though the generation is unchanged.
     */
    private void checkpoint(int ticket, String user) throws Exception {
        if (Thread.currentThread().isInterrupted() || ticket != generation || !current() ||
                !user.equals(new PrivateToken(context).load()))
            throw new InterruptedIOException("Cloud synchronization cancelled");
    }

    /**
     * Submits task as job key on executor, unless the ticket or run is stale or the current run
     * already has a job with that key. For transfers, the retry schedule must allow another
     * attempt; otherwise the retry message is recorded as the job's error. Returns whether a job
     * was submitted, which pumpFiles relies on to keep its counters right.
     */
    private synchronized boolean enqueue(ExecutorService executor, String key, int ticket, String user, Action task) {
        if (ticket != generation || !current()) return false;
        Job current = jobs.get(key);
        // A job with this key from an older Run does not block submission. The new job takes the
        // map entry, and allJobs keeps the old one reachable for cancel.
        if (current != null && current.run == run()) return false;
        if ((key.startsWith("download:") || key.startsWith("upload:")) &&
                !retry.eligible(user, key, System.currentTimeMillis())) {
            errors().put(key, describe(key, new IOException(retry.message(user, key))));
            return false;
        }
        Job job = new Job();
        job.run = run();
        jobs.put(key, job);
        allJobs.add(job);
        cancelPoll();
        workChanged();
        job.future = executor.submit(() -> {
            Run owner = job.run;
            workRun.set(owner);
            workJob.set(job);
            boolean completed = false;
            try (DetailLog.Span span = DetailLog.begin(DetailLog.job(key), key)) {
                span.job(key);
                applyingCloud.set(true);
                try {
                    span.stage(DetailLog.Stage.QUEUE);
                    // The checkpoints run before waiting for the book lock, again after getting it
                    // because the work may have been cancelled while waiting, and once after the
                    // task. Actions also lock the same md5 inside, which is fine because Java
                    // monitors are reentrant.
                    checkpoint(ticket, user);
                    synchronized (transferLock(key.contains(":") ?
                            key.substring(key.indexOf(':') + 1) : key)) {
                        checkpoint(ticket, user);
                        task.run();
                        checkpoint(ticket, user);
                    }
                    completed = true;
                    span.success();
                    // Success clears both the retry backoff and the shown error for this key, but
                    // only if the job is still current.
                    synchronized (CloudSync.this) {
                        if (ticket == generation && current()) {
                            retry.clear(user, key);
                            errors().remove(key);
                        }
                    }
                } catch (InterruptedIOException ex) {
                    span.fail(ex);
                    synchronized (CloudSync.this) {
                        if (ticket == generation && current() && !Thread.currentThread().isInterrupted())
                            recordFailure(user, key, ex);
                    }
                } catch (CancellationException ex) {
                    span.fail(ex);
                } catch (LinkageError ex) {
                    span.fail(ex);
                    synchronized (CloudSync.this) {
                        if (ticket == generation && current()) recordFailure(user, key,
                                new IOException("Book processing is unavailable on this system", ex));
                    }
                } catch (Exception ex) {
                    span.fail(ex);
                    synchronized (CloudSync.this) {
                        if (ticket == generation && current()) recordFailure(user, key, ex);
                    }
                } finally {
                    applyingCloud.remove();
                    Long position = null;
                    synchronized (CloudSync.this) {
                        // Removing by key and job together keeps a newer job queued under the same
                        // key, along with its planned inputs.
                        if (jobs.remove(key, job)) positionInputs.remove(key);
                        allJobs.remove(job);
                        if (ticket == generation && current()) position = positionRechecks.remove(key);
                        // When the reader reopened this book while the job was fetching it, the
                        // job has discarded its result, and a forced check for the open book
                        // starts now.
                        if (job.refreshOnResume && job.probingBook == readingBook &&
                                ticket == generation && current() && active) requestPosition(readingBook, true);
                        else if (position != null && ticket == generation && current() &&
                                active) {
                            long target = position;
                            main.post(() -> requestPosition(target, false, true));
                        }
                        if (key.equals("position:catalog") && ticket == generation && current() &&
                                positionsAgain) {
                            positionsAgain = false;
                            main.post(this::requestPositions);
                        }
                        // Only current-run file jobs adjust the counters, because cancel already
                        // reset them on the new Run. A failed upload returns its slot unless
                        // uploads were stopped, and then up to five more transfers are started.
                        if ((key.startsWith("upload:") || key.startsWith("download:")) &&
                                ticket == generation && current()) {
                            owner.transferring--;
                            if (key.startsWith("upload:")) {
                                owner.uploading--;
                                if (!completed && !owner.stopUploads) owner.uploadSlots++;
                            }
                            pumpFiles(ticket, user, 5);
                        }
                        // Wakes synchronizeNow, which waits on this monitor for the queued count
                        // to reach zero.
                        CloudSync.this.notifyAll();
                        if (ticket == generation && current()) reportIdle();
                    }
                    workRun.remove();
                    workJob.remove();
                }
            }
        });
        return true;
    }

    /**
     * Drops all waiting uploads and stops further ones for this Run. The free-limit notice is
     * posted only once per Run and only when a positive free limit is known.
     */
    private void pauseUploads(Run run, String user) {
        run.uploads.clear();
        run.stopUploads = true;
        if (run.quotaPaused) return;
        run.quotaPaused = true;
        if (run.freeBookLimit > 0 && context instanceof ReaderApplication) {
            ReaderApplication application = (ReaderApplication) context;
            main.post(() -> application.freeCloudLimit(user, run.freeBookLimit, true));
        }
    }

    // Starts queued transfers up to the limit, alternating uploads and downloads.
    private synchronized void pumpFiles(int ticket, String user, int limit) {
        Run run = run();
        if (!current() || ticket != generation) return;
        while (run.transferring < limit) {
            // An upload is preferred only while slots remain, and only if the last start was not
            // an upload or no download waits. For example, with uploads [u1, u2], downloads [d1],
            // five slots and a limit of 2, u1 starts first, then d1.
            boolean upload = !run.stopUploads && run.uploadSlots > 0 && !run.uploads.isEmpty()
                    && (!run.nextDownload || run.downloads.isEmpty());
            if (!upload && run.downloads.isEmpty()) break;
            Transfer transfer = (upload ? run.uploads : run.downloads).remove();
            // A refused transfer, either a duplicate key or a retry that is not yet due, is
            // dropped from the queue without taking a counter or a slot.
            if (!enqueue(files, transfer.key(), ticket, user, transfer.action())) continue;
            run.transferring++;
            run.nextDownload = upload;
            if (upload) { run.uploading++; run.uploadSlots--; }
        }
        // With every slot used, no upload running and uploads still waiting, the quota is
        // exhausted, so the rest are dropped and the notice is shown.
        if (run.uploadSlots == 0 && run.uploading == 0 && !run.uploads.isEmpty())
            pauseUploads(run, user);
    }

    /**
     * Queues planned uploads for pumpFiles. The first time in a Run, it clears stored book-limit
     * retries and asks the cloud for the upload allowance, but only if at least one planned upload
     * is due for a retry. Failures of the allowance call are recorded against the first eligible
     * upload key, so they follow the normal retry schedule.
     */
    private void planUploads(List<Transfer> planned, int ticket, String user) throws Exception {
        Run run = run();
        if (planned.isEmpty() || run.stopUploads) return;
        if (!run.allowanceChecked) {
            retry.clearBookLimits(user);
            Transfer upload = null;
            for (Transfer item : planned) {
                if (retry.eligible(user, item.key(), System.currentTimeMillis())) { upload = item; break; }
            }
            if (upload == null) {
                // When no upload may be retried yet, each one shows its retry message and nothing
                // is queued or queried.
                synchronized (this) {
                    for (Transfer item : planned)
                        errors().put(item.key(), describe(item.key(),
                                new IOException(retry.message(user, item.key()))));
                }
                return;
            }
            CloudClient.UploadAllowance allowance;
            try {
                allowance = cloud.uploadAllowance(user);
            } catch (Exception ex) {
                checkpoint(ticket, user);
                synchronized (this) { recordFailure(user, upload.key(), ex); }
                return;
            }
            // An account switched during the allowance call ends this quietly, with no error, and
            // the next checkpoint handles any cancellation.
            if (!user.equals(new PrivateToken(context).load())) return;
            checkpoint(ticket, user);
            synchronized (this) {
                run.uploadSlots = allowance.slots();
                run.freeBookLimit = allowance.freeLimit();
                run.allowanceChecked = true;
            }
        }
        // The queue is rebuilt on every pass, leaving out keys already running as jobs.
        synchronized (this) {
            run.uploads.clear();
            for (Transfer item : planned) if (!jobs.containsKey(item.key())) run.uploads.add(item);
        }
    }

    /**
     * Failures of stale runs or of an account that is no longer stored are not recorded. A
     * book-count limit on an upload is not an error: it pauses uploads, and the free limit is kept
     * only when the exception carries one.
     */
    private void recordFailure(String user, String key, Exception error) {
        if (!current() || !visibleAccount()) return;
        invalidateSettlement();
        if (key.startsWith("upload:") && error instanceof CloudClient.BookCountLimit) {
            CloudClient.BookCountLimit limit = (CloudClient.BookCountLimit) error;
            run().freeBookLimit = limit instanceof CloudClient.FreeBookLimit ?
                    ((CloudClient.FreeBookLimit) limit).limit : 0;
            pauseUploads(run(), user);
            return;
        }
        String message = safeError(error);
        // The retry store gets the plainer safeError text, while the shown error keeps the fuller
        // localized description.
        retry.failure(user, key, error, message, System.currentTimeMillis());
        errors().put(key, describe(key, error));
    }

    /**
     * Runs on the worker thread. The account is checked again before and after the metadata call,
     * so a sign-out in between does nothing. Only an account with a subscription on a paid plan
     * clears the book-limit retries and the payment notice, and any failure is ignored.
     */
    void refreshAfterPayment(String user) {
        worker.execute(() -> {
            try {
                if (!user.equals(new PrivateToken(context).load())) return;
                CloudClient.AccountMetadata metadata = cloud.accountMetadata(user);
                if (!metadata.subscriptionAvailable() || metadata.freePlan()) return;
                if (!user.equals(new PrivateToken(context).load())) return;
                retry.clearBookLimits(user);
                if (context instanceof ReaderApplication) {
                    ReaderApplication application = (ReaderApplication) context;
                    main.post(() -> application.cloudPayments.clearNotice(user));
                }
                request(0);
            } catch (Exception ignored) {
            }
        });
    }

    synchronized void retryManually(String user, String job) {
        invalidateSettlement();
        retry.clear(user, job);
    }

    /**
     * After a manual transfer, the stored state no longer matches the settled snapshot, so the
     * settlement is dropped and a pass is asked for at once.
     */
    synchronized void transferSucceeded(String user, String sourceId) {
        invalidateSettlement();
        retry.clear(user, sourceId);
        request(0);
    }

    /**
     * Brings the status and poll timer up to date with the current run, and runs after almost
     * every change of jobs or errors. For a stale run or a hidden account, it only tells the
     * application that the work changed.
     */
    private synchronized void reportIdle() {
        workChanged();
        if (!current() || !visibleAccount()) return;
        armPoll();
        // The idle text goes by precedence: a full upload quota first, then positions waiting on
        // the cloud when positions are on, then paused, then complete.
        String idle = context.getString(run().quotaPaused ? R.string.cloud_uploads_full :
                !deferred().isEmpty() && enabled("positions") ?
                R.string.cloud_positions_waiting :
                paused ?
                R.string.cloud_sync_paused : R.string.cloud_sync_complete);
        // An unchanged pass with nothing queued, no errors and the idle text already shown leaves
        // everything as it is, so routine polls neither notify listeners nor write preferences.
        if (run().unchanged && errors().isEmpty() && jobs.isEmpty() &&
                positionTriggersPending.isEmpty() && idle.equals(displayStatus)) return;
        int queued = queued();
        boolean checking = latest.planning;
        // The key combines the run id, queued count, error count, checking flag and both options.
        // Only a change of it logs the per-error entries and the queue event again.
        String reason = latest.id + ":" + queued + ":" + errors().size() + ":" +
                checking + ":" + enabled("sync") + ":" + enabled("positions");
        if (!reason.equals(loggedHealth)) {
            loggedHealth = reason;
            for (String failure : errors().keySet()) {
                try (DetailLog.Span span = DetailLog.begin(DetailLog.job(failure))) {
                    span.job(failure);
                    span.emit(DetailLog.Stage.QUEUE,
                            java.util.Map.of(DetailLog.Field.ERRORS, 1L));
                    span.success();
                }
            }
            DetailLog.event(DetailLog.Op.SYNC, DetailLog.Stage.QUEUE, java.util.Map.of(
                    DetailLog.Field.GENERATION, latest.id,
                    DetailLog.Field.QUEUED, (long) queued,
                    DetailLog.Field.ERRORS, (long) errors().size(),
                    DetailLog.Field.CHECKING, checking ? 1L : 0L,
                    DetailLog.Field.SYNC_ENABLED, enabled("sync") ? 1L : 0L,
                    DetailLog.Field.POSITIONS_ENABLED, enabled("positions") ? 1L : 0L));
        }
        // While work runs, the first labeled current job is shown, or the generic checking text
        // when no job has set a label yet.
        if (queued > 0 || checking) {
            String active = jobs.values().stream()
                    .filter(job -> job.run == latest && !job.label.isEmpty())
                    .map(job -> job.label).findFirst()
                    .orElse(context.getString(R.string.cloud_sync_checking));
            if (!active.equals(displayStatus)) setStatus(active);
        }
        if (queued == 0 && !checking) {
            // The catalog settles only when the run finished clean: no quota pause, errors,
            // waiting positions, annotation issues or pending recheck, and the library revision
            // still equal to the one read with the snapshot.
            if (!run().quotaPaused && errors().isEmpty() && deferred().isEmpty() &&
                    !run().pendingState && !recheck && run().catalogSnapshot != null &&
                    run().localRevision == LibraryChanges.revision(context)) {
                settledCatalog = run().catalogSnapshot;
                settledCatalogRevision = run().localRevision;
            }
            if (errors().isEmpty()) setStatus(idle);
            else {
                // With errors, the detailed status shows the count and the first error, for
                // example "(2): <first>", while the display status shows only the generic
                // unavailable text.
                String next = context.getString(R.string.cloud_sync_error) +
                        " (" + errors().size() + "): " + errors().values().iterator().next();
                String fallback = context.getString(R.string.cloud_sync_unavailable);
                if (!status.equals(next) || !displayStatus.equals(fallback)) {
                    status = next;
                    displayStatus = fallback;
                    notifyChanged(-1, false);
                }
            }
        }
        SharedPreferences health = context.getSharedPreferences("cloud_health", Context.MODE_PRIVATE);
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        values.put("queued", queued);
        values.put("failures", errors().size());
        values.put("checking", checking);
        values.put("status", displayStatus);
        values.put("diagnostic_status", status);
        values.put("diagnostics", new org.json.JSONObject(errors()).toString());
        values.put("position_protocol", cloud.positionProtocol());
        values.put("positions_waiting", deferred().size());
        Map<String, ?> existing = health.getAll();
        // The health preferences are written only when some value changed. The run id is written
        // with them and is not part of the comparison.
        if (values.entrySet().stream().anyMatch(entry ->
                !java.util.Objects.equals(existing.get(entry.getKey()), entry.getValue()))) {
            SharedPreferences.Editor editor = health.edit().putLong("run", latest.id);
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) editor.putString(entry.getKey(), (String) value);
                else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
                else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            }
            editor.apply();
        }
    }

    /**
     * Observers are removed first and closed is set, so no new pass can be scheduled. After that,
     * running work is cancelled and every executor is shut down with interruption.
     */
    synchronized void close() {
        LibraryChanges.unobserve(context, libraryChanges);
        LibraryChanges.unobserve(context, importedBooks);
        closed = true;
        foreground(false);
        cancel();
        worker.shutdownNow();
        files.shutdownNow();
        states.shutdownNow();
        positions.shutdownNow();
        positionChecks.shutdownNow();
        positionTriggers.shutdownNow();
    }

    /**
     * Runs a pass on the calling thread, then waits up to 30 s for the current run's jobs, waking
     * every 20 ms or on notifyAll from a job's finally block. Jobs still queued at the deadline
     * make it throw.
     */
    boolean synchronizeNow() throws Exception {
        boolean deferred;
        try {
            deferred = synchronize(generation);
        } catch (Exception ex) {
            // A pass that fails before its own bookkeeping runs leaves planning set, so it is
            // cleared here and the error is recorded as the catalog error.
            synchronized (this) {
                run().planning = false;
                if (current()) errors().put("catalog", describe("catalog", ex));
            }
            workRun.remove();
            reportIdle();
            throw ex;
        }
        long deadline = SystemClock.uptimeMillis() + 30_000;
        synchronized (this) {
            while (queued() > 0 && SystemClock.uptimeMillis() < deadline) wait(20);
            if (queued() > 0) throw new IOException("Cloud fixture work did not finish");
            reportIdle();
        }
        workRun.remove();
        return deferred;
    }

    /**
     * Without a supplied Run, the pass always starts a new one through beginRun.
     */
    boolean synchronize(int ticket) throws Exception {
        return synchronize(ticket, null, System.nanoTime());
    }

    /**
     * Plans one full pass: fetch or reuse the snapshot, return early if settled, then compare
     * cloud and local books. It records errors and retry state for the keys still wanted, queues
     * deletions, downloads, position and state jobs, and plans uploads. Every step after a wait is
     * followed by a checkpoint, so cancellation or an account switch stops planning with an
     * InterruptedIOException.
     */
    private boolean synchronize(int ticket, Run suppliedRun, long validation) throws Exception {
        Context app = context;
        String user = new PrivateToken(app).load();
        // Without an account or any automatic option, there is nothing to plan, and this is not an
        // error.
        if (user.isBlank() || !automaticEnabled()) return false;
        if (Thread.currentThread().isInterrupted() || ticket != generation)
            throw new InterruptedIOException("Cloud synchronization cancelled");
        workRun.set(suppliedRun == null ? beginRun(user) : suppliedRun);
        run().planning = true;
        checkpoint(ticket, user);
        CloudClient.Snapshot snapshot;
        long revision;
        // Latency is published only on the paths that go on or fail. The early return for an
        // unchanged cloud skips publishing, so routine checks leave no latency record.
        try (DetailLog.Deferred latency = DetailLog.defer()) {
            try {
                snapshot = checkSnapshot(user, validation);
                checkpoint(ticket, user);
                revision = LibraryChanges.revision(context);
                // Nothing changed on either side since the last settled pass.
                if (sameCloud(settledCatalog, snapshot) && settledCatalogRevision == revision) {
                    run().unchanged = true;
                    run().planning = false;
                    return false;
                }
                latency.publish();
            } catch (Exception ex) {
                latency.publish();
                throw ex;
            }
        }
        ReaderDiagnostics.event(ReaderDiagnostics.Event.CLOUD_START, java.util.Map.of(
                ReaderDiagnostics.Metric.SYNC_ENABLED, enabled("sync") ? 1L : 0L,
                ReaderDiagnostics.Metric.POSITIONS_ENABLED, enabled("positions") ? 1L : 0L));
        if (context instanceof ReaderApplication) {
            ReaderApplication application = (ReaderApplication) context;
            // The payment helper receives the cloud book count on the main thread.
            main.post(() -> application.cloudPayments.bookCount(
                    user, snapshot.books().size()));
        }
        run().catalogSnapshot = snapshot;
        run().localRevision = revision;
        // With only positions on, reading state for linked books is planned, marks included, and
        // the catalog is not touched.
        if (!enabled("sync")) {
            planReadingState(snapshot, user, ticket, false, true);
            synchronized (this) {
                errors().remove("catalog");
                errors().remove("account");
                run().planning = false;
                reportIdle();
            }
            return false;
        }
        CloudClient.Snapshot completeSnapshot = snapshot;
        synchronized (snapshotLock) {
            checkpoint(ticket, user);
            // The snapshot reaches BookStore only when it is the exact committed object and no
            // membership write happened since it was fetched. Otherwise a link written meanwhile
            // could be overwritten by older cloud membership, so the step is skipped for this
            // pass.
            if (completeSnapshot == checkedSnapshot && checkedMembershipVersion == membershipVersion) {
                try (BookStore store = new BookStore(context)) {
                    checkpoint(ticket, user);
                    store.acceptCloudSnapshot(user, completeSnapshot.ids());
                }
            }
        }
        List<CloudClient.RemoteBook> books = completeSnapshot.books();
        checkpoint(ticket, user);
        synchronized (this) {
            errors().remove("catalog");
            errors().remove("account");
        }
        notifyChanged(-1, false);
        // Keyed by md5 in cloud order. Book headings are also stored under the md5, so transfer
        // errors name the book.
        Map<String, CloudClient.RemoteBook> remote = new LinkedHashMap<>();
        for (CloudClient.RemoteBook book : books) {
            remote.put(book.md5(), book);
            synchronized (this) {
                run().books.put(book.md5(), book.heading());
            }
        }
        try (BookStore store = new BookStore(app)) {
            Map<String, Integer> membership = store.cloudStates(user);
            synchronized (this) {
                // File and archive errors are rebuilt on every pass, so fixed problems disappear
                // and current archive errors reappear.
                errors().keySet().removeIf(key -> key.startsWith("local:") ||
                        key.startsWith("archive:"));
                for (Map.Entry<Long, String> failure : store.archiveErrors().entrySet())
                    errors().put("archive:" + failure.getKey(), describe(
                            "archive:" + failure.getKey(), new IOException(failure.getValue())));
            }
            Map<String, BookStore.Book> localByCloud = new LinkedHashMap<>();
            // Each local book is mapped by the cloud id of its upload form. A book whose upload
            // form cannot be prepared gets a "local:" error and takes no part in this pass's
            // transfers. When two books share a cloud id, the later one in recent order replaces
            // the earlier.
            for (BookStore.Book book : store.list("", "recent", false)) {
                try {
                    remember(book);
                    BookStore.Book native_ = store.nativeForUpload(book.id());
                    String cloudId = store.cloudId(native_);
                    localByCloud.put(cloudId, native_);
                    synchronized (this) {
                        run().books.put(cloudId, book.title().isBlank() ? book.filename() : book.title());
                        errors().remove("local:" + book.id());
                    }
                } catch (IOException ex) {
                    BookStore.diagnostic(book, DetailLog.Action.TRANSFER,
                            book.location(), book.progress());
                    try (DetailLog.Span span = DetailLog.begin(DetailLog.Op.UPLOAD)) {
                        span.job("local:" + book.id());
                        span.stage(DetailLog.Stage.VALIDATE);
                        span.fail(ex);
                    }
                    synchronized (this) {
                        errors().put("local:" + book.id(), describeBook(book, "local:" + book.id(), ex));
                    }
                }
            }
            // Job keys that may still carry errors or retry state in this pass.
            Set<String> wanted = new HashSet<>();
            wanted.add("position:catalog");
            // Books in membership state DELETE_PENDING are mid-deletion, so their unlink jobs keep
            // their retry state and errors.
            for (Map.Entry<String, Integer> entry : membership.entrySet())
                if (entry.getValue() == BookStore.DELETE_PENDING)
                    wanted.add("unlink:" + entry.getKey());
            synchronized (this) {
                errors().remove("migration");
                errors().remove("deletion-safety");
            }
            for (CloudClient.RemoteBook remoteBook : books)
                if (remoteBook.downloadBookLimit() <= 0 && !localByCloud.containsKey(remoteBook.md5()) &&
                        !store.excluded(user, remoteBook.md5()) &&
                        !store.excluded("", remoteBook.md5()))
                    wanted.add("download:" + remoteBook.md5());
            for (Map.Entry<String, BookStore.Book> entry : localByCloud.entrySet())
                if (!remote.containsKey(entry.getKey()) && !store.excluded(user, entry.getKey()) &&
                        !store.excluded("", entry.getKey()))
                    wanted.add("upload:" + entry.getKey());
            for (Map.Entry<String, BookStore.Book> entry : localByCloud.entrySet()) {
                CloudClient.RemoteBook remoteBook = remote.get(entry.getKey());
                if (remoteBook != null) {
                    wanted.add("position:" + entry.getKey());
                    if (needsState(store, entry.getValue(), remoteBook, user))
                        wanted.add("state:" + entry.getKey());
                }
            }
            synchronized (this) {
                // Retry state and errors for keys no longer wanted are dropped. For example, a
                // download error for a book that has since been imported disappears on this pass.
                retry.retain(user, wanted);
                errors().keySet().removeIf(key -> (key.startsWith("upload:") ||
                        key.startsWith("download:") || key.startsWith("state:") ||
                        key.startsWith("position:") || key.startsWith("unlink:")) &&
                        !wanted.contains(key));
            }
            List<Transfer> downloads = new ArrayList<>();
            List<Transfer> uploads = new ArrayList<>();
            // Pending deletions go straight to the file pool, bypassing pumpFiles, so they take no
            // transfer counters or upload slots.
            for (Map.Entry<String, Integer> entry : membership.entrySet()) {
                if (entry.getValue() == BookStore.DELETE_PENDING) {
                    String md5 = entry.getKey();
                    enqueue(files, "unlink:" + md5, ticket, user, () -> {
                        synchronized (transferLock(md5)) {
                            checkpoint(ticket, user);
                            completeDeletion(user, md5, cloud, () -> checkpoint(ticket, user));
                        }
                    });
                }
            }
            if (enabled("download")) {
                for (CloudClient.RemoteBook remote_ : books) {
                    String md5 = remote_.md5();
                    if (remote_.downloadBookLimit() <= 0 && !localByCloud.containsKey(md5) &&
                            !store.excluded(user, md5) && !store.excluded("", md5) &&
                            !blockedMembership(store, user, md5)) {
                        CloudClient.RemoteBook remoteBook = remote_;
                        // The download job checks again under the book lock that the book is
                        // neither excluded nor mid-deletion, that a fresh snapshot still lists it,
                        // and that no local copy with an existing file appeared meanwhile. A
                        // download limit ends the job without an error, while other failures are
                        // wrapped with the filename.
                        downloads.add(new Transfer("download:" + md5, () -> {
                            DetailLog.book(DetailLog.Action.TRANSFER, -1, remoteBook.md5(),
                                    remoteBook.title(), remoteBook.author(), remoteBook.format(),
                                    0, 0, 0);
                            synchronized (transferLock(remoteBook.md5())) {
                                checkpoint(ticket, user);
                                try (CloudTransfers.Meter meter = CloudTransfers.automatic(
                                        context, user, remoteBook.md5(), () -> checkpoint(ticket, user));
                                     BookStore store2 = new BookStore(context)) {
                                    if (store2.excluded(user, remoteBook.md5()) ||
                                            store2.excluded("", remoteBook.md5()) ||
                                            blockedMembership(store2, user, remoteBook.md5())) return;
                                    java.util.Set<String> remoteIds = cloud.snapshot(user).ids();
                                    if (!remoteIds.contains(remoteBook.md5())) return;
                                    if (contains(store2, remoteBook.md5())) return;
                                    transferStatus(context.getString(R.string.cloud_downloading) +
                                            ": " + remoteBook.heading());
                                    BookStore.Imported imported;
                                    try {
                                        imported = CloudBookTransfer.download(context, cloud, user,
                                                remoteBook, meter, () -> checkpoint(ticket, user),
                                                () -> transferStatus(context.getString(R.string.cloud_importing) +
                                                        ": " + remoteBook.heading()));
                                    } catch (CloudClient.DownloadBookLimit limit) {
                                        return;
                                    } catch (Exception ex) { throw new IOException(
                                            remoteBook.filename() + ": " + safeError(ex), ex); }
                                    checkpoint(ticket, user);
                                    linked(user, remoteBook.md5(), () -> checkpoint(ticket, user));
                                    // Positions and marks are queued only when the imported book
                                    // maps to the same cloud id. Otherwise their job keys would
                                    // not match the remote book.
                                    if (enabled("positions") && store2.cloudId(
                                            imported.book()).equals(remoteBook.md5())) {
                                        enqueuePosition(imported.book(), remoteBook.md5(), user, ticket);
                                        if (needsState(store2, imported.book(), remoteBook, user))
                                            enqueueState(imported.book(), remoteBook, user, ticket);
                                    }
                                    notifyChanged(imported.book().id(), true);
                                }
                            }
                        }));
                    }
                }
            }
            if (enabled("positions")) {
                // For each book present on both sides, a position job is queued when the position
                // stamps call for it, and a state job when bookmark or quote stamps do.
                for (Map.Entry<String, BookStore.Book> entry : localByCloud.entrySet()) {
                    CloudClient.RemoteBook remoteBook = remote.get(entry.getKey());
                    if (remoteBook != null) {
                        if (needsState(store, entry.getValue().id(), "position",
                                remoteBook.positionStamp(), user))
                            enqueuePosition(entry.getValue(), remoteBook.md5(), user, ticket);
                        if (needsState(store, entry.getValue(), remoteBook, user))
                            enqueueState(entry.getValue(), remoteBook, user, ticket);
                    }
                }
            }
            if (enabled("upload")) {
                for (Map.Entry<String, BookStore.Book> entry : localByCloud.entrySet()) {
                    // Only books with membership state 0, which have neither been linked nor
                    // requested, are planned for upload.
                    if (!remote.containsKey(entry.getKey()) && !store.excluded(user, entry.getKey()) &&
                            !store.excluded("", entry.getKey()) &&
                            store.cloudState(user, entry.getKey()) == 0) {
                        BookStore.Book localBook = entry.getValue();
                        String md5 = entry.getKey();
                        // The upload job checks exclusion and membership again, validates fb2
                        // files before sending, and links without uploading when a fresh snapshot
                        // already lists the md5. The upload itself is bracketed by catalog.begin
                        // and accept like a snapshot fetch, and the confirmed result links the
                        // book.
                        uploads.add(new Transfer("upload:" + md5, () -> {
                            if (run().stopUploads) return;
                            BookStore.Book book = localBook;
                            DetailLog.book(DetailLog.Action.TRANSFER, book.id(), md5, book.title(), book.author(),
                                    book.format(), book.location().chapter(), book.location().offset(),
                                    book.progress());
                            synchronized (transferLock(md5)) {
                                checkpoint(ticket, user);
                                try (CloudTransfers.Meter meter = CloudTransfers.automatic(
                                        context, user, md5, () -> checkpoint(ticket, user));
                                     BookStore store2 = new BookStore(context)) {
                                    if (store2.excluded(user, md5) || store2.excluded("", md5) ||
                                            store2.cloudState(user, md5) != 0) return;
                                    transferStatus(context.getString(R.string.cloud_uploading) +
                                            ": " + localBook.title());
                                    if (localBook.format().equalsIgnoreCase("fb2"))
                                        CloudBookTransfer.validateFb2(store2.original(localBook));
                                    if (cloud.snapshot(user).ids().contains(md5)) {
                                        linked(user, md5, () -> checkpoint(ticket, user));
                                        return;
                                    }
                                    checkpoint(ticket, user);
                                    long begin = catalog.begin(user);
                                    CloudClient.Snapshot confirmed = cloud.uploadConfirmed(user,
                                            md5, localBook.title(), localBook.author(), localBook.format(),
                                            localBook.filename(), store2.original(localBook),
                                            meter, () -> {
                                                // The progress callback stops the upload at a
                                                // cancellation or when uploads were paused, and
                                                // wraps any other failure of the account check as an
                                                // IOException.
                                                try {
                                                    checkpoint(ticket, user);
                                                    if (run().stopUploads) throw new CancellationException();
                                                } catch (CancellationException | IOException ex) {
                                                    throw ex;
                                                } catch (Exception ex) {
                                                    throw new IOException("Cannot confirm cloud account", ex);
                                                }
                                            });
                                    checkpoint(ticket, user);
                                    catalog.accept(begin, confirmed);
                                    linked(user, md5, () -> checkpoint(ticket, user));
                                    notifyChanged(localBook.id(), false);
                                }
                            }
                        }));
                    }
                }
            }
            // Outstanding annotation issues block catalog settlement in reportIdle until they are
            // resolved.
            run().pendingState = !store.annotationIssues(user).isEmpty();
            synchronized (this) {
                run().downloads.clear();
                for (Transfer download : downloads)
                    if (!jobs.containsKey(download.key())) run().downloads.add(download);
                // When uploads are planned, only two downloads start before the allowance check,
                // so uploads are not starved. After planUploads, the limit rises to five.
                pumpFiles(ticket, user, uploads.isEmpty() ? 5 : 2);
            }
            planUploads(uploads, ticket, user);
            pumpFiles(ticket, user, 5);
        }
        synchronized (this) {
            run().planning = false;
            reportIdle();
        }
        return false;
    }

    /**
     * State 3 is written by completeDeletion and state 2 by deleteCloudNow, and both keep the book
     * out of downloads, positions and marks.
     */
    private boolean blockedMembership(BookStore store, String user, String md5) {
        int state = store.cloudState(user, md5);
        return state == BookStore.DELETED ||
                state == BookStore.DELETE_PENDING;
    }

    /**
     * Holding the book's transfer lock makes the delete wait for any running transfer of the same
     * book. The store is told about the cloud side only when sync is on and an account is stored.
     */
    void deleteLocal(long id) throws Exception {
        try (BookStore store = new BookStore(context)) {
            String md5 = store.cloudId(store.get(id));
            String user = new PrivateToken(context).load();
            synchronized (transferLock(md5)) {
                store.deleteLocal(id, user.isBlank() ? "" : user,
                        enabled("sync") && !user.isBlank());
            }
        }
        request(0);
    }

    /**
     * The snapshot fetch and account check come first, so a failure changes nothing. State 2 and
     * the exclusion are then written in one transaction. If the cloud step fails afterwards, state
     * 2 remains, and the next pass queues an unlink job to finish it.
     */
    void deleteCloudNow(String user, String md5, CloudClient client) throws Exception {
        CloudBookTransfer.Checkpoint checkpoint = () -> {
            if (!user.equals(new PrivateToken(context).load()))
                throw new InterruptedIOException("Account changed");
        };
        client.snapshot(user);
        checkpoint.check();
        try (BookStore store = new BookStore(context)) {
            android.database.sqlite.SQLiteDatabase database = store.getWritableDatabase();
            database.beginTransaction();
            try {
                store.cloudState(user, md5, BookStore.DELETE_PENDING);
                store.exclude(user, md5, true);
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
        completeDeletion(user, md5, client, checkpoint);
    }

    /**
     * Deletes only when the book is still listed, then fetches again and fails unless it is gone.
     * State 3 is written only after the cloud confirmed, and the payment helper gets the count
     * from that final snapshot.
     */
    private void completeDeletion(String user, String md5, CloudClient client,
                                  CloudBookTransfer.Checkpoint checkpoint) throws Exception {
        checkpoint.check();
        if (client.snapshot(user).ids().contains(md5)) {
            client.delete(user, md5);
            checkpoint.check();
        }
        java.util.Set<String> after = client.snapshot(user).ids();
        if (after.contains(md5)) throw new IOException("Cloud has not confirmed deletion");
        checkpoint.check();
        try (BookStore store = new BookStore(context)) {
            store.cloudState(user, md5, BookStore.DELETED);
        }
        if (context instanceof ReaderApplication) {
            ReaderApplication application = (ReaderApplication) context;
            main.post(() -> application.cloudPayments.bookCount(user, after.size()));
        }
    }

    /**
     * A record alone is not enough: the original file must also exist, so a record without a file
     * is downloaded again.
     */
    private boolean contains(BookStore store, String md5) throws IOException {
        BookStore.Book book = store.findCloudId(md5);
        return book != null && store.original(book).isFile();
    }

    /**
     * The state job reloads the book and checks the positions option, exclusion and membership
     * under the book lock, since any of them may have changed after planning.
     */
    private void enqueueState(BookStore.Book book, CloudClient.RemoteBook remoteBook,
                              String user, int ticket) {
        enqueue(states, "state:" + remoteBook.md5(), ticket, user,
                () -> {  synchronized (transferLock(remoteBook.md5())) {
                    try (BookStore store = new BookStore(context)) {
                        if (enabled("positions") && !store.excluded(user, remoteBook.md5()) &&
                                !store.excluded("", remoteBook.md5()) &&
                                !blockedMembership(store, user, remoteBook.md5())) {
                            BookStore.diagnostic(book, DetailLog.Action.TRANSFER, book.location(), book.progress());
                            syncState(store, store.get(book.id()), remoteBook, user, ticket);
                        }
                    }
                } });
    }

    private String language() {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Bookmarks are checked before quotes, and either one needing work is enough.
     */
    private boolean needsState(BookStore store, BookStore.Book book,
                               CloudClient.RemoteBook remoteBook, String user) {
        return needsState(store, book.id(), "bookmark",
                remoteBook.bookmarkStamp(), user) ||
                needsState(store, book.id(), "quote",
                        remoteBook.quoteStamp(), user);
    }

    // A newer cloud stamp always needs work; a local stamp only while it is not acknowledged.
    private boolean needsState(BookStore store, long book, String kind,
                               double cloudStamp, String user) {
        // For example, bookmarks with cloud 5 and local 3 need a pull, and cloud 3 with local 5
        // need a push unless 5 is already acknowledged. Both at 0 need nothing for bookmarks.
        // Deferred annotations are skipped entirely, but positions are never deferred here.
        double localStamp = store.stamp(book, kind);
        if (!kind.equals("position") && store.annotationDeferred(
                user, book, kind, cloudStamp, localStamp, System.currentTimeMillis())) return false;
        return cloudStamp > localStamp ||
                (localStamp > cloudStamp ||
                localStamp == cloudStamp &&
                        (kind.equals("position") || localStamp > 0)) &&
                        store.acknowledged(user, book, kind) < localStamp;
    }

    /**
     * Both kinds are attempted even when the first fails. A checkpoint after each failure makes
     * cancellation surface as an InterruptedIOException instead of being filed as a data error,
     * and any real failures come back together as one DataErrors.
     */
    private void syncState(BookStore store, BookStore.Book book,
                           CloudClient.RemoteBook remoteBook, String user, int ticket)
            throws Exception {
        if (!needsState(store, book.id(), "bookmark",
                remoteBook.bookmarkStamp(), user) &&
                !needsState(store, book.id(), "quote",
                        remoteBook.quoteStamp(), user)) return;
        BookDocument document = store.load(book);
        CloudPosition converter = new CloudPosition(context, document);
        DataErrors failures = new DataErrors();
        for (boolean citation : new boolean[] { false, true }) {
            checkpoint(ticket, user);
            try {
                syncMarks(store, book, remoteBook, document, converter, user,
                        ticket, citation);
            } catch (Exception ex) {
                checkpoint(ticket, user);
                failures.add(citation ? "quote" : "bookmark", ex);
            }
        }
        if (!failures.errors.isEmpty()) throw failures;
    }

    /**
     * Opening a book forces a position check that ignores retry backoff and acknowledgement.
     */
    void reading(long book) {
        readingBook = book;
        requestPosition(book, true);
    }

    /**
     * If a current position job is already fetching this book, it is told to discard its result,
     * and its finally block starts a fresh forced check. Otherwise a forced check starts directly.
     */
    synchronized void resumeReading(long book) {
        readingBook = book;
        boolean probing = false;
        for (Job job : jobs.values()) {
            if (job.run == latest && job.probingBook == book) {
                probing = true;
                job.refreshOnResume = true;
                break;
            }
        }
        if (!probing) requestPosition(book, true);
    }

    void stoppedReading(long book) {
        if (readingBook == book) readingBook = -1;
    }

    synchronized void requestPositions() {
        requestPositions(true);
    }

    /**
     * Keeps one catalog-wide position check per run. While one runs, this only notes whether the
     * library changed since it was planned. workRun is bound for the duration so enqueue assigns
     * the job to the joined Run, and it is removed afterwards because the caller may be the main
     * thread.
     */
    private synchronized void requestPositions(boolean resetQuota) {
        if (closed || !active || !internetAvailable || testing && !fixtureScheduler ||
                !enabled("positions")) return;
        if (jobs.containsKey("position:catalog") && jobs.get("position:catalog").run == latest) {
            positionsAgain |= positionsCheckRevision != LibraryChanges.revision(context);
            return;
        }
        try {
            String user = new PrivateToken(context).load();
            if (user.isBlank()) return;
            if (resetQuota) retry.clear(user, "position:catalog");
            int ticket = generation;
            Run ownerRun = joinRun(user);
            workRun.set(ownerRun);
            positionsCheckRevision = LibraryChanges.revision(context);
            long validation = System.nanoTime();
            enqueue(positionChecks, "position:catalog", ticket, user, () -> synchronizePositions(
                    user, ticket, resetQuota, validation));
        } catch (Exception ex) {
            errors().put("position-account", describe("position-account", ex));
            reportIdle();
        } finally {
            workRun.remove();
        }
    }

    private void synchronizePositions(String user, int ticket, boolean allowHere) throws Exception {
        synchronizePositions(user, ticket, allowHere, System.nanoTime());
    }

    /**
     * Skips planning when either settled snapshot still matches the cloud and the library
     * revision. After planning, it settles the positions snapshot only if no position is waiting
     * on the cloud and no position error is shown.
     */
    private void synchronizePositions(String user, int ticket, boolean allowHere,
                                      long validation) throws Exception {
        checkpoint(ticket, user);
        CloudClient.Snapshot snapshot = checkSnapshot(user, validation);
        checkpoint(ticket, user);
        if (!enabled("positions")) return;
        long revision = LibraryChanges.revision(context);
        if (sameCloud(settledPositions, snapshot) && settledPositionsRevision == revision ||
                sameCloud(settledCatalog, snapshot) && settledCatalogRevision == revision) return;
        planReadingState(snapshot, user, ticket, allowHere, false);
        synchronized (this) {
            if (current() && deferred().isEmpty() &&
                    errors().keySet().stream().noneMatch(key -> key.startsWith("position"))) {
                settledPositions = snapshot;
                settledPositionsRevision = revision;
            }
        }
    }

    /**
     * Queues position jobs, and marks jobs when includeMarks is set, for every remote book that
     * has a local copy and is neither excluded nor mid-deletion. allowHere clears each queued
     * book's position backoff.
     */
    private void planReadingState(CloudClient.Snapshot snapshot, String user,
                                  int ticket, boolean allowHere, boolean includeMarks)
            throws Exception {
        try (BookStore store = new BookStore(context)) {
            Map<String, BookStore.Book> localByCloud = new java.util.HashMap<>();
            for (BookStore.Book local : store.list("", "recent", false)) {
                try {
                    remember(local);
                    localByCloud.put(store.cloudId(local), local);
                    synchronized (this) { errors().remove("local:" + local.id()); }
                } catch (IOException ex) {
                    BookStore.diagnostic(local, DetailLog.Action.TRANSFER, local.location(), local.progress());
                    try (DetailLog.Span span = DetailLog.begin(DetailLog.Op.POSITION)) {
                        span.job("local:" + local.id());
                        span.stage(DetailLog.Stage.VALIDATE);
                        span.fail(ex);
                    }
                    synchronized (this) { errors().put("local:" + local.id(), describeBook(local, "local:" + local.id(), ex)); }
                }
            }
            for (CloudClient.RemoteBook remote : snapshot.books()) {
                BookStore.Book local = localByCloud.get(remote.md5());
                if (local == null || store.excluded(user, remote.md5()) || store.excluded("", remote.md5()) ||
                        blockedMembership(store, user, remote.md5())) continue;
                checkpoint(ticket, user);
                if (needsState(store, local.id(), "position",
                        remote.positionStamp(), user)) {
                    if (allowHere) retry.clear(user, "position:" + remote.md5());
                    enqueuePosition(local, remote.md5(), user, ticket);
                }
                if (includeMarks && needsState(store, local, remote, user))
                    enqueueState(local, remote, user, ticket);
            }
            // Only a pass that includes marks decides pendingState, so a position-only check never
            // clears an annotation issue.
            if (includeMarks) run().pendingState = !store.annotationIssues(user).isEmpty();
        }
    }

    void requestPosition(long localBookId) {
        requestPosition(localBookId, false);
    }

    /**
     * Losing the network cancels work when in the foreground or busy, and otherwise just stops
     * polling. Regaining it in the background sets reconnectPending for foreground to replay. In
     * the foreground, backoff is reset and the open book, all positions and a full pass are
     * requested at once.
     */
    synchronized void internetAvailable(boolean available) {
        if (closed || internetAvailable == available) return;
        internetAvailable = available;
        if (!available) {
            reconnectPending = false;
            if (active || busy()) cancel();
            else cancelPoll();
            return;
        }
        reconnectPending = true;
        if (!active || !automaticEnabled()) return;
        reconnectPending = false;
        recoverNetworkRetries();
        if (readingBook >= 0) requestPosition(readingBook);
        requestPositions();
        request(0);
    }

    /**
     * Position backoff is always reset. Transfer backoff is reset only when sync is on, since
     * transfers cannot run otherwise.
     */
    private void recoverNetworkRetries() {
        try {
            String user = new PrivateToken(context).load();
            retry.resetDirection(user, "position:");
            if (enabled("sync")) retry.reconnectTransfers(user);
        } catch (Exception ex) {
            errors().put("position-account", describe("position-account", ex));
        }
    }

    private synchronized void requestPosition(long localBookId, boolean allowHere) { requestPosition(localBookId, allowHere, false); }

    /**
     * Keeps one pending trigger per book for the current run, and later requests only add force.
     * The trigger runs on its own executor, reads the book and its cloud id, and removes itself
     * from pending before queueing the position job, so a request made after that point creates a
     * new trigger. InterruptedIOException and stale tickets record no error.
     */
    private synchronized void requestPosition(long localBookId, boolean allowHere, boolean verifyContents) {
        if (closed || !active || !internetAvailable || testing && !fixtureScheduler || !enabled("positions")) return;
        ReaderDiagnostics.event(ReaderDiagnostics.Event.POSITION_REQUEST);
        PositionTrigger pending = positionTriggersPending.get(localBookId);
        if (pending != null && pending.run == latest) {
            pending.force |= allowHere;
            return;
        }
        final Run suppliedRun;
        try { suppliedRun = joinRun(new PrivateToken(context).load()); }
        catch (Exception ignored) { return; }
        PositionTrigger trigger = new PositionTrigger(generation, suppliedRun, allowHere);
        cancelPoll();
        positionTriggersPending.put(localBookId, trigger);
        positionTriggers.execute(() -> {
            workRun.set(trigger.run);
            try {
                String user = new PrivateToken(context).load();
                if (user.isBlank()) return;
                BookStore.Book imported;
                String md5;
                boolean acknowledged;
                try (BookStore store = new BookStore(context)) {
                    checkpoint(trigger.ticket, user);
                    imported = store.get(localBookId);
                    md5 = store.cloudId(imported);
                    // Contents are verified only for rechecks. The check is skipped when the
                    // acknowledged stamp already covers the local position stamp, unless the
                    // trigger is forced.
                    acknowledged = verifyContents && store.acknowledged(user, localBookId,
                            "position") >= imported.positionStamp();
                }
                synchronized (this) {
                    positionTriggersPending.remove(localBookId, trigger);
                    if (trigger.ticket != generation || !current() || closed || !enabled("positions") ||
                            acknowledged && !trigger.force)
                        return;
                    errors().remove("position-account");
                    if (trigger.force) retry.clear(user, "position:" + md5);
                    enqueuePosition(imported, md5, user, trigger.ticket);
                }
            } catch (Exception ex) {
                synchronized (this) {
                    if (trigger.ticket == generation && current() &&
                            !(ex instanceof InterruptedIOException)) {
                        errors().put("position-account", describe("position-account", ex));
                        reportIdle();
                    }
                }
            } finally {
                synchronized (this) {
                    positionTriggersPending.remove(localBookId, trigger);
                    if (current()) reportIdle();
                }
                workRun.remove();
            }
        });
    }

    /**
     * When the current run already has a position job for this md5, a changed book with a
     * different stamp, location or storage key is saved for a recheck instead of a second job.
     * Otherwise the job records probingBook before the network call. After it, the job drops the
     * result if the reader reopened this book meanwhile.
     */
    private synchronized void enqueuePosition(BookStore.Book book, String md5,
                                              String user, int ticket) {
        if (ticket != generation || !current()) return;
        remember(book);
        run().books.put(md5, book.title().isBlank() ? book.filename() : book.title());
        String key = "position:" + md5;
        if (jobs.containsKey(key) && jobs.get(key).run == run()) {
            BookStore.Book queued = positionInputs.get(key);
            if (queued == null || queued.positionStamp() != book.positionStamp() ||
                    !queued.location().equals(book.location()) ||
                    !queued.storageKey().equals(book.storageKey()))
                positionRechecks.put(key, book.id());
            return;
        }
        positionInputs.put(key, book);
        enqueue(positions, key, ticket, user, () -> {
            try (BookStore store = new BookStore(context)) {
                if (enabled("positions") && !store.excluded(user, md5) &&
                        !store.excluded("", md5) && !blockedMembership(store, user, md5)) {
                    checkpoint(ticket, user);
                    Job job = workJob.get();
                    synchronized (this) { job.probingBook = book.id(); }
                    CloudClient.ReadingPosition position = cloud.readingPosition(user, md5);
                    checkpoint(ticket, user);
                    synchronized (this) {
                        if (job.refreshOnResume && readingBook == book.id()) return;
                    }
                    if (position != null) syncPosition(store, store.get(book.id()), user,
                            position, md5, ticket);
                }
            }
        });
    }

    /**
     * Equal stamps mean both sides agree, so the stamp is acknowledged. An older remote against an
     * acknowledged local stamp needs nothing. A newer local position is pushed with both stamps,
     * and the reply may defer it, confirm it, or return a newer remote. For example, with local 20
     * and remote 10, a push that comes back with stamp 25 is then applied locally.
     */
    private void syncPosition(BookStore store, BookStore.Book book, String user,
                              CloudClient.ReadingPosition remote, String md5,
                              int ticket) throws Exception {
        BookStore.ReadingPosition local = store.readingPosition(book.id());
        if (remote.stamp() == local.stamp()) {
            store.acknowledge(user, book.id(), "position", remote.stamp());
            synchronized (this) { deferred().remove(md5); }
            return;
        }
        if (remote.stamp() < local.stamp() && store.acknowledged(user, book.id(), "position") >= local.stamp()) return;
        BookDocument document = store.load(book);
        CloudPosition converter = new CloudPosition(context, document);
        if (remote.stamp() < local.stamp()) {
            CloudPosition.Position converted = converter.encode(
                    local.location(), CloudPosition.Use.READING_POSITION);
            checkpoint(ticket, user);
            // The local stamp is checked again after encoding, because the reader may have moved
            // meanwhile. The newer position is then pushed on a later check.
            if (!enabled("positions") ||
                    store.stamp(book.id(), "position") != local.stamp())
                return;
            CloudClient.PositionUpdate update = cloud.positionChecked(user, md5, converted.paragraph(),
                    converted.line(), local.stamp(), remote.stamp());
            checkpoint(ticket, user);
            remote = update.position();
            synchronized (this) {
                if (update.deferred()) { deferred().add(md5); invalidateSettlement(); }
                else deferred().remove(md5);
            }
            if (remote == null) return;
            // A reply with our stamp and the same paragraph and line is taken as confirmation.
            if (remote.stamp() == local.stamp() &&
                    remote.paragraph() == converted.paragraph() &&
                    remote.line() == converted.line()) {
                synchronized (this) { deferred().remove(md5); }
                store.acknowledge(user, book.id(), "position", local.stamp());
                return;
            }
        }
        if (remote.stamp() > local.stamp()) {
            Location location = converter.decode(remote.paragraph(), remote.line());
            checkpoint(ticket, user);
            // applyCloudPosition receives the local stamp seen earlier, and the acknowledgement
            // and reload notice follow only when it reports that the position was applied.
            if (store.applyCloudPosition(book.id(), location, converter.progress(location),
                    remote.stamp(), local.stamp())) {
                synchronized (this) { deferred().remove(md5); }
                store.acknowledge(user, book.id(), "position", remote.stamp());
                notifyChanged(book.id(), true);
            }
        }
    }

    /**
     * When the cloud stamp is newer or equal, it pulls and parses the cloud collection. When the
     * local stamp is newer and not acknowledged, it pushes local marks. Entries that cannot be
     * placed are isolated and logged, not applied, and equal stamps must carry identical records,
     * or a conflict error is raised.
     */
    private void syncMarks(BookStore store, BookStore.Book book, CloudClient.RemoteBook remoteBook,
                           BookDocument document, CloudPosition converter, String user, int ticket,
                           boolean citation) throws Exception {
        String kind = citation ? "quote" : "bookmark";
        double stamp = store.stamp(book.id(), kind);
        double remoteStamp = citation ? remoteBook.quoteStamp() : remoteBook.bookmarkStamp();
        if (!needsState(store, book.id(), kind, remoteStamp, user)) return;

        if (remoteStamp >= stamp) {
            if (store.annotationDeferred(user, book.id(), kind, remoteStamp, stamp, System.currentTimeMillis())) return;
            CloudClient.MarksSource source = cloud.marksSource(user, remoteBook.md5(), citation);
            checkpoint(ticket, user);
            if (source.error() != null) throw source.error();
            CloudAnnotations.Parsed parsed = CloudAnnotations.parse(source.value(), citation);
            if (!parsed.collectionValid())
                throw new IOException(citation ? "Invalid iOS citations collection" :
                        "Invalid iOS bookmarks collection");
            double updated = stamp;
            List<BookStore.CloudMark> marks = new ArrayList<>();
            List<CloudAnnotations.Issue> undecodable = new ArrayList<>(parsed.issues());
            if (citation) {
                for (CloudAnnotations.Entry entry : parsed.entries()) {
                    String quote = entry.text();
                    // A quote is placed at the first chapter whose text contains it, or at the
                    // start of the book when none does. Its note is taken from an existing local
                    // quote with the same text.
                    Location location = Location.START;
                    for (int index = 0; index < document.chapters.size(); index++) {
                        int offset = document.chapters.get(index).text().indexOf(quote);
                        if (offset >= 0) { location = new Location(index, offset); break; }
                    }
                    String note = store.marks(book.id(), kind).stream()
                            .filter(mark -> mark.text().equals(quote))
                            .map(mark -> mark.note())
                            .findFirst().orElse("");
                    marks.add(new BookStore.CloudMark(location, quote, note, ""));
                }
            } else {
                for (CloudAnnotations.Entry entry : parsed.entries()) {
                    Map<String, Object> properties = entry.point();
                    Number paragraph = (Number) properties.get("Paragraph");
                    Number line = (Number) properties.get("String");
                    try {
                        // Bookmarks carry Paragraph and String numbers. An anchor that does not
                        // decode becomes an issue of kind 4 carrying those two numbers.
                        Location location = converter.decodeBookmark(paragraph.intValue(), line.intValue());
                        String quote = entry.text();
                        String point = new org.json.JSONObject(properties).toString();
                        marks.add(new BookStore.CloudMark(location, quote, "", point));
                    } catch (CloudPosition.InvalidAnchor ex) {
                        undecodable.add(new CloudAnnotations.Issue(entry.index(), 4L,
                                paragraph.longValue(), line.longValue()));
                    }
                }
            }
            checkpoint(ticket, user);
            if (!undecodable.isEmpty()) {
                if (store.isolateCloudMarks(user, book.id(), kind, marks, source.encoded(),
                        undecodable.size(), remoteStamp, updated)) {
                    try (DetailLog.Span span = DetailLog.begin(DetailLog.Op.ANNOTATIONS,
                            remoteBook.md5())) {
                        span.job("state:" + remoteBook.md5());
                        span.route(citation ? DetailLog.Route.QUOTES :
                                DetailLog.Route.BOOKMARKS);
                        // At most 64 issues are logged per span, while the rejected count covers
                        // them all.
                        for (CloudAnnotations.Issue issue : undecodable.subList(
                                0, Math.min(64, undecodable.size()))) {
                            Map<DetailLog.Field, Long> values = new EnumMap<>(DetailLog.Field.class);
                            values.put(DetailLog.Field.RECORD_INDEX, (long) issue.index());
                            values.put(DetailLog.Field.KIND, issue.kind());
                            if (issue.paragraph() != null) values.put(DetailLog.Field.PARAGRAPH,
                                    issue.paragraph());
                            if (issue.line() != null) values.put(DetailLog.Field.LINE, issue.line());
                            span.emit(DetailLog.Stage.VALIDATE, values);
                        }
                        span.emit(DetailLog.Stage.RECONCILE, java.util.Map.of(
                                DetailLog.Field.REJECTED, (long) undecodable.size(),
                                DetailLog.Field.IMPORTED, (long) marks.size()));
                        span.success();
                    }
                    run().pendingState = true;
                    invalidateSettlement();
                    notifyChanged(book.id(), false);
                }
                return;
            }
            // Equal stamps with matching records only acknowledge. Different records under one
            // stamp cannot be ordered, so the job fails instead of overwriting either side.
            if (remoteStamp == stamp) {
                if (!CloudAnnotations.sameRecords(source.value(),
                        localMarksPayload(store, book, converter, citation), citation))
                    throw new IOException("Cloud annotation timestamp conflict");
                checkpoint(ticket, user);
                store.acknowledge(user, book.id(), kind, remoteStamp);
                store.resolveAnnotationIssue(user, book.id(), kind);
                return;
            }
            if (store.applyCloudMarks(book.id(), kind, marks, remoteStamp, updated)) {
                store.acknowledge(user, book.id(), kind, remoteStamp);
                store.resolveAnnotationIssue(user, book.id(), kind);
                notifyChanged(book.id(), false);
            }
            return;
        }
        // Nothing is pushed when the cloud is not older or the local stamp is already
        // acknowledged.
        if (stamp <= remoteStamp || store.acknowledged(user, book.id(), kind) >= stamp) return;
        Object payload = localMarksPayload(store, book, converter, citation);
        // The stamp is read again after building the payload, so marks edited meanwhile are not
        // sent under a stale stamp.
        if (store.stamp(book.id(), kind) != stamp) return;
        checkpoint(ticket, user);
        cloud.marks(user, remoteBook.md5(), citation, payload, stamp);
        checkpoint(ticket, user);
        store.acknowledge(user, book.id(), kind, stamp);
        store.resolveAnnotationIssue(user, book.id(), kind);
    }

    /**
     * Quotes become a list of their texts. Bookmarks become parallel Positions and Titles lists in
     * the same order. A stored cloud point is copied back key by key, and otherwise the location
     * is encoded as Paragraph and String. Each title is the note, or the mark text when the note
     * is empty.
     */
    private Object localMarksPayload(BookStore store, BookStore.Book book,
                                     CloudPosition converter, boolean citation) throws Exception {
        List<BookStore.Mark> marks = store.marks(book.id(),
                citation ? "quote" : "bookmark");
        if (citation) return marks.stream().map(mark -> mark.text()).collect(Collectors.toList());
        List<Map<String, Object>> positions = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (BookStore.Mark mark : marks) {
            String opaque = store.markPayload(mark.id());
            Map<String, Object> out = new LinkedHashMap<>();
            if (!opaque.isEmpty()) {
                org.json.JSONObject stored = new org.json.JSONObject(opaque);
                for (java.util.Iterator<String> keys = stored.keys(); keys.hasNext();) {
                    String key = keys.next(); out.put(key, stored.get(key));
                }
            } else {
                CloudPosition.Position encoded = converter.encode(mark.location(), CloudPosition.Use.BOOKMARK);
                out.put("Paragraph", encoded.paragraph());
                out.put("String", encoded.line());
            }
            positions.add(out);
            titles.add(mark.note().isEmpty() ? mark.text() : mark.note());
        }
        return Map.of("Positions", positions, "Titles", titles);
    }
}
