/*
 * A PDF, a DjVu, a CBZ and a CBR book, each built here and imported into BookStore, open in the
 * reader's image view at their first page with all their pages counted; the book menu's Rotate page
 * draws the comic's page again. The PDF goes through the stand-in for the platform's PDF renderer
 * (stubs.pdf.ShadowPdfRenderer); the CBR is a RAR 4 archive written here byte by byte, since no
 * free tool writes RAR.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.pdf.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class ImageBooksTest {
    /** Opens the book and checks that the image view shows its first page of pages. */
    private static ReaderScreen opens(byte[] bytes, String filename, int pages) throws Exception {
        var screen = new ReaderScreen(ReaderScreen.importBook(bytes, filename));
        assertEquals(pages, screen.reader.imageReader().count());
        assertEquals(0, screen.reader.imageReader().page());
        return screen;
    }

    @Test public void pdf() throws Exception {
        // Two pages under one page tree node that gives their size.
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/MediaBox[0 0 200 300]>>",
                "<</Type/Page/Parent 2 0 R>>", "<</Type/Page/Parent 2 0 R>>"};
        var pdf = new StringBuilder("%PDF-1.4\n");
        var xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        pdf.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(pdf.length()).append("\n%%EOF\n");
        opens(pdf.toString().getBytes(StandardCharsets.US_ASCII), "Report.pdf", 2);
    }

    @Test public void djvu() throws Exception {
        // A single-page DjVu: FORM:DJVU holding an INFO chunk for a 100x150 page.
        byte[] info = {0, 100, 0, (byte) 150, 26, 0, 44, 1, 22, 1};
        var djvu = ByteBuffer.allocate(34).put("AT&TFORM".getBytes(StandardCharsets.US_ASCII)).putInt(22)
                .put("DJVUINFO".getBytes(StandardCharsets.US_ASCII)).putInt(info.length).put(info);
        opens(djvu.array(), "Scan.djvu", 1);
    }

    @Test public void cbz() throws Exception {
        var cbz = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(cbz)) {
            for (String name : new String[]{"page10.png", "page2.png", "page1.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(png());
            }
        }
        var screen = opens(cbz.toByteArray(), "Comic.cbz", 3);
        // The book menu opens on a long press of the detailed settings button.
        var images = screen.reader.imageReader();
        int decoded = images.decodeCount();
        screen.reader.findViewById(android.R.id.content).findViewWithTag("reading-detailed-settings").performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.reader.getString(R.string.rotate_page), menu.getListView().getItemAtPosition(3));
        shadowOf(menu).clickOnItem(3);
        assertFalse(images.isFirstPageReady());
        screen.await(() -> images.isFirstPageReady() && images.decodeCount() > decoded);
    }

    @Test public void cbr() throws Exception {
        var rar = new ByteArrayOutputStream();
        rar.write(new byte[]{'R', 'a', 'r', '!', 0x1a, 0x07, 0x00});
        rar.write(block(0x73, 0, new byte[6], new byte[0]));
        for (String name : new String[]{"page1.png", "page2.png"}) {
            // A file stored as it is (method 0x30): sizes, host OS, CRC-32, time, version 2.9,
            // method, name length, attributes and name.
            byte[] page = png(), filename = name.getBytes(StandardCharsets.US_ASCII);
            var crc = new CRC32();
            crc.update(page);
            var header = ByteBuffer.allocate(25 + filename.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(page.length).putInt(page.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0)
                    .put((byte) 29).put((byte) 0x30).putShort((short) filename.length).putInt(0x20).put(filename);
            rar.write(block(0x74, 0x8000, header.array(), page));
        }
        rar.write(block(0x7b, 0x4000, new byte[0], new byte[0]));
        opens(rar.toByteArray(), "Comic.cbr", 2);
    }

    /** A RAR 4 block: the CRC-16 of its header, its type, flags, header size and the rest, then data. */
    private static byte[] block(int type, int flags, byte[] rest, byte[] data) {
        var block = ByteBuffer.allocate(7 + rest.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
        block.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
        var crc = new CRC32();
        crc.update(block.array(), 2, 5 + rest.length);
        return block.putShort(0, (short) crc.getValue()).put(data).array();
    }

    private static byte[] png() {
        var page = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        page.eraseColor(0xff336699);
        var bytes = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }
}
