/*
 * SafeFiles refuses a stream longer than its cap instead of truncating it, and refuses archive
 * entry names that could leave the archive's tree.
 */
package me.seltedor.ibouquiniste.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeFilesTest {
    @Test public void oversizeStream() throws Exception {
        assertEquals(10, SafeFiles.read(new ByteArrayInputStream(new byte[10]), 10).length);
        assertThrows(IOException.class, () -> SafeFiles.read(new ByteArrayInputStream(new byte[11]), 10));
    }

    @Test public void unsafeEntryNames() throws Exception {
        assertEquals("Comic\\01.jpg", SafeFiles.safeEntry("Comic\\01.jpg"));
        for (String name : new String[]{"", "/etc/passwd", "\\x.jpg", "C:x.jpg", "a/../../b", "a\\..\\b", "a\u0000.jpg"})
            assertThrows(name, IOException.class, () -> SafeFiles.safeEntry(name));
    }
}
