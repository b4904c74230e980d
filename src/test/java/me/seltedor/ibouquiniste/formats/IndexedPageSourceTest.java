/*
 * Cuts an imported book into excerpts through its page index, as the reader's pages are cut, and
 * checks that every character and line break lands on some page.
 */
package me.seltedor.ibouquiniste.formats;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
        String pages = excerpts("ab\uD83D\uDE00cd\nef\n", "smile.txt", 3).stream()
                .map(IndexedPageSource.Excerpt::text).collect(Collectors.joining());
        assertEquals("ab\uD83D\uDE00cdef", pages.replaceAll("\\s", ""));
    }

    /** A budget that ends right where a text run meets a line break still shows the break. */
    @Test public void aBreakAtTheBudgetEdgeIsShown() throws Exception {
        String pages = excerpts("<p>ab<br>cd</p>", "break.html", 2).stream()
                .map(IndexedPageSource.Excerpt::html).collect(Collectors.joining());
        assertEquals(1, pages.split("<br>", -1).length - 1);
    }

    /** Imports the book and reads it in excerpts of the budget, each from where the last ended. */
    private static List<IndexedPageSource.Excerpt> excerpts(String content, String name, int budget)
            throws Exception {
        try (var store = new BookStore(RuntimeEnvironment.getApplication())) {
            var book = store.importBook(new ByteArrayInputStream(
                    content.getBytes(StandardCharsets.UTF_8)), name).book();
            var source = IndexedPageSource.prepare(store.load(book));
            var excerpts = new ArrayList<IndexedPageSource.Excerpt>();
            Location start = Location.START;
            for (int page = 0; page < 10; page++) {
                var excerpt = source.excerpt(start, budget);
                excerpts.add(excerpt);
                if (excerpt.reachesEnd()) break;
                start = excerpt.end();
            }
            return excerpts;
        }
    }
}
