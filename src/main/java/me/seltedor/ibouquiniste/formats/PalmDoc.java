/*
 * Reads the text of a PalmDOC book or of a MOBI book older than generation 8 from a whole Palm
 * database file: it checks the record table, strips each text record's trailing entries, expands
 * PalmDOC-compressed records, joins them and cuts the result to the text length that record 0
 * declares. A MOBI text is HTML and is returned as it is; plain PalmDOC text comes back as one
 * paragraph per line. MobiDocument uses the trailing-entry and decompression steps for KF8 text
 * too. All malformed input is an IOException with a "MOBI:" message, as in MobiDocument.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jsoup.nodes.Entities;

final class PalmDoc {
    /**
     * Upper bound in bytes on the expanded text, the same as MobiDocument's.
     */
    private static final int limit = 24 * 1024 * 1024;

    private PalmDoc() {}

    /**
     * The record count sits at offset 76 and the table of 8-byte entries at 78. Record 0 holds the
     * compression (1 stored, 2 PalmDOC), the text length and the number of text records, which
     * follow it; with the MOBI magic at 16 it also holds the text encoding at 28 and, when the
     * MOBI header length at 20 reaches 228, the trailing-entry flags at 242.
     */
    static String read(byte[] file) throws IOException {
        int records = u16(file, 76);
        if (records < 2) throw damaged("Empty record table");
        int table = 78 + records * 8;
        range(file, 78, records * 8);
        // Record i spans offsets[i] to offsets[i + 1]; the last record ends at the end of the file.
        int[] offsets = new int[records + 1];
        for (int i = 0; i < records; i++) {
            offsets[i] = u32(file, 78 + i * 8);
            if (offsets[i] < table || offsets[i] > file.length || (i > 0 && offsets[i] < offsets[i - 1]))
                throw damaged("Invalid record offset");
        }
        offsets[records] = file.length;
        byte[] header = Arrays.copyOfRange(file, offsets[0], offsets[1]);
        int compression = u16(header, 0);
        int textLength = u32(header, 4);
        int count = u16(header, 8);
        if (compression != 1 && compression != 2) throw damaged("Unsupported compression");
        if (textLength < 0 || textLength > limit || count >= records) throw damaged("Invalid text size");
        boolean mobi = header.length >= 20 && magic(header, 16, "MOBI");
        // Only the value 65001 selects UTF-8; any other value, and plain PalmDOC, is windows-1252.
        Charset charset = mobi && u32(header, 28) == 65001 ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
        int flags = mobi && u32(header, 20) >= 228 ? u16(header, 242) : 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 1; i <= count; i++) {
            byte[] chunk = stripTrailingData(Arrays.copyOfRange(file, offsets[i], offsets[i + 1]), flags);
            if (compression == 2) chunk = decompress(chunk);
            // Checked before writing, so the stream never grows past limit.
            if (stream.size() + chunk.length > limit) throw damaged("Expanded text exceeds limit");
            stream.write(chunk);
        }
        // Bytes beyond textLength are dropped; a shortfall is rejected.
        if (stream.size() < textLength) throw damaged("Truncated text stream");
        String text = new String(stream.toByteArray(), 0, textLength, charset);
        if (mobi) return text;
        StringBuilder html = new StringBuilder();
        for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n"))
            html.append("<p>").append(Entities.escape(line)).append("</p>");
        return html.toString();
    }

    /**
     * Removes the trailing entries that flags announce from the end of a text record. Each set bit
     * from bit 1 up marks one entry whose size, counting its size bytes, is stored backwards at
     * the current end: 7 bits a byte, lowest group last, up to the byte with its top bit set (or
     * 28 bits, or the start of the record). Then bit 0 marks multibyte overlap: the low two bits of
     * the last remaining byte, plus one, are removed too.
     */
    static byte[] stripTrailingData(byte[] record, int flags) throws IOException {
        int size = record.length;
        for (int bits = flags >> 1; bits != 0; bits >>= 1) {
            if ((bits & 1) == 0) continue;
            int entry = 0, shift = 0, position = size;
            while (position > 0) {
                int next = record[--position] & 255;
                entry |= (next & 127) << shift;
                shift += 7;
                if ((next & 128) != 0 || shift >= 28) break;
            }
            if (entry > size) throw damaged("Invalid trailing entry");
            size -= entry;
        }
        if ((flags & 1) != 0 && size > 0) {
            size -= (record[size - 1] & 3) + 1;
            if (size < 0) throw damaged("Invalid multibyte overlap");
        }
        return Arrays.copyOf(record, size);
    }

    /**
     * PalmDOC LZ77: bytes 1 to 8 copy that many following bytes as they are; 0 and 9 to 127 stand
     * for themselves; 192 to 255 give a space and then the byte with its top bit cleared; 128 to
     * 191 and the next byte form 14 bits, a distance back into the output (upper 11 bits) and a
     * length minus 3 (lower 3 bits). A pair expands 2 bytes to at most 10, so the output is at
     * most five times the input.
     */
    static byte[] decompress(byte[] record) throws IOException {
        byte[] out = new byte[record.length * 5];
        int size = 0;
        for (int i = 0; i < record.length; ) {
            int next = record[i++] & 255;
            if (next >= 1 && next <= 8) {
                if (next > record.length - i) throw damaged("Truncated literal run");
                System.arraycopy(record, i, out, size, next);
                i += next;
                size += next;
            } else if (next < 128) {
                out[size++] = (byte) next;
            } else if (next >= 192) {
                out[size++] = ' ';
                out[size++] = (byte) (next ^ 128);
            } else {
                if (i >= record.length) throw damaged("Truncated back reference");
                int pair = (next << 8 | record[i++] & 255) & 0x3fff;
                int distance = pair >> 3, length = (pair & 7) + 3;
                if (distance < 1 || distance > size) throw damaged("Invalid back reference");
                // Byte by byte, because the copy may overlap the bytes it writes.
                for (int j = 0; j < length; j++, size++) out[size] = out[size - distance];
            }
        }
        return Arrays.copyOf(out, size);
    }

    private static void range(byte[] bytes, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset > bytes.length - length) throw damaged("Truncated record");
    }

    /** Big-endian. */
    private static int u16(byte[] bytes, int offset) throws IOException {
        range(bytes, offset, 2);
        return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
    }

    /** Values with the top bit set come back negative. */
    private static int u32(byte[] bytes, int offset) throws IOException {
        return u16(bytes, offset) << 16 | u16(bytes, offset + 2);
    }

    private static boolean magic(byte[] bytes, int offset, String value) {
        return new String(bytes, offset, value.length(), StandardCharsets.US_ASCII).equals(value);
    }

    private static IOException damaged(String message) {
        return new IOException("MOBI: " + message);
    }
}
