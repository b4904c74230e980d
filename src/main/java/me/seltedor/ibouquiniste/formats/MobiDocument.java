/*
 * Parses a Palm database container holding a MOBI book from an in-memory byte array. The
 * constructor checks the record offset table once, and every later call slices records out of the
 * array by index. metadata() reads the title from record 0 and the author, description, title and
 * language from its EXTH block, falling back to blanks. chapters() hands older generations to
 * PalmDoc; for generation 8 it decompresses the text records, trims them to the main flow and
 * rebuilds each XHTML chapter by splicing fragments into skeletons described by two INDX indexes.
 * All malformed input surfaces as an IOException built by damaged().
 */
package me.seltedor.ibouquiniste.formats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.parser.Parser;

final class MobiDocument {
    /**
     * Fields are never null; an empty string stands for a value that is absent or invalid.
     */
    record Metadata(String title, String author, String language, String description) {}

    /**
     * Upper bound in bytes on the decompressed text, on each spliced chapter, and on the sum of
     * all chapter lengths.
     */
    private static final int limit = 24 * 1024 * 1024;
    /**
     * Upper bound in bytes on a single image record returned by image().
     */
    private static final int image_limit = 32 * 1024 * 1024;
    /**
     * Cap on rows gathered across all pages of one index.
     */
    private static final int max_rows = 100_000;
    /**
     * Largest EXTH payload that is read; bigger entries are skipped rather than rejected.
     */
    private static final int metadataBytes = 1024 * 1024;

    private final byte[] bytes;
    /**
     * Start of each record plus a final sentinel equal to bytes.length, so record i always spans
     * offsets[i] to offsets[i + 1], the last record included.
     */
    private final int[] offsets;
    /**
     * File offset of record 0; all record-0 header fields are read relative to it.
     */
    private final int header;
    /**
     * Record index of the first image, or -1 when record 0 is shorter than 112 bytes.
     */
    private final int firstImage;

    /**
     * The record count sits at offset 76 and the table at 78, with 8-byte entries of which only
     * the leading 4-byte offset is read.
     */
    MobiDocument(byte[] bytes) throws IOException {
        this.bytes = bytes;
        int records = u16(bytes, 76);
        if (records < 2) throw damaged("Empty record table");
        int headers = 78 + records * 8;
        range(bytes, 78, records * 8);
        offsets = new int[records + 1];
        for (int i = 0; i < records; i++) {
            offsets[i] = u32(bytes, 78 + i * 8);
            // Offsets must lie after the table, inside the file and never decrease, so every
            // record slice has a non-negative length, though records may be empty.
            if (offsets[i] < headers || offsets[i] > bytes.length ||
                    (i > 0 && offsets[i] < offsets[i - 1])) throw damaged("Invalid record offset");
        }
        offsets[records] = bytes.length;
        header = offsets[0];
        if (u16(bytes, header + 12) != 0) throw damaged("Encrypted MOBI is not supported");
        firstImage = offsets[1] - header >= 112 ? u32(bytes, header + 108) : -1;
    }

