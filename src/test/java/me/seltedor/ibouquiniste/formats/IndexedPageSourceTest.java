/*
 * Cuts an imported book into excerpts through its page index, as the reader's pages are cut, and
 * checks that every character lands on some page.
 */
package me.seltedor.ibouquiniste.formats;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexedPageSourceTest {
    /** A budget that ends inside an emoji's surrogate pair ends the excerpt before the pair. */
    @Test public void aSurrogatePairAtTheBudgetEdgeMovesToTheNextExcerpt() throws Exception {
        try (var store = new BookStore(RuntimeEnvironment.getApplication())) {
            var book = store.importBook(new ByteArrayInputStream(
                    "ab\uD83D\uDE00cd\nef\n".getBytes(StandardCharsets.UTF_8)), "smile.txt").book();
            var source = IndexedPageSource.prepare(store.load(book));
            var pages = new StringBuilder();
            Location start = Location.START;
            for (int page = 0; page < 10; page++) {
                var excerpt = source.excerpt(start, 3);
                pages.append(excerpt.text());
                if (excerpt.reachesEnd()) break;
                start = excerpt.end();
            }
            assertEquals("ab\uD83D\uDE00cdef", pages.toString().replaceAll("\\s", ""));
        }
    }

    /** A budget that ends right where a text run meets a line break still shows the break. */
    @Test public void aBreakAtTheBudgetEdgeIsShown() throws Exception {
        try (var store = new BookStore(RuntimeEnvironment.getApplication())) {
            var book = store.importBook(new ByteArrayInputStream(
                    "<p>ab<br>cd</p>".getBytes(StandardCharsets.UTF_8)), "break.html").book();
            var source = IndexedPageSource.prepare(store.load(book));
            var pages = new StringBuilder();
            Location start = Location.START;
            for (int page = 0; page < 10; page++) {
                var excerpt = source.excerpt(start, 2);
                pages.append(excerpt.html());
                if (excerpt.reachesEnd()) break;
                start = excerpt.end();
            }
            assertEquals(1, pages.toString().split("<br>", -1).length - 1);
        }
    }
}
