/*
 * Process-wide cache of one account's remote catalog snapshot and its local library view keyed by
 * cloud id. Every fetch takes an increasing sequence number from begin, and accept applies a
 * result only if it is newer than the last one applied and belongs to the current account, so late
 * answers from superseded requests or a previous account are dropped. refresh merges concurrent
 * callers onto one future run on the single reader thread; confirm fetches on the caller's thread.
 * readLocal caches the local view against the LibraryChanges revision.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.LibraryChanges;
import me.seltedor.ibouquiniste.network.CloudClient;

final class CloudCatalog {
    private static final CloudCatalog shared = new CloudCatalog();
    // Catalog reads run one at a time on a single thread.
    private static final ExecutorService reader = Executors.newSingleThreadExecutor(CloudSync.cloudThreads("ibq-cloud-catalog"));
    private String account = "";
    /**
     * Last request number handed out by begin.
     */
    private long sequence;
    /**
     * Highest request number whose snapshot was applied; clear sets it to sequence, so every
     * request issued before the clear is rejected.
     */
    private long accepted;
    private CloudClient.Snapshot snapshot;
    private java.util.Map<String, BookStore.Book> local = java.util.Collections.emptyMap();
    // -1 marks that no local view has been read yet.
    private long localRevision = -1;
    /**
     * In-flight refresh shared by all callers for the same account; null when nothing is running.
     */
    private CompletableFuture<List<CloudClient.RemoteBook>> fetching;

    static CloudCatalog shared() { return shared; }
    synchronized List<CloudClient.RemoteBook> cached(String cursorAccount) {
        // Null means the account differs or no snapshot has been accepted yet.
        return account.equals(cursorAccount) && snapshot != null ? snapshot.books() : null;
    }
    // Returns the account's already-read view without opening BookStore;
    // readLocal builds a fresh one.
    synchronized java.util.Map<String, BookStore.Book> local(String cursorAccount) {
        return account.equals(cursorAccount) ? local : java.util.Collections.emptyMap();
    }
    java.util.Map<String, BookStore.Book> readLocal(Context context, String cursorAccount) throws IOException {
        // The revision is read before the scan; if the library changes during the scan, the second
        // check fails and the view is returned without being cached.
        long revision = LibraryChanges.revision(context);
        synchronized (this) {
            if (account.equals(cursorAccount) && localRevision == revision) return local;
        }
        Map<String, BookStore.Book> views = new LinkedHashMap<>();
        try (BookStore store = new BookStore(context)) {
            // Books come in "added" order and LinkedHashMap keeps that order; a later book with
            // the same cloud id replaces the earlier entry.
            for (BookStore.Book book: store.list("", "added", false)) {
                // A retired zip archive is represented by its native import, keyed by that book's
                // own cloud id.
                if (book.format().equals("zip") && store.retiredArchive(store.cloudId(book))) {
                    BookStore.Book imported = store.nativeForUpload(book.id());
                    views.put(store.cloudId(imported), imported);
                } else views.put(store.cloudId(book), book);
            }
        }
        java.util.Map<String, BookStore.Book> fresh = java.util.Collections.unmodifiableMap(views);
        synchronized (this) {
            if (account.equals(cursorAccount) && revision == LibraryChanges.revision(context)) {
                local = fresh;
                localRevision = revision;
            }
            return fresh;
        }
    }
    synchronized void clear() {
        sequence++;
        // Example: clear at sequence 5 sets accepted to 5, so a reply to request 5 is ignored and
        // the next begin hands out 6.
        accepted = sequence;
        account = "";
        snapshot = null;
        local = java.util.Collections.emptyMap();
        localRevision = -1;
        fetching = null;
    }
    synchronized long begin(String cursorAccount) {
        // Switching accounts drops every cached value and invalidates in-flight requests before
        // the new account is stored.
        if (!this.account.equals(cursorAccount)) {
            clear();
            this.account = cursorAccount;
        }
        return ++sequence;
    }
    synchronized void accept(long request, CloudClient.Snapshot next) {
        // Stale or foreign replies are dropped without changing any state.
        if (request <= accepted || !account.equalsIgnoreCase(next.account())) return;
        accepted = request;
        // A snapshot whose non-empty revision matches the stored one leaves the stored object in
        // place; an empty revision always replaces it.
        if (snapshot == null || next.revision().isEmpty() || !snapshot.revision().equals(next.revision()))
            snapshot = next;
    }
    CloudClient.Snapshot confirm(String cursorAccount, CloudClient client, CloudBookTransfer.Checkpoint alive) throws Exception {
        long request;
        CloudClient.Snapshot base;
        synchronized (this) {
            // Checked inside the lock before begin, so a dead caller never consumes a request
            // number.
            alive.check();
            request = begin(cursorAccount);
            base = snapshot;
        }
        // The network call runs outside the lock so other callers are not blocked.
        CloudClient.Snapshot next = client.snapshot(cursorAccount, base);
        synchronized (this) {
            alive.check();
            // The fetched snapshot is returned even when accept discards it as stale.
            accept(request, next);
            return next;
        }
    }
    List<CloudClient.RemoteBook> refresh(String cursorAccount, CloudClient client) throws Exception {
        CompletableFuture<List<CloudClient.RemoteBook>> request;
        synchronized (this) {
            // An in-flight fetch is reused only for the same account; otherwise begin resets state
            // and a new fetch starts.
            if (!account.equals(cursorAccount) || fetching == null) {
                long id = begin(cursorAccount);
                CloudClient.Snapshot base = snapshot;
                CompletableFuture<List<CloudClient.RemoteBook>> next = fetching = new CompletableFuture<>();
                reader.execute(() -> {
                    try {
                        CloudClient.Snapshot fresh = client.snapshot(cursorAccount, base);
                        synchronized (this) {
                            accept(id, fresh);
                            // Callers get the stored snapshot when it is still this account's,
                            // which may be a different object from fresh if the revisions matched.
                            CloudClient.Snapshot current = account.equals(cursorAccount) && snapshot != null ? snapshot : fresh;
                            next.complete(current.books());
                        }
                    } catch (Exception failure) {
                        next.completeExceptionally(failure);
                    } finally {
                        synchronized (this) {
                            // Only this fetch's own entry is cleared; a newer fetch may have
                            // replaced it already.
                            if (fetching == next) fetching = null;
                        }
                    }
                });
            }
            request = fetching;
        }
        try { return request.get(); }
        catch (ExecutionException failure) {
            Throwable error = failure.getCause();
            // The cause is unwrapped so callers see the original exception; non-Exception causes
            // stay wrapped.
            if (error instanceof Exception exception) throw exception;
            throw failure;
        }
    }
}
