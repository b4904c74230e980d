/*
 * The library's bundled artwork loads: the cover decorations LibraryArtwork preloads, at the
 * proportions the cover render draws them in, the wood behind the library, and the toolbar's title,
 * buttons and search field.
 */
package me.seltedor.ibouquiniste.libraryui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryArtworkTest {
    @Test public void artworkLoads() {
        Context context = RuntimeEnvironment.getApplication();
        try (var artwork = new LibraryArtwork(context)) {
            // The render draws them into 130 x 180, 68 x 68 and 104 x 38 logical boxes.
            assertRatio(130 / 180f, artwork.bitmap("blank-cover.png"));
            assertRatio(1, artwork.bitmap("ribbon.png"));
            assertRatio(104 / 38f, artwork.bitmap("read-en.png"));
            assertRatio(104 / 38f, artwork.bitmap("read-ru.png"));
            assertNotNull(artwork.frame());
            for (String name : new String[]{"shelf.jpg", "author-shelf.jpg", "list-row.jpg"})
                assertNotNull(artwork.drawable(name));
            new LibraryRoot(context, artwork);
            new LibraryToolbar(context, artwork, (LibraryToolbar.Actions) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[]{LibraryToolbar.Actions.class}, (proxy, method, arguments) -> null));
        }
    }

    private static void assertRatio(float expected, Bitmap bitmap) {
        assertEquals(expected, bitmap.getWidth() / (float) bitmap.getHeight(), 0.02f);
    }
}
