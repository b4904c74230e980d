/*
 * The reader's chrome artwork prepares from its assets: the navigation bitmaps, the two speech
 * buttons rendered from theirs (the idle one from its dark contour) and the two fonts.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingArtworkTest {
    @Test public void prepares() {
        ReadingArtwork.prepare(RuntimeEnvironment.getApplication());
        // The panes are cut at fixed columns: an 850-pixel body plus the tab column.
        assertEquals(930, ReadingArtwork.bitmap("contents-phone-en.png").getWidth());
        assertEquals(930, ReadingArtwork.bitmap("bookmarks-phone-en.png").getWidth());
        assertNotNull(ReadingArtwork.bitmap("speech-rendered"));
        assertNotNull(ReadingArtwork.bitmap("speech-active-rendered"));
        assertNotNull(ReadingArtwork.titleFace());
        assertNotNull(ReadingArtwork.noteFace());
    }
}