    Metadata metadata() throws IOException {
        byte[] record = record(0);
        if (record.length < 40 || !magic(record, 16, "MOBI"))
            return new Metadata("", "", "", "");
        // Only the value 65001 selects UTF-8; any other value decodes as windows-1252.
        Charset charset = Charset.forName(u32(record, 28) == 65001 ? "UTF-8" : "windows-1252");
        String title = "";
        if (record.length >= 92) {
            int titleOffset = u32(record, 84);
            int titleLength = u32(record, 88);
            // u32 returns negative ints for values with the top bit set, hence the >= 0 checks;
            // the bound is written as a subtraction so offset plus length cannot overflow.
            if (titleOffset >= 0 && titleLength >= 0 && titleOffset <= record.length - titleLength) {
                title = metadataText(record, titleOffset, titleLength, charset);
            }
        }
        // Returned as is whenever the EXTH block is missing or malformed.
        Metadata metadata = new Metadata(title, "", "", "");
        // exth holds the MOBI header length, so the EXTH block begins right after it at 16 + exth;
        // it is only read when bit 0x40 of the flags at offset 128 is set and its 12-byte head
        // fits.
        int exth = u32(record, 20);
        if (exth < 116 || exth > record.length - 16 || record.length < 132
                || (u32(record, 128) & 0x40) == 0 || 16 + exth > record.length - 12
                || !magic(record, 16 + exth, "EXTH")) return metadata;

        int exthLength = u32(record, exth + 20);
        int count = u32(record, exth + 24);
        // The count may not exceed the number of minimal 8-byte entries that fit after the 12-byte
        // head.
        if (exthLength < 12 || exthLength > record.length - (16 + exth)
                || count < 0 || count > (exthLength - 12) / 8) return metadata;
        int end = exth + 16 + exthLength;
        Set<String> authors = new LinkedHashSet<>();
        String language = "";
        String description = "";
        // Each entry is a type, a total length including its 8-byte head, then the payload; one
        // malformed entry discards everything gathered from the block.
        int position = exth + 28;
        for (int i = 0; i < count; i++) {
            if (position > end - 8) return metadata;
            int type = u32(record, position);
            int length = u32(record, position + 4);
            // Requiring at least 8 bytes guarantees position advances, so the loop always ends.
            if (length < 8 || length > end - position) return metadata;
            // 100: author, 103: description, 503: title, 524: language
            if ((type == 100 || type == 103 || type == 503 || type == 524)
                    && length <= 8 + metadataBytes) {
                String value = metadataText(record, position + 8, length - 8, charset);
                // Authors keep first-seen order without duplicates; for the other types the last
                // non-blank entry wins, and a 503 entry replaces the header title.
                if (!value.isBlank()) switch (type) {
                    case 100 -> authors.add(value);
                    case 103 -> description = value;
                    case 503 -> title = value;
                    case 524 -> language = value;
                }
            }
            position += length;
        }
        return new Metadata(
                title,
                String.join("; ", authors),
                language,
                description
        );
    }

    private static String metadataText(byte[] source, int offset, int length, Charset charset) {
        // Removes C0 control characters except tab, line feed and carriage return, trims, then
        // decodes HTML entities in text rather than attribute mode.
        String value = new String(source, offset, length, charset).replaceAll(
                "[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f]",
                ""
        ).trim();
        return Parser.unescapeEntities(value, false);
    }

    List<String> chapters() throws IOException {
        // Falls back to 0, which routes to PalmDoc, when record 0 lacks the MOBI magic or is too
        // short to hold the generation field.
        int generation = offsets[1] - header >= 40 && magic(bytes, header + 16, "MOBI")
                ? u32(bytes, header + 36)
                : 0;
        if (generation < 8) return List.of(PalmDoc.read(bytes));
        if (generation != 8) throw damaged("Unsupported MOBI generation");
        // 264 bytes covers every fixed field read below, the last being the skeleton index number
        // at offset 252.
        if (offsets[1] - header < 264) throw damaged("Truncated KF8 header");
        int compression = u16(bytes, header);
        int records = u16(bytes, header + 8);
        int textLength = u32(bytes, header + 4);
        // Requiring records below the record total keeps text records 1 through records inside the
        // file.
        if (textLength < 0 || textLength > limit || records >= offsets.length - 1) {
            throw damaged("Invalid text size");
        }

        // Only 1 (stored) and 2 (PalmDoc) are accepted.
        if (compression != 1 && compression != 2) throw damaged("HUFF-compressed KF8 is not supported");
        // The trailing-entry flags at offset 242 exist only when the MOBI header length at offset
        // 20 reaches 228; otherwise 0 is passed.
        int trailing = u32(bytes, header + 20) >= 228 ? u16(bytes, header + 242) : 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 1; i <= records; i++) {
            byte[] chunk = PalmDoc.stripTrailingData(record(i), trailing);
            if (compression != 1) chunk = PalmDoc.decompress(chunk);
            // Checked before writing, so the stream never grows past limit.
            if (stream.size() + chunk.length > limit) {
                throw damaged("Expanded text exceeds limit");
            }
            stream.write(chunk);
        }
        byte[] text = stream.toByteArray();
        // Bytes beyond textLength are tolerated; only a shortfall is rejected.
        if (text.length < textLength) throw damaged("Truncated text stream");

