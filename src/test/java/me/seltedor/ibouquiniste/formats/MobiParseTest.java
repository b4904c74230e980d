/*
 * Parses a MOBI book built here, whose one text record is PalmDOC-compressed and carries trailing
 * entries, through BookParser.
 */
package me.seltedor.ibouquiniste.formats;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobiParseTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void compressedText() throws Exception {
        // "<p>abc" as literals, a back reference 3 back for 6 bytes ("abcabc"), a space pair for
        // " w", "orld" as literals and a run of 4 literal bytes "</p>".
        byte[] text = {'<', 'p', '>', 'a', 'b', 'c', (byte) 0x80, 3 << 3 | 3, (byte) ('w' ^ 0x80),
                'o', 'r', 'l', 'd', 4, '<', '/', 'p', '>',
                // Multibyte overlap: one byte plus its count byte; then one 3-byte trailing entry
                // whose size byte ends the record.
                'x', 1, 'z', 'z', (byte) 0x83};
        String expanded = "<p>abcabcabc world</p>";
        byte[] title = "Harbour".getBytes(StandardCharsets.UTF_8);
        ByteBuffer header = ByteBuffer.allocate(248 + title.length);
        header.putShort(0, (short) 2).putInt(4, expanded.length()).putShort(8, (short) 1).putShort(10, (short) 4096);
        header.put(16, "MOBI".getBytes(StandardCharsets.US_ASCII)).putInt(20, 232).putInt(24, 2)
                .putInt(28, 65001).putInt(36, 6).putInt(84, 248).putInt(88, title.length).putShort(242, (short) 3);
        header.put(248, title);
        ByteBuffer file = ByteBuffer.allocate(78 + 16 + header.capacity() + text.length);
        file.put(60, "BOOKMOBI".getBytes(StandardCharsets.US_ASCII)).putShort(76, (short) 2)
                .putInt(78, 94).putInt(86, 94 + header.capacity());
        file.put(94, header.array()).put(94 + header.capacity(), text);
        File book = folder.newFile("harbour.mobi");
        Files.write(book.toPath(), file.array());

        var document = new BookParser(folder.newFolder("cache")).parse(book, "harbour.mobi");
        assertEquals("Harbour", document.title);
        assertEquals("abcabcabc world", document.chapters.get(0).text().trim());
    }
}
