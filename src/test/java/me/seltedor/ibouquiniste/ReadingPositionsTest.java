/*
 * Imports a two-line text book into BookStore, then drives ReadingPositions.save as the reader and
 * speech session do, checking two rules. First, await on a book makes the newest of several queued
 * saves visible to the next store read. Second, a save completes with true while the book exists
 * and with false once it has been deleted locally. Each test opens its own BookStore with
 * try-with-resources so the store is closed when it ends.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;

/** Background position saves as the reader and the speech session make them. */
@RunWith(RobolectricTestRunner.class)
public class ReadingPositionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The bytes make a plain text book named book.txt; only the BookStore.Book part of the import
     * result is kept.
     */
    private BookStore.Book importBook(BookStore store) throws Exception {
        return store.importBook(new ByteArrayInputStream(
                "First line.\nSecond line.\n".getBytes(StandardCharsets.UTF_8)), "book.txt").book();
    }

    @Test public void awaitLetsTheNextReadSeeTheNewestSave() throws Exception {
        try (BookStore store = new BookStore(context)) {
            BookStore.Book book = importBook(store);
            ReadingPositions.save(context, book, new Location(0, 3), 0.2);
            ReadingPositions.save(context, book, new Location(0, 12), 0.6);
            // The two saves above are queued without waiting. await has to cover the second one as
            // well, so the stored location is offset 12, not 3.
            ReadingPositions.await(context, book);
            assertEquals(new Location(0, 12), store.get(book.id()).location());
        }
    }

    @Test public void saveForARemovedBookCompletesFalse() throws Exception {
        try (BookStore store = new BookStore(context)) {
            BookStore.Book book = importBook(store);
            // save returns a future. get with a 10 s limit makes a save that never finishes fail
            // the test instead of hanging it.
            assertTrue(ReadingPositions.save(context, book, new Location(0, 5), 0.4)
                    .get(10, TimeUnit.SECONDS));
            store.deleteLocal(book.id());
            assertFalse(ReadingPositions.save(context, book, new Location(0, 9), 0.7)
                    .get(10, TimeUnit.SECONDS));
        }
    }
}
