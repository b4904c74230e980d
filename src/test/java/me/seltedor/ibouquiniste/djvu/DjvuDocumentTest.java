/*
 * A bundled DjVu document built here, with a shared component and two pages of different sizes:
 * DjvuDocument counts its pages and renders each at the size its INFO chunk gives.
 */
package me.seltedor.ibouquiniste.djvu;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DjvuDocumentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void pagesAndSizes() throws Exception {
        // A shared DJVI component, then two FORM:DJVU pages with an odd-sized chunk before INFO.
        byte[][] components = {form("DJVI", chunk("ANTa", new byte[4])),
                form("DJVU", chunk("INCL", new byte[3]), info(600, 800)),
                form("DJVU", info(300, 200))};
        int offset = 4 + 12 + 8 + 3 + 4 * components.length + 1;
        var dirm = new ByteArrayOutputStream();
        var out = new DataOutputStream(dirm);
        out.writeByte(0x81);
        out.writeShort(components.length);
        for (byte[] component : components) { out.writeInt(offset); offset += component.length; }
        var body = new ByteArrayOutputStream();
        body.write(chunk("DIRM", dirm.toByteArray()));
        for (byte[] component : components) body.write(component);
        var file = new ByteArrayOutputStream();
        file.write("AT&T".getBytes(StandardCharsets.US_ASCII));
        file.write(form("DJVM", body.toByteArray()));
        File djvu = folder.newFile("pages.djvu");
        Files.write(djvu.toPath(), file.toByteArray());

        try (var document = new DjvuDocument(djvu)) {
            assertEquals(2, document.count());
            var page = document.render(0, 1000, 1000);
            assertEquals(600, page.width());
            assertEquals(800, page.height());
            assertEquals(0xffffffff, page.argb()[600 * 800 - 1]);
            // 300x200 into 100x100 reduces by 3 and rounds up: 100x67.
            page = document.render(1, 100, 100);
            assertEquals(100, page.width());
            assertEquals(67, page.height());
        }
    }

    private static byte[] info(int width, int height) throws Exception {
        return chunk("INFO", new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height,
                26, 0, 44, 1, 22, 1});
    }

    /** An IFF chunk; an odd-sized one is followed by a pad byte. */
    private static byte[] chunk(String id, byte[] content) throws Exception {
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.write(id.getBytes(StandardCharsets.US_ASCII));
        out.writeInt(content.length);
        out.write(content);
        if (content.length % 2 == 1) out.write(0);
        return bytes.toByteArray();
    }

    private static byte[] form(String type, byte[]... chunks) throws Exception {
        var content = new ByteArrayOutputStream();
        content.write(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] chunk : chunks) content.write(chunk);
        return chunk("FORM", content.toByteArray());
    }
}
