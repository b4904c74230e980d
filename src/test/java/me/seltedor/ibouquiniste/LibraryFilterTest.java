/*
 * The library's more menu toggles the unread filter: with it on, a book marked read leaves the
 * shelves and the menu offers all books again; turning it off brings the book back.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import me.seltedor.ibouquiniste.library.BookStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity library;

    /** Imports a text book whose only line is its name, so each book has its own content. */
    private long add(BookStore store, String name) throws Exception {
        return store.importBook(new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)), name + ".txt")
                .book().id();
    }

    private View cover(long id) { return library.getWindow().getDecorView().findViewWithTag("book-cover-" + id); }

    /** Opens the more menu, checks the label of the filter item and taps it. */
    private void toggle(int label) {
        library.getWindow().getDecorView().findViewWithTag("library-action-more").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(label), menu.getListView().getItemAtPosition(4));
        shadowOf(menu).clickOnItem(4);
    }

    @Test public void unreadToggleHidesReadBooks() throws Exception {
        long unread, read;
        try (BookStore store = new BookStore(context)) {
            unread = add(store, "Open");
            read = add(store, "Finished");
            store.read(read, true);
        }
        library = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainLooper.await(() -> cover(read) != null);
        toggle(R.string.unread);
        MainLooper.await(() -> cover(read) == null && cover(unread) != null);
        toggle(R.string.all_books);
        MainLooper.await(() -> cover(read) != null);
    }
}
