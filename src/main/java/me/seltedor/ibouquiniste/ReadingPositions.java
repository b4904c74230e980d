/*
 * Saves reading positions on one named background thread, opening a fresh BookStore for each save
 * and closing it afterwards, as ReadingBookmarks does for bookmarks. A save completes true once
 * the position is stored (or was already stored), and false when the book was removed or its id
 * now belongs to another book. Failures complete the future exceptionally with a
 * CompletionException wrapping the cause. The newest save of each book is remembered until it
 * finishes, so await can hold a reader back until the stored record has the latest location.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;

/** Background saves of reading positions, shared by the reader and the speech session. */
final class ReadingPositions {
    /**
     * One thread for every save, so saves run in submission order and the newest one of a book
     * finishes after all of that book's earlier ones.
     */
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(task ->
                    new Thread(task, "ReaderPositionIO"));

    /**
     * The newest unfinished save per book id; an entry is dropped when that save completes.
     */
    private static final ConcurrentHashMap<Long, CompletableFuture<Boolean>> pending =
            new ConcurrentHashMap<>();

    private ReadingPositions() {}

    /**
     * Stores the location and progress of the book. The book's storage key goes with the id, so a
     * book deleted or replaced while the reader held it declines the save with false.
     */
    static CompletableFuture<Boolean> save(Context context, BookStore.Book book,
                                           Location location, double progress) {
        // Only the application context is captured, so a queued save holds no activity.
        Context app = context.getApplicationContext();
        CompletableFuture<Boolean> save = CompletableFuture.supplyAsync(() -> {
            try (BookStore store = new BookStore(app)) {
                boolean kept = store.savePosition(book.id(), book.storageKey(), location, progress);
                if (kept) BookStore.diagnostic(book, DetailLog.Action.POSITION_SAVED, location, progress);
                return kept;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, worker);
        pending.put(book.id(), save);
        // Registered after the put, so an already finished save is removed at once.
        save.whenComplete((kept, failure) -> pending.remove(book.id(), save));
        return save;
    }

    /**
     * Blocks until every save queued so far for the book has finished, so a record read afterwards
     * carries the newest location. A failed save is reported to its own caller, not here.
     */
    static void await(Context context, BookStore.Book book)
            throws InterruptedException, ExecutionException {
        CompletableFuture<Boolean> last = pending.get(book.id());
        if (last != null) last.exceptionally(failure -> false).get();
    }
}
