/*
 * Stands in for com.lizardtech.djvu.Document of the JavaDjVu library, which no package registry
 * serves. It reads the DjVu container for real: the "AT&T" magic and the outer FORM chunk, then
 * either one page (FORM:DJVU) or a bundled document (FORM:DJVM), whose DIRM chunk lists the offset
 * of every component; the components that are FORM:DJVU forms are the pages, in directory order.
 * Each page's INFO chunk gives its width and height. Nothing is decoded beyond that: every page
 * renders as a white page of its size (see DjVuPage).
 */
package com.lizardtech.djvu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Document {
    /**
     * Highest decoding priority; pages here are ready as soon as read() returns, so the value only
     * keeps the library's getPage signature.
     */
    public static final int MAX_PRIORITY = 1;

    /** Size information of each page in page order; null for a page without an INFO chunk. */
    private final List<DjVuInfo> pages = new ArrayList<>();

    public Document() {
    }

    /**
     * The library can decode pages on a background thread; this stand-in does all its work inside
     * read(), so there is never anything to wait for and the flag changes nothing.
     */
    public final void setAsync(boolean async) {
    }

    /** Reads the whole stream into memory and lists the pages of the document it holds. */
    public void read(InputStream input) throws IOException {
        byte[] data = input.readAllBytes();
        if (data.length < 16 || !id(data, 0).equals("AT&T") || !id(data, 4).equals("FORM"))
            throw new IOException("Not a DjVu file");
        end(data, 4);
        pages.clear();
        switch (id(data, 12)) {
            case "DJVU" -> pages.add(info(data, 4));
            case "DJVM" -> {
                // DIRM comes first: a flags byte whose top bit marks a bundled document, the
                // component count, then in a bundled document one 32-bit file offset for each
                // component. An indirect document keeps its pages in other files.
                if (data.length < 24 || !id(data, 16).equals("DIRM")) throw new IOException("DjVu directory missing");
                int dirm = 24, length = u32(data, 20);
                if (length < 3 || length > data.length - dirm) throw new IOException("DjVu directory damaged");
                if ((data[dirm] & 0x80) == 0) throw new IOException("Indirect DjVu documents are not supported");
                int count = u16(data, dirm + 1);
                if (3 + 4L * count > length) throw new IOException("DjVu directory damaged");
                for (int i = 0; i < count; i++) {
                    int offset = u32(data, dirm + 3 + 4 * i);
                    if (offset < 0 || offset > data.length - 12 || !id(data, offset).equals("FORM"))
                        throw new IOException("DjVu component missing");
                    // Shared annotations (DJVI) and thumbnails (THUM) are components but not pages.
                    if (id(data, offset + 8).equals("DJVU")) pages.add(info(data, offset));
                }
            }
            default -> throw new IOException("Unknown DjVu form " + id(data, 12));
        }
    }

    /** Number of pages. */
    public int size() {
        return pages.size();
    }

    /** The page at pageno (from 0); it is ready at once whatever the priority and dataWait. */
    public DjVuPage getPage(int pageno, int priority, boolean dataWait) throws IOException {
        return new DjVuPage(pages.get(pageno));
    }

    /**
     * Walks the chunks of the FORM:DJVU at form and returns the width and height from its first
     * INFO chunk (two big-endian 16-bit values at its start), or null when it has none. Chunks
     * start on even offsets, so an odd-sized chunk is followed by one pad byte.
     */
    private static DjVuInfo info(byte[] data, int form) throws IOException {
        int end = end(data, form);
        for (int chunk = form + 12; chunk <= end - 8; ) {
            int length = u32(data, chunk + 4);
            if (length < 0 || length > end - chunk - 8) throw new IOException("DjVu chunk damaged");
            if (id(data, chunk).equals("INFO")) {
                if (length < 4) throw new IOException("DjVu page information damaged");
                return new DjVuInfo(u16(data, chunk + 8), u16(data, chunk + 10));
            }
            chunk += 8 + length + (length & 1);
        }
        return null;
    }

    /** End offset of the FORM chunk at form, checked to lie inside the data. */
    private static int end(byte[] data, int form) throws IOException {
        int length = u32(data, form + 4);
        if (length < 4 || length > data.length - form - 8) throw new IOException("DjVu form damaged");
        return form + 8 + length;
    }

    private static String id(byte[] data, int offset) {
        return new String(data, offset, 4, StandardCharsets.ISO_8859_1);
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    private static int u32(byte[] data, int offset) {
        return u16(data, offset) << 16 | u16(data, offset + 2);
    }
}
