/*
 * The reading position kept locally: the page moves on in a text book, the reader is closed with
 * back, and the book opened again opens at that page.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReopenPositionTest {
    @Test public void reopensAtTheSavedPage() throws Exception {
        long id = ReaderScreen.importBook("One two three four. Five six seven eight.".getBytes(StandardCharsets.UTF_8), "position.txt");
        var first = new ReaderScreen(id);
        // The page now shows the book from "Five", as its script reports after a turn.
        var page = new Location(0, 20);
        first.report(ReaderScreen.web(first.reader.textReader()), page);
        first.await(() -> page.equals(first.reader.location()));
        first.reader.onBackPressed();
        first.controller.pause().stop().destroy();

        try (var store = new BookStore(RuntimeEnvironment.getApplication())) {
            assertEquals(page, store.get(id).location());
        }
        var second = new ReaderScreen(id);
        assertEquals(page, second.reader.location());
    }
}
