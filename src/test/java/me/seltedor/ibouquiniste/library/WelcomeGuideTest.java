/*
 * On first start the library imports the bundled guide in the device's language (Russian, or else
 * English) through BookStore.ensureWelcome, and the guide reads back as a book.
 */
package me.seltedor.ibouquiniste.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeGuideTest {
    private final BookStore store = new BookStore(RuntimeEnvironment.getApplication());

    /** Imports the guide for the locale into the empty library and reads it back. */
    private void guide(Locale locale, String title, String text) throws Exception {
        store.ensureWelcome(locale);
        var books = store.list("", "added", false);
        assertEquals(1, books.size());
        assertEquals(title, books.get(0).title());
        StringBuilder loaded = new StringBuilder();
        for (var chapter : store.load(books.get(0)).chapters) loaded.append(chapter.text()).append('\n');
        assertTrue(loaded.toString(), loaded.toString().contains(text));
    }

    @Test public void russianGuide() throws Exception {
        guide(new Locale("ru"), "Добро пожаловать в iBouquiniste", "Войдите в облако");
    }

    /** Any language but Russian gets the English guide. */
    @Test public void englishGuide() throws Exception {
        guide(Locale.GERMAN, "Welcome to iBouquiniste", "Sign in to the cloud");
    }
}
