/*
 * Tracks cloud book transfers by book id and reports their progress to listeners registered for an
 * account. Manual transfers are Jobs created by start and run on the CloudSync manual executor;
 * automatic transfers are Meters made by automatic and closed by their caller. Meters are fed from
 * worker threads and hand every state change to the main-thread Handler, which is the only thread
 * that touches the maps, so listeners are called on the main looper. finish removes a job, signals
 * completion and then either delivers its error or queues it until a listener for that account
 * attaches.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import me.seltedor.ibouquiniste.cloudui.TransferProgress;
import me.seltedor.ibouquiniste.core.NativeBookPolicy;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.PrivateToken;
import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

final class CloudTransfers {

    interface Listener {
        void progress(String id, TransferProgress state);
        void failed(Exception e);
        void completed();
    }

    /**
     * Progress sink for one transfer that also acts as its cancellation point: update runs the
     * checkpoint and throws CancellationException to stop the copy. With a null owner it still
     * checks but never reports; state is read and written only on the main thread.
     */
    static final class Meter implements Http.Progress, AutoCloseable {

        final String account;
        final String id;
        final boolean manual;

        private final CloudTransfers owner;
        private final CloudBookTransfer.Checkpoint check;
        private TransferProgress state;
        /**
         * copiedBytes and totalBytes hold the latest counts under the meter's lock; checkedAt
         * starts at -1 so the first update always runs the checkpoint, and nextFrame is the
         * earliest uptime for the next COPYING frame.
         */
        private long copiedBytes, totalBytes, checkedAt = -1, nextFrame;
        private boolean framePosted;
        private final Runnable frame = this::deliverBytes;

        Meter(CloudTransfers owner, String account, String id, boolean manual,
                CloudBookTransfer.Checkpoint check) {
            this.owner = owner;
            this.account = account;
            this.id = id;
            this.manual = manual;
            this.check = check;
            this.state = new TransferProgress(TransferProgress.Stage.QUEUED, manual, 0, 0);
        }

        /**
         * The state is built here but assigned on the main thread, so listeners never see a value
         * that is still being published.
         */
        private void publish(TransferProgress.Stage stage, long copied, long total) {
            if (owner == null) return;
            TransferProgress next = new TransferProgress(stage, manual, copied, total);
            owner.main.post(() -> { state = next; owner.changed(this); });
        }

        synchronized void phase(TransferProgress.Stage stage) {
            // A pending byte frame is dropped first so a late COPYING frame cannot overwrite the
            // new stage.
            if (owner != null && framePosted) { owner.main.removeCallbacks(frame); framePosted = false; }
            publish(stage, 0, 0);
        }

        /**
         * Runs on the main thread, and the framePosted test turns a frame already removed by phase
         * or close into a no-op. Frames are at least 48 ms apart: after a frame at uptime 1000, an
         * update at 1010 is posted for 1048.
         */
        private synchronized void deliverBytes() {
            if (!framePosted) return;
            framePosted = false;
            nextFrame = SystemClock.uptimeMillis() + 48;
            state = new TransferProgress(TransferProgress.Stage.COPYING, manual, copiedBytes, totalBytes);
            owner.changed(this);
        }

        @Override
        public void update(long copied, long total) {
            // Interruption from Future.cancel(true) and a failing checkpoint both surface as
            // CancellationException, which ends the copy.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            long now = SystemClock.uptimeMillis();
            // The checkpoint runs on the first call, then at most once per 250 ms, and always on
            // the chunk where copied equals total.
            if (checkedAt < 0 || now - checkedAt >= 250 || copied == total) {
                try { check.check(); } catch (Exception e) { throw new CancellationException(); }
                checkedAt = now;
            }
            if (owner == null) return;
            synchronized (this) {
                copiedBytes = copied;
                totalBytes = total;
                // Only one frame is pending at a time; later updates just refresh the counts it
                // will read.
                if (!framePosted) {
                    framePosted = true;
                    owner.main.postAtTime(frame, Math.max(now, nextFrame));
                }
            }
        }

        @Override
        public void bodyComplete() {
            phase(TransferProgress.Stage.FINISHING);
        }

        @Override
        public synchronized void close() {
            if (framePosted) { owner.main.removeCallbacks(frame); framePosted = false; }
            // Only automatic meters are removed here, since manual meters leave with their job;
            // remove(id, this) keeps a newer meter for the same id in place.
            if (owner != null && !manual) owner.main.post(() -> {
                if (owner.automatic.remove(id, this)) owner.notifyProgress(account, id);
            });
        }
    }

    /**
     * Builds a meter for a transfer not started through start. The map insert is posted to the
     * main thread before the caller can close the meter, so its removal is always queued after the
     * insert.
     */
    static Meter automatic(Context context, String account, String id,
            CloudBookTransfer.Checkpoint check) {
        CloudTransfers owner = context instanceof ReaderApplication
                ? ((ReaderApplication) context).cloudTransfers : null;
        Meter meter = new Meter(owner, account, id, false, check);
        if (owner != null) owner.main.post(() -> {
            owner.automatic.put(id, meter);
            owner.changed(meter);
        });
        return meter;
    }

    private static final class Job {
        final String account;
        final String id;
        final CloudClient client;
        Meter meter;
        Future<?> future;
        /**
         * Volatile because cancel sets it on the main thread while the checkpoint reads it on the
         * worker.
         */
        volatile boolean cancelled;

        Job(String account, String id, CloudClient client) {
            this.account = account;
            this.id = id;
            this.client = client;
        }
    }

    private final ReaderApplication app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Meter> automatic = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final Map<Listener, String> listeners = new HashMap<>();
    private final Map<String, java.util.List<Exception>> errors = new HashMap<>();

    CloudTransfers(ReaderApplication app) { this.app = app; }

    /**
     * True while any manual job runs; automatic meters do not count.
     */
    boolean busy() { return !jobs.isEmpty(); }

    /**
     * Replays the current state of every transfer of this account to the new listener, then hands
     * over and clears the errors queued while no listener was attached.
     */
    void attach(String account, Listener listener) {
        listeners.put(listener, account);
        for (Meter meter : automatic.values()) if (account.equals(meter.account)) {
            listener.progress(meter.id, meter.state);
        }
        for (Job job : jobs.values()) if (account.equals(job.account)) {
            listener.progress(job.id, job.meter.state);
        }
        java.util.List<Exception> failures = errors.remove(account);
        if (failures != null) for (Exception error : failures) listener.failed(error);
    }

    void detach(Listener listener) { listeners.remove(listener); }

    private java.util.List<Listener> observers(String account) {
        // Returns a copy, so listeners may attach or detach while being notified.
        return listeners.entrySet().stream()
                .filter(entry -> account.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(java.util.stream.Collectors.toList());
    }

    private void changed(Meter meter) {
        // A meter that was replaced or removed for its id no longer reaches listeners.
        if (current(meter.account, meter.id) == meter) notifyProgress(meter.account, meter.id);
    }

    /**
     * A manual job takes precedence over an automatic meter with the same id; an id tracked for
     * another account yields null.
     */
    private Meter current(String account, String id) {
        Job job = jobs.get(id);
        if (job != null && job.account.equals(account)) return job.meter;
        Meter meter = automatic.get(id);
        if (meter != null && meter.account.equals(account)) return meter;
        return null;
    }

    private void notifyProgress(String account, String id) {
        Meter meter = current(account, id);
        for (Listener listener : observers(account)) {
            // A null state tells listeners that no transfer is active for the id.
            listener.progress(id, meter == null ? null : meter.state);
        }
    }

    /**
     * Removing the job here makes the later finish call return early, so a cancelled job reports
     * neither completion nor error. Returns false when no job for the id belongs to this account.
     */
    boolean cancel(String account, String id) {
        Job job = jobs.get(id);
        if (job == null || !account.equals(job.account)) return false;
        jobs.remove(id);
        job.cancelled = true;
        job.future.cancel(true);
        notifyProgress(account, id);
        app.cloudWorkChanged();
        return true;
    }

    void cancelAll() {
        java.util.Set<CloudClient> clients = new java.util.HashSet<>();
        // Iterates a copy because cancel removes from jobs; each distinct client then has its
        // requests cancelled once, and all queued errors are discarded.
        for (Job job : java.util.List.copyOf(jobs.values())) {
            clients.add(job.client);
            cancel(job.account, job.id);
        }
        for (CloudClient client : clients) client.cancelRequests();
        errors.clear();
    }

    void start(String account, String id, BookStore.Book local,
               CloudClient.RemoteBook remote, CloudClient client, CloudCatalog catalog) {
        // Does nothing if a manual or automatic transfer for this id and account is already
        // tracked.
        if (current(account, id) != null) return;
        Job job = new Job(account, id, client);
        PrivateToken token = new PrivateToken(app);
        // The checkpoint stops the job when it is cancelled, its thread is interrupted, or the
        // signed-in account loaded from the token is no longer this job's account.
        job.meter = new Meter(this, account, id, true, () -> {
            if (job.cancelled || Thread.currentThread().isInterrupted() || !account.equals(token.load())) {
                throw new InterruptedIOException("Cloud transfer cancelled");
            }
        });
        jobs.put(id, job);
        notifyProgress(account, id);
        job.future = CloudSync.get(app).submitManual(() -> {
            Exception error = null;
            // Any failure, including a LinkageError from book processing, becomes the job's result
            // instead of escaping the worker.
            try { error = transfer(job, local, remote, catalog); }
            catch (Exception e) { error = e; }
            catch (LinkageError e) { error = new IOException("Book processing is unavailable on this system", e); }
            Exception completed = error; // captured by the posted lambda, so it must be effectively final
            main.post(() -> finish(job, completed));
        });
        app.updateCloudWork(false);
    }

    private void finish(Job job, Exception error) {
        // A false remove means the job was cancelled or replaced, so nothing is reported.
        // Observers are captured before notifying, and all of them get completed before any
        // failure.
        if (!jobs.remove(job.id, job)) return;
        app.cloudWorkChanged();
        java.util.List<Listener> observers = observers(job.account);
        notifyProgress(job.account, job.id);
        for (Listener listener : observers) listener.completed();
        if (error == null) return;
        // Errors are dropped once the signed-in account is no longer the job's account.
        try {
            if (!job.account.equals(new PrivateToken(app).load())) return;
        } catch (Exception ignored) { return; }
        // With no listener attached the error waits in errors until attach hands it over.
        if (observers.isEmpty()) errors.computeIfAbsent(job.account, key -> new ArrayList<>()).add(error);
        else for (Listener listener : observers) listener.failed(error);
    }

    /**
     * Returns null on success or an IOException listing import problems, which finish reports as a
     * failure although the book was kept; every other problem is thrown.
     */
    private Exception transfer(Job job, BookStore.Book local,
            CloudClient.RemoteBook remote, CloudCatalog catalog) throws Exception {
        String account = job.account;
        String id = job.id;
        CloudClient client = job.client;
        boolean upload = local != null;
        // The operation key, e.g. "download:" plus the id, is what retryManually and
        // transferSucceeded receive.
        String operation = (upload ? "upload:" : "download:") + id;
        CloudSync sync = CloudSync.get(app);
        Meter meter = job.meter;
        CloudBookTransfer.Checkpoint check = meter.check;
        // Transfers of the same book id are serialized.
        synchronized (sync.transferLock(id)) {
            check.check();
            sync.retryManually(account, operation);
            CloudClient.Snapshot snapshot = catalog.confirm(account, client, check);
            boolean linked = snapshot.ids().contains(id);
            // A download is refused with DownloadBookLimit when the catalog entry for this id
            // reports a positive limit.
            if (!upload) {
                for (CloudClient.RemoteBook entry : snapshot.books()) if (entry.md5().equals(id)
                        && entry.downloadBookLimit() > 0) {
                    throw new CloudClient.DownloadBookLimit(entry.downloadBookLimit());
                }
            }
            Exception warning = null;
            try (BookStore store = new BookStore(app)) {
                CloudClient.Snapshot published = null;
                // An upload whose id is already in the catalog sends nothing and only goes through
                // the link check below.
                if (upload && !linked) {
                    sync.requestUpload(account, local.id(), id, check);
                    java.io.File file = store.original(local);
                    NativeBookPolicy.validate(file, local.format(), local.filename());
                    if (local.format().equalsIgnoreCase("fb2")) CloudBookTransfer.validateFb2(file);
                    // The generation from catalog.begin is handed, with the upload response, to
                    // catalog.accept.
                    long generation = catalog.begin(account);
                    // The inner checkpoint rethrows its failure as an IOException for
                    // uploadConfirmed.
                    published = client.uploadConfirmed(account, id, local.title(),
                            local.author(), local.format(), local.filename(), file,
                            meter, () -> {
                                try { check.check(); }
                                catch (Exception e) {
                                    throw new IOException("Cloud transfer stopped before upload", e);
                                }
                            });
                    check.check();
                    catalog.accept(generation, published);
                } else if (!upload) {
                    if (!linked) throw new IOException("Cloud link was removed");
                    sync.linked(account, id, check);
                    BookStore.Book existing = store.findCloudId(id);
                    // The file is downloaded only when no local book has this cloud id or its
                    // original file is missing.
                    if (existing == null || !store.original(existing).isFile()) {
                        BookStore.Imported imported = CloudBookTransfer.download(app, client, account,
                                remote, meter, check, () -> {});
                        if (!imported.errors().isEmpty()) warning = new IOException(
                                String.join("\n", imported.errors()));
                    }
                }
                // Linking is recorded only when the remote identity
                // was confirmed by the upload response or a fresh catalog read.
                if (published == null && !catalog.confirm(account, client, check).ids().contains(id)) {
                    // Only a download records the cloud state before failing.
                    if (!upload) store.cloudState(account, id, BookStore.DELETED);
                    throw new IOException("Cloud link changed during transfer");
                }
                sync.linked(account, id, check);
                store.exclude(account, id, false);
                store.exclude("", id, false); // also clears the exclusion recorded without an account
            }
            sync.transferSucceeded(account, operation);
            return warning;
        }
    }}
