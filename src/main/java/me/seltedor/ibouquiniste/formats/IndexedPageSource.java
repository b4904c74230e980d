/*
 * Builds and reads a binary page index beside a book's original file, so pages can be cut from
 * chapter HTML without reparsing it. prepare reuses the index when its header still matches the
 * source length, timestamps and chapter count; otherwise it walks each chapter's jsoup tree with
 * index, writes the file to a temporary file, patches the chapter offset table and moves the file
 * into place. The constructor memory-maps the finished file. excerpt then seeks through that
 * mapping to rebuild well-formed HTML and plain text for at most a given budget of UTF-16 units,
 * starting at a Location. The budget may run across chapter boundaries.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public final class IndexedPageSource {
    /**
     * Maps the range [start, end) of an excerpt's plain text to a chapter, where start corresponds
     * to source offset sourceStart in that chapter's text.
     */
    public record Span(int start, int end, int chapter, int sourceStart) {}
    public record Excerpt(String html, String text, List<Span> spans, Location end, boolean reachesEnd, boolean pageBoundary, int eventsRead) {
        /**
         * Returns the start of the first span for 0. Otherwise it uses the first span whose end
         * lies past local, and falls back to end. Example: spans (0,300,ch2,1000) and
         * (300,500,ch3,0) with local 350 give chapter 3, offset 50.
         */
        public Location location(int local) {
            if (local == 0 && !spans.isEmpty()) return new Location(spans.get(0).chapter(), spans.get(0).sourceStart());
            for (var span : spans) if (local < span.end()) return new Location(span.chapter(), span.sourceStart() + Math.max(0, local - span.start()));
            return end;
        }
    }

    /**
     * RECORD is the byte size of one event record: int start, int end and a long body offset.
     */
    private static final int MAGIC = 1229996632, VERSION = 2, RECORD = 16;
    private final File file;
    private final MappedByteBuffer mapped;
    private final int chapters;

    /**
     * A mapping stays valid after its channel closes. 36 bytes is the fixed header size, so
     * anything shorter cannot hold a header.
     */
    private IndexedPageSource(File file, int chapters) throws IOException {
        this.file = file; this.chapters = chapters;
        try (var channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            if (channel.size() > Integer.MAX_VALUE || channel.size() < 36) throw new IOException("Invalid page source size");
            this.mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
    }

    public static IndexedPageSource prepare(BookDocument doc) throws IOException {
        // The index is stored next to the original file. Its header also records the timestamp of
        // parsed-v1.bin, so that file changing forces a rebuild.
        File source = doc.original, output = new File(source.getParentFile(), "reading-source-v2.bin");
        // Any read failure, including a missing or truncated file, falls through to a full
        // rebuild.
        try (var raf = new RandomAccessFile(output, "r")) {
            if (raf.readInt() == MAGIC && raf.readInt() == VERSION && raf.readLong() == source.length() && raf.readLong() == source.lastModified()
                    && raf.readLong() == new File(source.getParentFile(), "parsed-v1.bin").lastModified()
                    && raf.readInt() == doc.chapters.size()) return new IndexedPageSource(output, doc.chapters.size());
        } catch (IOException ignored) {}
        // The temporary file is created in the same directory, so the final move can be atomic.
        File temporary = File.createTempFile("page-source-", ".part", source.getParentFile());
        try {
            int count = doc.chapters.size();
            long[] offsets = new long[count]; var tags = new ArrayList<Tag>();
            try (var out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary), 1 << 16))) {
                out.writeInt(MAGIC); out.writeInt(VERSION); out.writeLong(source.length()); out.writeLong(source.lastModified());
                out.writeLong(new File(source.getParentFile(), "parsed-v1.bin").lastModified());
                out.writeInt(doc.chapters.size());
                // chapter offset table, filled in once all chapters are written
                for (int placeholder = 0; placeholder < doc.chapters.size(); placeholder++) out.writeLong(0);
                for (int chapterIndex = 0; chapterIndex < doc.chapters.size(); chapterIndex++) {
                    // out.size() counts every byte written so far, including the header, so
                    // position is an absolute file offset. The one-element array lets the
                    // recursive index advance a shared counter.
                    long position = offsets[chapterIndex] = out.size(); var events = new ArrayList<Event>(); var opened = new ArrayList<Integer>(); var textLength = new int[]{0};
                    var body = Jsoup.parseBodyFragment(doc.chapters.get(chapterIndex).html()).body(); index(body, tags, events, opened, textLength, true);
                    // Event offsets must be in the same UTF-16 units as the chapter text that
                    // Locations point into.
                    if (textLength[0] != doc.chapters.get(chapterIndex).text().length()) throw new IOException("Page source changed canonical UTF-16 length");
                    boolean empty = doc.chapters.get(chapterIndex).text().isBlank(), hasImage = empty && !body.select("img").isEmpty();
                    // Lengths never use the sign bit, so it flags blank chapters that contain an
                    // image.
                    out.writeInt(textLength[0] | (hasImage ? Integer.MIN_VALUE : 0)); out.writeInt(tags.size()); out.writeInt(events.size());
                    // next starts after the fixed chapter part: a 12-byte header, 8 bytes per tag
                    // pointer and 16 per event record. For example, 3 tags and 5 events at 1000
                    // put the first body at 1116.
                    long next = position + 12 + (long) tags.size() * 8 + (long) events.size() * RECORD;
                    // A tag body is an int start plus two length-prefixed UTF-8 strings, 12 bytes
                    // of integers in all.
                    for (var tag : tags) { out.writeLong(next); next += 4 + bytes(tag.open()).length + 8 + bytes(tag.close()).length; }
                    for (var event : events) { out.writeInt(event.start()); out.writeInt(event.end()); out.writeLong(next); next += 4 + (long) event.path().length * 4 + 4 + bytes(event.value()).length; }
                    // Bodies must be written in exactly the order and sizes summed above, or the
                    // pointers go stale.
                    for (int tagIndex = 0; tagIndex < tags.size(); tagIndex++) { out.writeInt(tags.get(tagIndex).start()); string(out, tags.get(tagIndex).open()); string(out, tags.get(tagIndex).close()); }
                    for (int eventIndex = 0; eventIndex < events.size(); eventIndex++) { var event = events.get(eventIndex); out.writeInt(event.path().length); for (int index : event.path()) out.writeInt(index); string(out, event.value()); }
                    // Tag ids restart in each chapter because event paths index that chapter's own
                    // tag table.
                    tags = new ArrayList<>();
                }
                out.flush();
            }
            try (var raf = new RandomAccessFile(temporary, "rw")) {
                // The offset table starts right after the 36-byte header. Syncing before the move
                // keeps a renamed file from lacking its offsets.
                raf.seek(24 + 12); for (long offset : offsets) raf.writeLong(offset); raf.getFD().sync();
            }
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new IndexedPageSource(output, doc.chapters.size());
        } finally { Files.deleteIfExists(temporary.toPath()); }
    }

    /**
     * Depth-first walk that numbers opening elements as tags and emits text and leaf elements as
     * events. Each event carries its text range and the ids of the tags enclosing it. length holds
     * the running UTF-16 offset, and opened is the current tag stack.
     */
    private static void index(Node node, List<Tag> tags, List<Event> events, List<Integer> opened, int[] length, boolean root) {
        if (node instanceof TextNode text) {
            String all = text.getWholeText();
            for (int offset = 0; offset < all.length(); ) {
                // Text is cut into pieces of at most 512 units. A cut that would land before a low
                // surrogate moves back one, so a pair stays together. For example, 1200 chars give
                // 0–512, 512–1024 and 1024–1200.
                int end = Math.min(all.length(), offset + 512); if (end < all.length() && Character.isLowSurrogate(all.charAt(end))) end--;
                // The path is a snapshot, because opened keeps changing as the walk continues.
                String piece = all.substring(offset, end); events.add(new Event(length[0], length[0] + piece.length(), opened.stream().mapToInt(Integer::intValue).toArray(), piece));
                length[0] += piece.length(); offset = end;
            }
        } else if (node instanceof Element element) {
            // A childless element, such as an img or br, becomes a zero-length event that holds
            // its whole outer HTML and is never a tag.
            if (!root && element.childNodeSize() == 0) {
                events.add(new Event(length[0], length[0], opened.stream().mapToInt(Integer::intValue).toArray(), element.outerHtml())); return;
            }
            // The body root is skipped as a tag. start records the text offset where the element
            // opens.
            if (!root) { opened.add(tags.size()); tags.add(new Tag("<" + element.normalName() + element.attributes().html() + ">", "</" + element.normalName() + ">", length[0])); }
            for (var child : node.childNodes()) index(child, tags, events, opened, length, false);
            if (!root) opened.remove(opened.size() - 1);
        }
    }

    /**
     * Reads one page's worth of content from start. It returns escaped HTML wrapped in a div per
     * chapter, the matching plain text and spans. It stops at the budget, the last chapter, or a
     * page boundary before or after an image-only or empty chapter.
     */
    public Excerpt excerpt(Location start, int maximumSourceUnits) throws IOException {
        if (start.chapter() < 0 || start.chapter() >= chapters || maximumSourceUnits < 1) throw new IOException("Invalid page source position");
        // asReadOnlyBuffer gives this call its own position over the shared mapping.
        var html = new StringBuilder(); var text = new StringBuilder(); var spans = new ArrayList<Span>(); var end = start; boolean reaches = false, pageBoundary = false, imageSeen = false; int eventsRead = 0; long remaining = maximumSourceUnits; int chapter = start.chapter(); var read = mapped.asReadOnlyBuffer();
        try {
            for (; chapter < chapters && remaining > 0; chapter++) {
                // Each chapter's offset sits at 36 + 8 × chapter in the table.
                read.position(Math.toIntExact(36 + chapter * 8L)); read.position(Math.toIntExact(read.getLong()));
                int rawLength = read.getInt(), length = rawLength & Integer.MAX_VALUE, tagCount = read.getInt(), eventCount = read.getInt(); boolean emptyIndexed = rawLength < 0;
                if (length < 0 || tagCount < 0 || eventCount < 0 || tagCount > 1_000_000 || eventCount > 2_000_000) throw new IOException("Damaged page index");
                // A flagged or empty chapter after the first one is never joined onto the current
                // page.
                if (chapter > start.chapter() && (emptyIndexed || (length == 0 && eventCount > 0))) { pageBoundary = true; break; }
                long tagIndex = read.position(), eventIndex = tagIndex + tagCount * 8L;
                // skip is clamped to the chapter length. The search reads each record's end field
                // at byte 4. When skip is 0, the search always lands on event 0, so leading empty
                // elements are kept. With events ending at 512 and 700 and a skip of 512, the
                // search lands on the second event.
                int lo = 0, hi = eventCount, skip = chapter == start.chapter() ? Math.min(start.offset(), length) : 0;
                // first event that ends after the start offset
                while (lo < hi) { int mid = (lo + hi) >>> 1; if (read.getInt(Math.toIntExact(eventIndex + mid * (long) RECORD + 4)) <= skip && skip > 0) lo = mid + 1; else hi = mid; }
                // openTags mirrors the tags currently open in the emitted HTML. tags caches tag
                // bodies already decoded.
                var openTags = new ArrayList<Integer>(); var tags = new HashMap<Integer, Tag>();
                // emittedStart is where this chapter's text begins in the excerpt. emittedOffset
                // is the source offset reached so far.
                int emittedStart = text.length(); int emittedOffset = skip; html.append("<div data-ibq-window-source='").append(chapter).append("' style='display:contents'>");
                int event = lo;
                // The next page's search treats empty elements at its start offset as shown, so
                // those that follow the budget's last character are still taken here.
                for (; event < eventCount && (remaining > 0 || read.getInt(Math.toIntExact(eventIndex + event * (long) RECORD + 4)) == emittedOffset); event++) {
                    read.position(Math.toIntExact(eventIndex + event * (long) RECORD)); int eventStart = read.getInt(), eventEnd = read.getInt();
                    read.position(Math.toIntExact(read.getLong())); int pathLength = read.getInt(); if (pathLength < 0 || pathLength > 1024) throw new IOException("Damaged page context");
                    var path = new int[pathLength];
                    for (int index = 0; index < pathLength; index++) { path[index] = read.getInt(); if (path[index] < 0 || path[index] >= tagCount) throw new IOException("Damaged page tag"); }
                    var value = string(read); eventsRead++;
                    // Tag bodies are read only when a path first needs them.
                    for (int tagId : path) if (!tags.containsKey(tagId)) { read.position(Math.toIntExact(tagIndex + tagId * 8L)); read.position(Math.toIntExact(read.getLong())); int tagStart = read.getInt(); tags.put(tagId, new Tag(string(read), string(read), tagStart)); }
                    // Only tags past the longest common prefix of the old and new paths are
                    // closed, innermost first, and then reopened. This keeps the HTML well nested.
                    int common = 0; while (common < openTags.size() && common < path.length && openTags.get(common) == path[common]) common++;
                    for (int index = openTags.size() - 1; index >= common; index--) html.append(tags.get(openTags.remove(index)).close());
                    for (int index = common; index < path.length; index++) {
                        var tag = tags.get(path[index]); String openingTag = tag.open();
                        // A block that began before the start offset is marked as continuing from
                        // the previous page.
                        if (chapter == start.chapter() && text.length() == emittedStart && skip > tag.start() && openingTag.matches("(?s)<(?:section|p|div|li|blockquote|pre|h[1-6])(?:\\s.*|>)"))
                            openingTag = openingTag.substring(0, openingTag.length() - 1) + " data-ibq-window-continuation='true'>";
                        html.append(openingTag); openTags.add(path[index]);
                    }
                    // Empty elements consume no text, so they do not move emittedOffset.
                    if (eventStart == eventEnd) { html.append(value);
                        // an image costs 4096 units; the first one always fits, leaving only a small remainder
                        if (value.matches("(?is)<img(?:\\s.*|>)")) { if (!imageSeen && remaining <= 4096) remaining = 256; else remaining -= 4096; imageSeen = true; }
                    } else { int from = Math.max(0, emittedOffset - eventStart), to = (int) Math.min(value.length(), from + remaining);
                        // If the budget would split a surrogate pair, the cut moves back so the
                        // pair stays whole, and the budget ends there.
                        if (to < value.length() && to > from && Character.isLowSurrogate(value.charAt(to))) { to--; remaining = to - from; }
                        var piece = value.substring(from, to); html.append(Entities.escape(piece)); text.append(piece); emittedOffset = eventStart + to; remaining -= piece.length(); }
                    end = new Location(chapter, emittedOffset);
                    // The cap counts events across the whole excerpt, not per chapter.
                    if (eventsRead > 65_536) throw new IOException("Page source contains too many empty elements");
                }
                for (int index = openTags.size() - 1; index >= 0; index--) html.append(tags.get(openTags.get(index)).close());
                // Tags still open are closed before the chapter's div ends.
                html.append("</div>"); spans.add(new Span(emittedStart, text.length(), chapter, skip));
                // The excerpt reaches the end only when the last chapter's text and events are
                // both used up.
                reaches = chapter == chapters - 1 && emittedOffset >= length && event >= eventCount;
                // An image-only or empty chapter that was fully read ends the page, even when
                // budget remains.
                if ((emptyIndexed || length == 0) && event >= eventCount && chapter < chapters - 1) { pageBoundary = true; break; }
                // If the budget ran out mid-chapter, the loop stops rather than starting the next
                // chapter.
                if (emittedOffset < length || event < eventCount) break;
            }
        } catch (BufferUnderflowException | IndexOutOfBoundsException | ArithmeticException | IllegalArgumentException exception) { throw new IOException("Damaged page source index", exception); }
        return new Excerpt(html.toString(), text.toString(), List.copyOf(spans), end, reaches, pageBoundary, eventsRead);
    }

    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    private static void string(DataOutput out, String value) throws IOException { byte[] data = bytes(value); out.writeInt(data.length); out.write(data); }
    private static String string(ByteBuffer in) throws IOException {
        int length = in.getInt();
        // Strings are capped at 16 MiB and must fit in the bytes left, before any allocation
        // happens.
        if (length < 0 || length > (1 << 24) || length > in.remaining()) throw new IOException("Damaged page string");
        byte[] data = new byte[length]; in.get(data); return new String(data, StandardCharsets.UTF_8);
    }
    /**
     * open and close hold the literal tag HTML. start is the text offset where the tag opens.
     */
    private record Tag(String open, String close, int start) {}
    /**
     * A zero-length event holds raw element HTML. Otherwise value is the plain text for [start,
     * end).
     */
    private record Event(int start, int end, int[] path, String value) {}
}
