/*
 * Builds a book's readable content ahead of time on one background thread so the reader can take
 * it when it opens. start keeps a single pending FutureTask keyed by book id and digest, and
 * cancels any earlier one. claim takes that task only if it matches the requested book and waits
 * for it; otherwise it builds the content on the caller's thread. The class lock guards the shared
 * pending slot in start, cancel and claim.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.formats.IndexedPageSource;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.reader.TextReaderView;

final class ReadingPreparation {
    /**
     * Core size zero with a one-thread maximum runs queued tasks one at a time, and the thread
     * ends after ten idle seconds.
     */
    private static final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            runnable -> new Thread(runnable, "ibq-open-content"));
    private static Pending pending;

    private ReadingPreparation() {}

    static synchronized void start(Context context, BookStore.Book book) {
        cancel();
        // The task keeps only the application context, not the caller's.
        Context appContext = context.getApplicationContext();
        FutureTask<Content> task = new FutureTask<>(() -> {
            // The background task opens its own store and closes it when the build ends; claim's
            // inline build uses the caller's store instead.
            try (BookStore store = new BookStore(appContext)) {
                return build(store, book);
            }
        });
        pending = new Pending(book.id(), book.sha256(), task);
        worker.execute(task);
    }

    static synchronized void cancel() {
        if (pending == null) return;
        pending.task().cancel(true);
        // cancel(true) interrupts a running build, and remove drops one still waiting in the
        // queue.
        worker.remove(pending.task());
        pending = null;
    }

    static Content claim(BookStore store, BookStore.Book book) throws Exception {
        Pending prepared;
        synchronized (ReadingPreparation.class) {
            prepared = pending;
            pending = null;
            // A task prepared for another id or digest is discarded, and the content is then built
            // inline.
            if (prepared != null
                    && (prepared.id() != book.id() || !prepared.digest().equals(book.sha256()))) {
                prepared.task().cancel(true);
                worker.remove(prepared.task());
                prepared = null;
            }
        }
        if (prepared == null) return build(store, book);
        try {
            return prepared.task().get();
        } catch (InterruptedException interrupted) {
            prepared.task().cancel(true);
            worker.remove(prepared.task());
            throw interrupted;
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Unwrapping lets callers see the exception that build threw, not the wrapper.
            if (cause instanceof Exception) throw (Exception) cause;
            throw error;
        }
    }

    private static Content build(BookStore store, BookStore.Book book) throws Exception {
        long started = System.nanoTime();
        BookDocument document = store.load(book);
        long loaded = System.nanoTime();
        // Checked between loading and indexing so that a cancelled task skips the indexing step.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Book opening superseded");
        }
        // Only TEXT documents get a page index; for other kinds the source is null.
        IndexedPageSource source = document.kind == BookDocument.Kind.TEXT
                ? IndexedPageSource.prepare(document)
                : null;
        return new Content(document, null, loaded - started, System.nanoTime() - loaded, source);
    }

    record Content(BookDocument document, TextReaderView.Markup markup,
                   long loadNanos, long indexNanos, IndexedPageSource source) {}

    private record Pending(long id, String digest, FutureTask<Content> task) {}
}
