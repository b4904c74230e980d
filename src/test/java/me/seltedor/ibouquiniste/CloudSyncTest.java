/*
 * CloudSync carries a reading position and a bookmark from one library to another through the
 * stand-in cloud: the first library uploads its book and pushes both, then the library is wiped (its
 * database and book files, as on a second device signed in to the same account) and a pass into
 * the empty library downloads the book and pulls them back. Each pass runs on its own CloudSync,
 * built with the package-private constructor that gives a separate instance with its own client
 * and catalog and closed afterwards, so the static instance behind CloudSync.get is never made here.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.CloudOptions;
import me.seltedor.ibouquiniste.library.PrivateToken;
import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs one pass and waits for its jobs, on a CloudSync of its own. */
    private void sync() throws Exception {
        CloudSync sync = new CloudSync(context, new CloudClient(new Http()));
        try {
            sync.synchronizeNow();
            assertEquals("", sync.currentErrors());
        } finally {
            sync.close();
        }
    }

    @Test public void positionAndBookmarkReachAnotherLibrary() throws Exception {
        StandIns.start();
        AndroidKeyStoreProvider.install();
        new PrivateToken(context).save(CloudAccounts.signedIn());
        new CloudOptions(context).preferences.edit().putBoolean("sync", true)
            .putBoolean("positions", true).commit();
        String text = "Harbour Notes\n\nThe boats came home.\n\nThe tide came in at "
            + UUID.randomUUID() + ".\n\nThe lamps were lit.\n";
        Location place;
        try (BookStore store = new BookStore(context)) {
            BookStore.Book book = store.importBook(new ByteArrayInputStream(
                text.getBytes(StandardCharsets.UTF_8)), "harbour.txt").book();
            String chapter = store.load(book).chapters.get(0).text();
            place = new Location(0, chapter.indexOf("The tide"));
            store.savePosition(book.id(), place, 0.5);
            store.addMark(book.id(), "bookmark", place, "The tide came in", "Low tide");
        }
        sync(); // uploads the book
        sync(); // pushes the position and the bookmark

        context.deleteDatabase("ibouquiniste.db");
        try (Stream<Path> files = Files.walk(new File(context.getFilesDir(), "books").toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        }
        sync(); // downloads the book, then pulls the position and the bookmark
        try (BookStore store = new BookStore(context)) {
            List<BookStore.Book> books = store.list("", "recent", false);
            assertEquals(1, books.size());
            assertEquals(place, books.get(0).location());
            List<BookStore.Mark> marks = store.marks(books.get(0).id(), "bookmark");
            assertEquals(1, marks.size());
            assertEquals(place, marks.get(0).location());
            assertEquals("Low tide", marks.get(0).text());
        }
    }
}