        // With more than one flow, the FDST record named at offset 192 gives flow bounds; only the
        // first flow, which must start at 0, is chapter text, so textLength shrinks to its end and
        // every later flowRange check stays inside it.
        if (u32(bytes, header + 196) > 1) {
            byte[] flows = record(u32(bytes, header + 192));
            require(flows, 0, "FDST");
            int count = u32(flows, 8);
            if (count < 1 || count > 100_000) throw damaged("Invalid flow count");
            // count is at most 100_000, so count * 8 cannot overflow.
            range(flows, 12, count * 8);
            if (u32(flows, 12) != 0) throw damaged("Invalid main flow start");
            int mainEnd = u32(flows, 16);
            if (mainEnd < 0 || mainEnd > textLength) throw damaged("Invalid main flow end");
            textLength = mainEnd;
        }

        List<IndexRow> skeletons = index(u32(bytes, header + 252));
        List<IndexRow> fragments = index(u32(bytes, header + 248));
        if (skeletons.isEmpty()) throw damaged("Missing XHTML skeletons");
        // Running position in the fragment list, shared by all skeletons, which consume fragments
        // strictly in order.
        int fragment = 0;
        int expandedLength = 0;
        List<String> chapters = new ArrayList<>(skeletons.size());
        for (int skeletonIndex = 0; skeletonIndex < skeletons.size(); skeletonIndex++) {
            IndexRow skeleton = skeletons.get(skeletonIndex);
            // Tag 1 gives the fragment count and tag 6 the skeleton's start and length in the
            // text.
            int count = skeleton.value(1, 0);
            int start = skeleton.value(6, 0);
            int length = skeleton.value(6, 1);
            if (count < 0 || count > fragments.size() - fragment) throw damaged("Invalid fragment count");
            flowRange(start, length, textLength);
            // A skeleton's fragments are stored right after it, and cursor walks through them.
            int cursor = start + length;
            byte[] output = Arrays.copyOfRange(text, start, cursor);
            for (int i = 0; i < count; i++, fragment++) {
                IndexRow row = fragments.get(fragment);
                int insert;
                try {
                    // The row name is an absolute decimal text position; for a skeleton at 100
                    // holding "<a></a>" (length 7), a fragment named "103" of size 2 holding "xy"
                    // at 107 gives insert 3, output "<a>xy</a>" and cursor 109.
                    insert = Integer.parseInt(row.name()) - start;
                } catch (NumberFormatException exception) {
                    throw damaged("Invalid insertion offset");
                }
                // Tag 3 of each fragment must name the skeleton it is being spliced into.
                if (row.value(3, 0) != skeletonIndex) throw damaged("Fragment belongs to a different skeleton");
                int size = row.value(6, 1);
                flowRange(cursor, size, textLength);
                // insert may equal output.length, which appends the fragment.
                if (insert < 0 || insert > output.length || output.length + size > limit) {
                    throw damaged("Invalid XHTML splice");
                }
                // Prefix up to insert, then the fragment bytes, then the rest of the previous
                // output.
                byte[] joined = new byte[output.length + size];
                System.arraycopy(output, 0, joined, 0, insert);
                System.arraycopy(text, cursor, joined, insert, size);
                System.arraycopy(output, insert, joined, insert + size, output.length - insert);
                output = joined;
                cursor += size;
            }
            expandedLength += output.length;
            if (expandedLength > limit) throw damaged("Expanded XHTML exceeds limit");
            chapters.add(new String(output, StandardCharsets.UTF_8));
        }
        // Every fragment must have been claimed by some skeleton.
        if (fragment != fragments.size()) throw damaged("Unused XHTML fragments");
        return chapters;
    }

    byte[] image(int number) throws IOException {
        // number is 1-based; with 10 records and firstImage 6, numbers 1 to 4 map to records 6 to
        // 9 and 5 is rejected.
        if (number < 1 || firstImage < 0 || number > offsets.length - 1 - firstImage) {
            throw damaged("Invalid embedded image index");
        }
        byte[] image = record(firstImage + number - 1);
        if (image.length > image_limit) throw damaged("Embedded image exceeds limit");
        return image;
    }

    private byte[] record(int index) throws IOException {
        if (index < 0 || index >= offsets.length - 1) throw damaged("Invalid record number");
        // Returns a fresh copy, so callers may modify it.
        return Arrays.copyOfRange(bytes, offsets[index], offsets[index + 1]);
    }

    private List<IndexRow> index(int start) throws IOException {
        // The record at start is the INDX header whose TAGX table describes the tag layout; the
        // records after it are data pages holding rows.
        byte[] head = record(start);
        require(head, 0, "INDX");
        int headerLength = u32(head, 4);
        int records = u32(head, 24);
        require(head, headerLength, "TAGX");
        // tagBytes counts the whole TAGX block including its 12-byte head; each following 4 bytes
        // give tag number, values per entry, bit mask and an end-of-control-byte flag.
        int tagBytes = u32(head, headerLength + 4);
        int controls = u32(head, headerLength + 8);
        if (tagBytes < 12 || tagBytes % 4 != 0 || controls < 1 || controls > 16 ||
                records < 1 || records > offsets.length - 2 - start) {
            throw damaged("Invalid TAGX index");
        }
        range(head, headerLength, tagBytes);
        List<Tag> tags = new ArrayList<>();
        for (int i = headerLength + 12; i < headerLength + tagBytes; i += 4) {
            tags.add(new Tag(
                    head[i] & 255,
                    head[i + 1] & 255,
                    head[i + 2] & 255,
                    head[i + 3] & 255
            ));
        }

        List<IndexRow> rows = new ArrayList<>();
        for (int recordNumber = 1; recordNumber <= records; recordNumber++) {
            byte[] page = record(start + recordNumber);
            require(page, 0, "INDX");
            // The IDXT table offset is at page offset 20 and the row count at 24; the table holds
            // one u16 row start per row.
            int rowTable = u32(page, 20);
            int count = u32(page, 24);
            require(page, rowTable, "IDXT");
            if (count < 0 || count > 32_768 || rows.size() + count > max_rows) {
                throw damaged("Invalid index row count");
            }
            range(page, rowTable + 4, count * 2);
            for (int i = 0; i < count; i++) {
                int begin = u16(page, rowTable + 4 + i * 2);
                // A row ends where the next begins, and the last one ends at the IDXT table.
                int end = i + 1 < count ? u16(page, rowTable + 6 + i * 2) : rowTable;
                if (begin < 0 || end < begin || end > rowTable) throw damaged("Invalid index row offset");
                range(page, begin, 1);
                // Row layout: a length byte, the ASCII name, `controls` control bytes, then tag
                // data read by the Cursor.
                int length = page[begin] & 255;
                range(page, begin + 1, length + controls);
                String name = new String(page, begin + 1, length, StandardCharsets.US_ASCII);
                Cursor cursor = new Cursor(page, begin + 1 + length + controls, end);
                List<Values> values = new ArrayList<>();
                int group = 0;
                for (Tag tag : tags) {
                    // A descriptor flagged as control end moves on to the next control byte.
                    if (tag.controlEnd() == 1) {
                        group++;
                    } else {
                        if (group >= controls || tag.values() < 1 || tag.values() > 32 || tag.mask() == 0) {
                            throw damaged("Invalid tag descriptor");
                        }
                        // Bits of the current control byte under this tag's mask; zero means the
                        // tag is absent from the row.
                        int selected = page[begin + 1 + length + group] & 255 & tag.mask();
                        if (selected == 0) continue;
                        // A fully set multi-bit mask reads a byte count from the data at once, so
                        // these counts precede all tag values; otherwise the entry count times
                        // values per entry is read, e.g. mask 0x0C, selected 0x08 and 2 values
                        // give (0x08 >> 2) * 2 = 4 numbers.
                        values.add(selected == tag.mask() && Integer.bitCount(tag.mask()) > 1
                                ? new Values(tag.number(), -1, cursor.variable())
                                : new Values(tag.number(),
                                (selected == tag.mask() ? 1
                                        : selected >> Integer.numberOfTrailingZeros(tag.mask()))
                                        * tag.values(), -1));
                    }
                }
                // Second pass reads the values in descriptor order; a repeated tag number
                // overwrites the earlier list.
                Map<Integer, List<Integer>> parsed = new HashMap<>();
                for (Values descriptor : values) {
                    List<Integer> number = new ArrayList<>();
                    if (descriptor.byteCount() >= 0) {
                        int stop = cursor.position + descriptor.byteCount();
                        // stop < cursor.position catches an int overflow from a huge byte count.
                        if (stop < cursor.position || stop > end) throw damaged("Invalid tag payload length");
                        while (cursor.position < stop) number.add(cursor.variable());
                        // A variable integer straddling stop leaves position past it.
                        if (cursor.position != stop) throw damaged("Incomplete tag payload");
                    } else {
                        for (int j = 0; j < descriptor.count(); j++) number.add(cursor.variable());
                    }
                    parsed.put(descriptor.tag(), number);
                }
                rows.add(new IndexRow(name, parsed));
            }
        }
        return rows;
    }

    private static void flowRange(int offset, int length, int textLength) throws IOException {
        // The subtraction form keeps offset plus length from overflowing.
        if (offset < 0 || length < 0 || offset > textLength - length) {
            throw damaged("Text outside main flow");
        }
    }

    private static void range(byte[] bytes, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            throw damaged("Truncated record");
        }
    }

    private static int u16(byte[] bytes, int offset) throws IOException {
        range(bytes, offset, 2);
        // Big-endian.
        return ((bytes[offset] & 255) << 8) | (bytes[offset + 1] & 255);
    }

    private static int u32(byte[] bytes, int offset) throws IOException {
        range(bytes, offset, 4);
        // Values with the top bit set come back negative, so callers check >= 0 where it matters.
        return (u16(bytes, offset) << 16) | u16(bytes, offset + 2);
    }

    private static boolean magic(byte[] bytes, int offset, String value) throws IOException {
        range(bytes, offset, value.length());
        return new String(bytes, offset, value.length(), StandardCharsets.US_ASCII).equals(value);
    }

    private static void require(byte[] bytes, int offset, String value) throws IOException {
        if (!magic(bytes, offset, value)) throw damaged("Missing " + value + " record");
    }

    private static IOException damaged(String message) {
        // Returned rather than thrown, so call sites read as throw damaged(...).
        return new IOException("MOBI: " + message);
    }

    private record Tag(int number, int values, int mask, int controlEnd) {}
    private record Values(int tag, int count, int byteCount) {}

    private record IndexRow(String name, Map<Integer, List<Integer>> tags) {
        int value(int tag, int ordinal) throws IOException {
            List<Integer> values = tags.get(tag);
            // A missing tag or a too-short value list is reported as damage instead of an index
            // exception.
            if (values == null || ordinal >= values.size()) throw damaged("Missing index value");
            return values.get(ordinal);
        }
    }

    /**
     * Reads variable integers from one index row, advancing position up to the exclusive end.
     */
    private static final class Cursor {
        final byte[] bytes;
        final int end;
        int position;

        Cursor(byte[] bytes, int position, int end) throws IOException {
            this.bytes = bytes;
            this.position = position;
            this.end = end;
            if (position > end) throw damaged("Truncated index controls");
        }

        // Variable-length integer of up to five 7-bit groups; the high bit marks the last byte.
        int variable() throws IOException {
            // Bytes 0x01 0x85 give (1 << 7) | 5 = 133 and advance two; a long holds the value so
            // the overflow check runs before the cast.
            long value = 0;
            for (int i = 0; i < 5; i++) {
                if (position >= end) throw damaged("Truncated variable integer");
                int next = bytes[position++] & 255;
                value = (value << 7) | (next & 127);
                if (value > Integer.MAX_VALUE) throw damaged("Oversized variable integer");
                if ((next & 128) != 0) return (int) value;
            }
            // Five bytes without a final high bit are rejected.
            throw damaged("Invalid variable integer");
        }
    }
}
