/*
 * Opens a DjVu file, checks its size, its leading signature and its page count, and then renders
 * single pages to pixel arrays that fit within a requested box. The constructor reads the whole
 * document once from a buffered stream that stays open until close. Later render calls decode
 * pages from that shared Document and are synchronized so only one page decodes at a time.
 */
package me.seltedor.ibouquiniste.djvu;

import com.lizardtech.djvu.Document;
import com.lizardtech.djvu.GMap;
import com.lizardtech.djvu.GRect;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;

/** Bounded DjVu reader for one document with a checked signature. */
public final class DjvuDocument implements AutoCloseable {
    private final InputStream input; private final Document document = new Document();

    public DjvuDocument(File file) throws IOException {
        // The limit is 256 MiB, and empty files are rejected before any stream is opened.
        if (file.length() == 0 || file.length() > 268435456L) throw new IOException("Invalid DjVu size");
        // Once the stream is open, any IOException or RuntimeException closes it and is rethrown
        // wrapped, so a failed constructor holds no open file.
        input = new BufferedInputStream(new FileInputStream(file)); try {
            // The loop keeps reading until all 12 header bytes arrive or the stream ends, because
            // a single read may return fewer bytes; the mark lets reset rewind so the parser sees
            // the file from byte zero.
            input.mark(16); byte[] head = new byte[12]; int n = 0; while (n < head.length) { int r = input.read(head, n, head.length - n); if (r <= 0) break; n += r; }
            input.reset(); if (n != head.length || !new String(head, 0, 8, StandardCharsets.US_ASCII).equals("AT&TFORM")) throw new IOException("Invalid DjVu signature");
            // A document must have between 1 and 20000 pages to be accepted.
            document.setAsync(false); document.read(input); if (document.size() < 1 || document.size() > 20000) throw new IOException("Invalid DjVu page count");
        } catch (IOException | RuntimeException e) { input.close(); throw new IOException("Cannot parse DjVu document", e); }
    }

    public int count() { return document.size(); }
    /**
     * maxWidth and maxHeight must be positive, since both are used as divisors.
     */
    public synchronized Pixels render(int pageIndex, int maxWidth, int maxHeight) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        if (pageIndex < 0 || pageIndex >= count()) throw new IOException("Invalid DjVu page");
        var page = document.getPage(pageIndex, Document.MAX_PRIORITY, true);
        if (page == null || page.getInfo() == null) throw new IOException("DjVu page did not decode"); var info = page.getInfo();
        if (info.width < 1 || info.height < 1 || (long) info.width * info.height > 64000000L) throw new IOException("DjVu page is too large");
        // The integer reduction factor is the larger of the rounded-up width and height ratios, so
        // the result fits both bounds; for example, a 2550x3300 page with a 1000x1000 box gives
        // ratios 3 and 4, so scale is 4.
        int scale = Math.max(1, Math.max((info.width + maxWidth - 1) / maxWidth, (info.height + maxHeight - 1) / maxHeight));
        // The sizes are rounded up, so the 2550x3300 page at scale 4 becomes 638x825.
        int w = (info.width + scale - 1) / scale, h = (info.height + scale - 1) / scale;
        if ((long) w * h > 8000000L) throw new IOException("DjVu raster is too large");
        GMap map = page.getMap(new GRect(0, 0, w, h), scale, null);
        if (map == null || map.columns() < 1 || map.rows() < 1) throw new IOException("Cannot render DjVu page"); int[] px = new int[map.columns() * map.rows()];
        // The rows are copied with a stride equal to the column count, packing the pixels row
        // after row into px.
        map.fillRGBPixels(0, 0, map.columns(), map.rows(), px, 0, map.columns()); return new Pixels(map.columns(), map.rows(), px);
    }
    @Override public void close() throws IOException { input.close(); }
    public record Pixels(int width, int height, int[] argb) {}
}
