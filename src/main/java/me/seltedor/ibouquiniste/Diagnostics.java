/*
 * Collects reader diagnostic events in a local DiagnosticsStore and delivers them in batches to a
 * remote endpoint. Events come in through record as the ReaderDiagnostics sink, from bootstrap's
 * start record and its scan of earlier process exits, and from the uncaught-exception handler. All
 * store writes and status reads run on the single journal thread. Each write makes sure a
 * persisted JobScheduler job exists and asks for an upload one second later. drain runs on the
 * single network thread, posts up to eight batches per pass and reports whether work is left,
 * which runJob passes back to the job. start must run before events are recorded, because get
 * alone creates the instance without installing it as the sink.
 */
package me.seltedor.ibouquiniste;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Diagnostics implements ReaderDiagnostics.Sink {
    static final int JOB_ID = 95860;
    static final String ENDPOINT =
            "https://reader.example/cloudstorage/manage/android_diagnostics.php";
    /**
     * Single process-wide instance. get creates it lazily under the class lock and binds it to the
     * application context, so no activity is held by it.
     */
    private static Diagnostics instance;

    static synchronized Diagnostics get(Context context) {
        if (instance == null) instance = new Diagnostics(context.getApplicationContext());
        return instance;
    }

    /**
     * Does nothing when the ibq.diagnostics.testMode system property is "true" or the journal is
     * disabled. The sink is installed on every call, but the started flag is checked under the
     * instance lock, so bootstrap and its crash handler run only once. A second handler would wrap
     * the first and record each crash twice.
     */
    static void start(Context context) {
        if (Boolean.getBoolean("ibq.diagnostics.testMode")) return;
        if (!DiagnosticJournal.enabled(context)) return;
        DiagnosticJournal.start(context);
        Diagnostics diagnostics = get(context);
        ReaderDiagnostics.install(diagnostics);
        synchronized (diagnostics) {
            if (!diagnostics.started) {
                diagnostics.started = true;
                diagnostics.bootstrap();
            }
        }
    }

    private final Context context;
    final DiagnosticsStore store;
    /**
     * Single thread, so store appends happen one at a time in submission order. status reads also
     * run here, so they see every write queued before them.
     */
    private final ExecutorService journal = Executors.newSingleThreadExecutor(task ->
            new Thread(task, "ibq-diag-journal"));
    /**
     * Single thread for drain, so two drains never overlap.
     */
    private final ScheduledExecutorService network =
            Executors.newSingleThreadScheduledExecutor(task ->
                    new Thread(task, "ibq-diag-upload"));
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * True while a delayed drain is pending, so a burst of events collapses into one drain a
     * second later.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * Counts runJob calls whose completion has not yet run. It rises before the job's own drain,
     * so a drain started by a job never cancels that job; only an upload-driven drain with no open
     * job run can cancel it.
     */
    private final AtomicInteger jobsRunning = new AtomicInteger();
    private boolean started;
    /**
     * Last failure code from journal writes, encoding or scheduling. Once set, status reports it
     * in place of the stored status text.
     */
    private volatile String fault = "";

    private Diagnostics(Context context) {
        this.context = context;
        store = new DiagnosticsStore(context, "diagnostics-v1.db");
    }

    /**
     * Builds one journal entry: the current time, the event name, metrics keyed by enum name and,
     * when an error is given, its filtered class name plus a stack of at most 32 filtered frames
     * from the error and up to three causes. Frames that frame() rejects are dropped without using
     * a slot. For example, an error with one cause, each having 20 accepted frames, yields 20
     * frames from the error and 12 from the cause.
     */
    static JSONObject eventBody(ReaderDiagnostics.Event event,
                                Map<ReaderDiagnostics.Metric, Long> metrics,
                                Throwable error) throws JSONException {
        JSONObject values = new JSONObject();
        for (Map.Entry<ReaderDiagnostics.Metric, Long> entry : metrics.entrySet())
            values.put(entry.getKey().name(), entry.getValue());
        JSONObject body = new JSONObject()
                .put("t", System.currentTimeMillis())
                .put("event", event.name())
                .put("metrics", values);
        if (error != null) {
            body.put("error", safeClass(error.getClass().getName()));
            JSONArray stack = new JSONArray();
            Throwable cause = error;
            for (int depth = 0; cause != null && depth < 4;
                    cause = cause.getCause(), depth++) {
                for (StackTraceElement frame : cause.getStackTrace()) {
                    String safe = frame(frame);
                    if (safe != null && stack.length() < 32) stack.put(safe);
                }
                // A throwable that names itself as its own cause would otherwise repeat its frames
                // until the depth limit.
                if (cause.getCause() == cause) break;
            }
            body.put("stack", stack);
        }
        return body;
    }

    /**
     * Keeps a class name only if it starts with one of the listed package prefixes followed by 1
     * to 180 name characters; any other name becomes "other" and is not recorded.
     * "java.lang.IllegalStateException" passes, while "com.example.Foo" becomes "other".
     */
    private static String safeClass(String name) {
        return name.matches(
                "(?:me\\.seltedor\\.ibouquiniste|android|java|javax|org\\.chromium|dalvik|com\\.android)\\.[A-Za-z0-9_.$]{1,180}")
                ? name : "other";
    }

    /**
     * Formats an accepted frame as owner.method:line, for example "android.os.Looper.loop:288".
     * Returns null when the class fails safeClass or the method name is not 1 to 100 allowed
     * characters. A negative line number, meaning unknown or native, is kept as given.
     */
    private static String frame(StackTraceElement frame) {
        String owner = safeClass(frame.getClassName());
        String method = frame.getMethodName();
        return owner.equals("other")
                || !method.matches("[A-Za-z0-9_$<>]{1,100}")
                ? null
                : owner + "." + method + ":" + frame.getLineNumber();
    }

    /**
     * Encodes on the caller's thread, so the timestamp is the time of the call, and then hands the
     * append to the journal thread. An encoding failure sets encoding_error and a write failure
     * sets storage_error; neither reaches the caller.
     */
    @Override
    public void record(ReaderDiagnostics.Event event,
                       Map<ReaderDiagnostics.Metric, Long> metrics, Throwable error) {
        if (!DiagnosticJournal.enabled(context)) return;
        try {
            JSONObject body = eventBody(event, metrics, error);
            journal.execute(() -> {
                try {
                    store.append(body);
                    ensureJob();
                    requestUpload();
                } catch (Exception ignored) {
                    fault = "storage_error";
                    Log.e("ReaderDiagnostics",
                            "Journal write failed (" + safeClass(ignored.getClass()
                                    .getName()) + ")");
                }
            });
        } catch (Exception ignored) {
            fault = "encoding_error";
            Log.e("ReaderDiagnostics", "Event encoding failed");
        }
    }

    /**
     * Queues the START record and the exit scan on the journal thread, then installs the crash
     * handler at once on the calling thread. The enabled check is repeated inside the task because
     * the setting may change before it runs.
     */
    private void bootstrap() {
        journal.execute(() -> {
            try {
                if (!DiagnosticJournal.enabled(context)) return;
                PackageInfo installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                // The VERSION metric is a fixed value, the same one that device() reports.
                store.append(eventBody(ReaderDiagnostics.Event.START, Map.of(
                        ReaderDiagnostics.Metric.SDK, (long) Build.VERSION.SDK_INT,
                        ReaderDiagnostics.Metric.VERSION,
                        154L,
                        ReaderDiagnostics.Metric.FIRST_INSTALL_MS,
                        installed.firstInstallTime,
                        ReaderDiagnostics.Metric.LAST_UPDATE_MS,
                        installed.lastUpdateTime), null));
                previousExits();
                ensureJob();
                requestUpload();
            } catch (Exception ignored) {
                fault = "storage_error";
                Log.e("ReaderDiagnostics", "Startup diagnostics failed");
            }
        });
        Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // Runs on the crashing thread. It writes the JAVA_CRASH record through the journal thread
        // and waits at most two seconds, so a stuck journal cannot hold up the end of the process.
        // If the write does not finish, the exit record read at the next start still covers the
        // crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                if (!DiagnosticJournal.enabled(context)) return;
                DetailLog.failure(DetailLog.Op.CRASH, error);
                DiagnosticJournal.flush();
                JSONObject body = eventBody(ReaderDiagnostics.Event.JAVA_CRASH,
                        Collections.emptyMap(), error);
                // Waiting on the future keeps the process alive until the append is done.
                // requestUpload is skipped because the process is about to end.
                journal.submit(() -> {
                    store.append(body);
                    ensureJob();
                }).get(2, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                Log.e("ReaderDiagnostics",
                        "Crash journal incomplete; inspect next-start exit record");
            } finally {
                // Hand over to the previous handler, or end the process if there is none.
                if (previous != null) previous.uncaughtException(thread, error);
                else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    // Runs only if killProcess returns without ending the process.
                    System.exit(10);
                }
            }
        });
    }

    /**
     * Becoming active triggers a delayed upload; becoming inactive does nothing.
     */
    void foreground(boolean active) {
        if (active) requestUpload();
    }

    /**
     * On API 30 and later, reads up to six recent exit records and appends each one newer than the
     * stored exit_seen timestamp, then saves the newest timestamp so the next start skips them.
     * For example, with a watermark of 1000 and exits at 900, 1200 and 1500, two records are added
     * and the watermark becomes 1500. The watermark is saved only after the loop completes.
     */
    private void previousExits() throws Exception {
        if (Build.VERSION.SDK_INT < 30) return;
        long watermark = Long.parseLong(store.value("exit_seen", "0"));
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        long newest = watermark;
        for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                context.getPackageName(), 0, 6)) {
            if (exit.getTimestamp() <= watermark) continue;
            // KIND: 1 = app process, 2 = WebView/Chromium process, 3 = other
            JSONObject body = eventBody(ReaderDiagnostics.Event.PREVIOUS_EXIT, Map.of(
                    ReaderDiagnostics.Metric.REASON, (long) exit.getReason(),
                    ReaderDiagnostics.Metric.STATUS, (long) exit.getStatus(),
                    ReaderDiagnostics.Metric.IMPORTANCE,
                    (long) exit.getImportance(),
                    ReaderDiagnostics.Metric.PSS_KB, exit.getPss(),
                    ReaderDiagnostics.Metric.TIMESTAMP_MS, exit.getTimestamp(),
                    ReaderDiagnostics.Metric.KIND, (long)
                            (context.getPackageName().equals(exit.getProcessName()) ? 1
                                    : exit.getProcessName() != null &&
                                    (exit.getProcessName().contains("webview") ||
                                            exit.getProcessName().contains("chromium"))
                                    ? 2 : 3)), null);
            // For an ANR, up to 256 KiB of the trace is read. Its "at Class.method(File:line)"
            // lines are kept as method:line entries, at most 32, using the same package filter as
            // crashes.
            if (exit.getReason() == ApplicationExitInfo.REASON_ANR) {
                JSONArray stack = new JSONArray();
                try (InputStream trace = exit.getTraceInputStream()) {
                    if (trace != null) {
                        byte[] buffer = new byte[256 * 1024];
                        int count = 0;
                        int read;
                        // Reading stops when the buffer is full or read returns 0 or -1. A longer
                        // trace is truncated, and a multi-byte character cut at the end decodes as
                        // a replacement character.
                        while (count < buffer.length && (read = trace.read(buffer,
                                count, buffer.length - count)) > 0) count += read;
                        for (String line : new String(buffer, 0, count,
                                StandardCharsets.UTF_8).split("\n")) {
                            Matcher frame = Pattern.compile(
                                    "^\\s*at ([A-Za-z0-9_.$<>]+)\\([^():]+:(-?[0-9]+)\\).*$")
                                    .matcher(line);
                            if (!frame.matches()) continue;
                            String method = frame.group(1);
                            int split = method.lastIndexOf('.');
                            // Skips names with fewer than two dots, since a package, class and
                            // method are needed, and frames whose package safeClass refuses.
                            // "android.os.MessageQueue.nativePollOnce" splits into class
                            // "android.os.MessageQueue" and is kept; "Foo.bar" has one dot and is
                            // skipped.
                            if (split <= 0 || method.lastIndexOf('.', split - 1) < 0
                                    || safeClass(method.substring(0, split))
                                    .equals("other")
                                    || stack.length() >= 32) continue;
                            stack.put(method + ":" + frame.group(2));
                        }
                    }
                } catch (IOException ignored) {
                    // An unreadable trace is flagged, and the record still carries any frames
                    // already collected.
                    body.put("trace_unavailable", true);
                }
                body.put("stack", stack);
            }
            store.append(body);
            newest = Math.max(newest, exit.getTimestamp());
        }
        store.put("exit_seen", Long.toString(newest));
    }

    /**
     * Device description that drain sends with every batch: SDK level, the fixed version value,
     * model, manufacturer, OS release, screen size in pixels and density, plus the WebView package
     * version when one is reported.
     */
    JSONObject device() throws JSONException {
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        JSONObject device = new JSONObject()
                .put("sdk", Build.VERSION.SDK_INT)
                .put("version", 154)
                .put("model", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("os", Build.VERSION.RELEASE)
                .put("width", display.widthPixels)
                .put("height", display.heightPixels)
                .put("density", display.densityDpi);
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        if (webView != null) device.put("webview", webView.versionName);
        return device;
    }

    /**
     * Counts as online only when the active network is validated. An unvalidated network makes
     * drain stop early and record the offline status.
     */
    private boolean connected() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null
                : manager.getNetworkCapabilities(active);
        return capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Schedules the persisted delivery job only when none is pending, so repeated calls do not
     * replace a waiting job. The job needs any network and backs off exponentially from 30 seconds
     * after a failed run. Any failure only sets job_error.
     */
    private void ensureJob() {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler.getPendingJob(JOB_ID) != null) return;
            if (scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, DiagnosticsJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()) != JobScheduler.RESULT_SUCCESS) {
                fault = "job_error";
                Log.e("ReaderDiagnostics", "Delivery job was not scheduled");
            }
        } catch (Exception ignored) {
            fault = "job_error";
            Log.e("ReaderDiagnostics", "Delivery job scheduling failed");
        }
    }

    /**
     * Schedules a drain one second out if none is pending. The flag is cleared as that drain
     * starts, so events arriving during a drain schedule another one.
     */
    void requestUpload() {
        if (DiagnosticJournal.enabled(context) && scheduled.compareAndSet(false, true))
            network.schedule(() -> {
                scheduled.set(false);
                drain();
            }, 1, TimeUnit.SECONDS);
    }

    /**
     * Entry point for the delivery job. It drains on the network thread, then reports on the main
     * thread whether work remains. The counter is decremented only after completion runs, even if
     * completion throws.
     */
    void runJob(Consumer<Boolean> completion) {
        jobsRunning.incrementAndGet();
        network.execute(() -> {
            boolean keep = drain();
            main.post(() -> {
                try {
                    completion.accept(keep);
                } finally {
                    jobsRunning.decrementAndGet();
                }
            });
        });
    }

    /**
     * Returns true when delivery should be retried. When offline, it records that status and
     * returns whether anything is queued. When online, it posts up to eight batches: a null batch
     * means the queue is empty, and a rejected receipt stops with receipt_error. After eight
     * rounds, another drain is requested if items remain. Any exception records network_error and
     * returns true.
     */
    private boolean drain() {
        if (!DiagnosticJournal.enabled(context)) return false;
        try {
            if (!connected()) {
                store.put("status", "offline");
                return store.queued() > 0;
            }
            for (int uploads = 0; uploads < 8; uploads++) {
                DiagnosticsStore.Batch batch = store.batch(device());
                if (batch == null) {
                    // The emptiness check and the cancel happen together under the store's lock.
                    // The job is cancelled only when nothing is queued and no job run is open.
                    synchronized (store) {
                        if (store.queued() == 0 && jobsRunning.get() == 0)
                            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
                    }
                    return false;
                }
                store.put("status", "sending");
                // When acknowledge does not accept the reply for this batch, the pass ends and
                // returns true so the job tries again later.
                if (!store.acknowledge(batch, post(batch.payload()))) {
                    store.put("status", "receipt_error");
                    return true;
                }
            }
            boolean remaining = store.queued() > 0;
            if (remaining) requestUpload();
            return remaining;
        } catch (Exception ignored) {
            try {
                store.put("status", "network_error");
            } catch (Exception secondary) {
                fault = "storage_error";
            }
            Log.w("ReaderDiagnostics", "Delivery unconfirmed (" +
                    safeClass(ignored.getClass().getName()) + ")");
            return true;
        }
    }

    /**
     * Sends the payload as fixed-length UTF-8 JSON and returns the reply body. Redirects are not
     * followed, the connect timeout is 10 seconds and the read timeout 15 seconds. Any status
     * other than 200 throws, and so does a reply over 8192 bytes, which keeps the body bounded.
     */
    static String post(String payload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ENDPOINT).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Diagnostics HTTP status");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The check runs before each write, so exactly 8192 bytes in total is accepted
                    // and 8193 is not.
                    if (out.size() + read > 8192)
                        throw new IOException("Diagnostics receipt too large");
                    out.write(buffer, 0, read);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the counters on the journal thread after any writes already queued, then posts the
     * result to the main thread. A set fault replaces the stored state text, and any read failure
     * yields queued -1 with storage_error.
     */
    void status(Consumer<Status> callback) {
        journal.execute(() -> {
            Status value;
            try {
                value = new Status(store.queued(), store.dropped(),
                        Long.parseLong(store.value("last_received", "0")),
                        store.value("last_batch", ""),
                        fault.isEmpty() ? store.value("status", "queued") : fault,
                        store.installation());
            } catch (Exception ignored) {
                value = new Status(-1, 0, 0, "", "storage_error", "");
            }
            Status delivered = value;
            main.post(() -> callback.accept(delivered));
        });
    }

    /**
     * Value snapshot for the diagnostics screen: queued and dropped counts, last receipt time in
     * milliseconds (0 when none is stored), the stored last_batch value, the state text and the
     * installation value. Equality compares all six fields.
     */
    record Status(int queued, long dropped, long received, String batch, String state,
                  String installation) {
    }

}
