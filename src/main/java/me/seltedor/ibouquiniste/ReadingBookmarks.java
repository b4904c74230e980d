/*
 * Runs bookmark reads and edits on one named background thread, opening a fresh BookStore for each
 * operation and closing it afterwards. Every operation completes with the file's full bookmark
 * list after its change, so callers can redraw from the result. With a single thread, operations
 * run in submission order and never overlap. Failures complete the future exceptionally with a
 * CompletionException wrapping the cause.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;

/**
 * Page bookmarks, stored in the shared marks table as the {@code "bookmark"}
 * kind and accessed on a single background thread.
 */
final class ReadingBookmarks {
    /**
     * One thread for all calls, so a read queued after a toggle sees the toggle's result.
     */
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(task ->
                    new Thread(task, "ReaderBookmarkIO"));

    private interface Operation {
        List<BookStore.Mark> run(BookStore store) throws Exception;
    }

    private static CompletableFuture<List<BookStore.Mark>> perform(Context context, Operation operation) {
        // Only the application context is captured, so a queued task holds no activity.
        Context app = context.getApplicationContext();
        return CompletableFuture.supplyAsync(() -> {
            try (BookStore store = new BookStore(app)) {
                return operation.run(store);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, worker);
    }

    static CompletableFuture<List<BookStore.Mark>> read(Context context, long fileId) {
        return perform(context, store -> store.marks(fileId, "bookmark"));
    }

    /** Adds a bookmark when no existing bookmark id is given, otherwise deletes that bookmark. */
    static CompletableFuture<List<BookStore.Mark>> toggle(Context context, long fileId,
                                                          Long existingBookmarkId,
                                                          Location anchor, String description) {
        // Adding stores an empty trailing text; deleting ignores the anchor and description.
        // Either way the refreshed list is returned.
        return perform(context, store -> {
            if (existingBookmarkId == null) {
                store.addMark(fileId, "bookmark", anchor, description, "");
            } else {
                store.deleteMark(existingBookmarkId);
            }
            return store.marks(fileId, "bookmark");
        });
    }

    static CompletableFuture<List<BookStore.Mark>> rename(Context context, long fileId,
                                                          long bookmarkId, String label) {
        return perform(context, store -> {
            // The list is reloaded after the edit, so the future reflects the new label.
            store.editMarkText(bookmarkId, label);
            return store.marks(fileId, "bookmark");
        });
    }
}
