/*
 * Splits a text book's original file into an ordered list of paragraph strings and places each one
 * inside the document's chapter texts. The constructor reads the file by format, collecting lines
 * from plain text or from HTML/XML bodies walked by LegacyParser. It then matches each line
 * against the chapters with all whitespace removed, giving it a start and an exclusive end
 * Location. A zip holding one supported book is extracted to a temporary file and handled by a
 * recursive constructor call. at, atOrFirst and get then turn a Location or a paragraph index into
 * a Paragraph. Matching moves forward only, so unmatched paragraphs get null positions and
 * paragraph starts are in ascending order.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public final class IosParagraphs {
    public final List<Paragraph> paragraphs;

    public IosParagraphs(BookDocument document) throws IOException {
        // Non-text documents produce no paragraphs, and all lookups on them fail.
        if (document.kind != BookDocument.Kind.TEXT) {
            paragraphs = Collections.emptyList();
            return;
        }
        if (document.format.equals("zip")) {
            paragraphs = fromZip(document);
            return;
        }
        List<String> lines = new ArrayList<>();
        if (document.format.equals("txt")) {
            // Splits on CR, LF, NEL, LS and PS; limit -1 keeps trailing empty lines, and blank
            // lines become a " " placeholder so every line keeps its index.
            for (String line : SafeFiles.decode(read(document.original))
                    .split("[\\n\\r\\u0085\\u2028\\u2029]", -1))
                lines.add(line.trim().isEmpty() ? " " : line.trim());
        } else if (document.format.equals("epub")) {
            // Each spine entry is read from the EPUB archive with a 24 MiB cap and parsed as HTML,
            // in spine order.
            try (ZipFile zip = new ZipFile(document.original)) {
                for (var chapter : document.chapters) {
                    if (chapter.source().isBlank())
                        throw new IOException("Missing EPUB spine source");
                    parse(SafeFiles.decode(SafeFiles.entry(zip, chapter.source(), 24 << 20)),
                            true, lines, true);
                }
            }
        } else if (document.format.equals("fb2")) {
            byte[] bytes = read(document.original);
            String source = SafeFiles.decode(bytes);
            // The first 180 characters are searched for an XML encoding declaration; if one is
            // found, the raw bytes are decoded again with that charset.
            Matcher encoding = Pattern.compile("(?i)encoding=['\"]([^'\"]+)['\"]")
                    .matcher(source.substring(0, Math.min(180, source.length())));
            if (encoding.find()) {
                try {
                    source = new String(bytes, Charset.forName(encoding.group(1)));
                } catch (IllegalArgumentException exception) {
                    // Charset.forName signals unknown or illegal names with
                    // IllegalArgumentException subclasses, which are reported here as an
                    // IOException.
                    throw new IOException("Unsupported XML encoding", exception);
                }
            }
            parse(source, false, lines);
        } else if (Set.of("mobi", "prc", "pdb").contains(document.format)) {
            parse(PalmDoc.read(read(document.original)), true, lines);
        } else if (Set.of("html", "htm").contains(document.format)) {
            parse(SafeFiles.decode(read(document.original)), true, lines);
        } else
            throw new IOException("Unsupported legacy position format: " + document.format);
        StringBuilder readyBuilder = new StringBuilder();
        // The total chapter length bounds the count of non-blank characters, so map cannot
        // overflow.
        int units = document.chapters.stream().mapToInt(chapter -> chapter.text().length()).sum();
        // Each entry holds the chapter index in the high 32 bits and the offset in the low 32 bits.
        long[] map = new long[units];
        int count = 0;
        for (int chapter = 0; chapter < document.chapters.size(); chapter++) {
            String text = document.chapters.get(chapter).text();
            for (int offset = 0; offset < text.length(); offset++) {
                // readyBuilder concatenates every chapter's non-blank characters, and map[k]
                // records the chapter and offset of readyBuilder character k.
                if (!blank(text.charAt(offset))) {
                    readyBuilder.append(text.charAt(offset));
                    map[count++] = ((long) chapter << 32) | offset;
                }
            }
        }
        List<Paragraph> result = new ArrayList<>();
        int cursor = 0;
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i);
            String normalized = normalize(text);
            Location start = null;
            Location end = null;
            if (!normalized.isEmpty()) {
                // Searching from cursor keeps paragraphs in book order; e.g. "Hello world"
                // normalizes to "Helloworld", found at 10 gives start map[10] and end map[19] plus
                // one, and cursor becomes 20.
                int found = readyBuilder.indexOf(normalized, cursor);
                if (found >= 0) {
                    start = coordinate(map[found]);
                    end = coordinate(map[found + normalized.length() - 1]);
                    end = new Location(end.chapter(), end.offset() + 1);
                    cursor = found + normalized.length();
                }
            } else {
                if (cursor < count)
                    start = coordinate(map[cursor]);
                else if (count > 0) {
                    Location last = coordinate(map[count - 1]);
                    start = new Location(last.chapter(), last.offset() + 1);
                }
                end = start;
            }
            result.add(new Paragraph(i, text, start, end));
        }
        // A book in which no paragraph could be placed is rejected outright.
        if (result.stream().noneMatch(paragraph -> paragraph.start() != null))
            throw new IOException("Cannot map iOS cloud paragraphs to this book");
        paragraphs = List.copyOf(result);
    }

    private static List<Paragraph> fromZip(BookDocument document) throws IOException {
        try (ZipFile archive = new ZipFile(document.original)) {
            List<String> entries = archive.stream().filter(entry -> !entry.isDirectory())
                    .map(ZipEntry::getName)
                    .filter(name -> Set.of("fb2", "epub", "txt", "html", "htm")
                            .contains(SafeFiles.extension(name)))
                    .collect(Collectors.toList());
            // Exactly one supported file must be present; nested zips are not among the accepted
            // extensions.
            if (entries.size() != 1)
                throw new IOException("Ambiguous zipped cloud position");
            String name = entries.get(0);
            // The temporary file keeps the entry's extension, and the copy is capped at 256 MiB.
            File file = File.createTempFile("cloud-position-",
                    "." + SafeFiles.extension(name));
            try {
                try (InputStream input = archive.getInputStream(archive.getEntry(name));
                     OutputStream output = new FileOutputStream(file)) {
                    SafeFiles.copy(input, output, 256 << 20);
                }
                BookDocument nested = new BookDocument();
                nested.original = file;
                nested.format = SafeFiles.extension(name);
                nested.kind = document.kind;
                // The nested document shares the outer chapter texts, so the returned locations
                // refer to the outer book's chapters.
                nested.chapters.addAll(document.chapters);
                return new IosParagraphs(nested).paragraphs;
            } finally {
                // The temporary file is removed even when parsing fails; if deletion fails now, it
                // is retried at JVM exit.
                if (!file.delete())
                    file.deleteOnExit();
            }
        }
    }

    private static Location coordinate(long encoded) {
        // The high 32 bits give the chapter, and the int cast keeps the low 32 bits as the offset;
        // e.g. (2L << 32) | 5 decodes to chapter 2, offset 5.
        return new Location((int) (encoded >>> 32), (int) encoded);
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file)) {
            // Whole files read here are capped at 24 MiB.
            return SafeFiles.read(stream, 24 << 20);
        }
    }

    private static String normalize(String text) {
        // Removes the same whitespace and no-break spaces that readyBuilder skips, so a paragraph
        // can be compared with readyBuilder.
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!blank(c))
                builder.append(c);
        }
        return builder.toString();
    }

    /** Whitespace and no-break spaces, which neither side of the paragraph search compares. */
    private static boolean blank(char c) {
        return Character.isWhitespace(c) || c == '\u00a0';
    }

    private static void parse(String text, boolean html, List<String> out) throws IOException {
        parse(text, html, out, false);
    }

    private static void parse(String text, boolean html, List<String> out, boolean allowBodies)
            throws IOException {
        // Documents that declare entities are refused before parsing.
        if (text.toUpperCase(Locale.ROOT).contains("<!ENTITY"))
            throw new IOException("External entities prohibited");
        Document document = allowBodies ? EpubAnchors.htmlDocument(text) : Jsoup.parse(
                text, "", html ? Parser.htmlParser() : Parser.xmlParser());
        // Each body gets a new LegacyParser, so open-element flags never carry from one body to
        // the next.
        for (Element body : document.select("body"))
            new LegacyParser(html, out).walk(body);
    }

    private static int compare(Location a, Location b) {
        // Offsets are compared within one chapter, otherwise chapter numbers; e.g. (1,50) against
        // (2,0) compares 1 with 2 and gives -1.
        return Integer.compare(a.chapter() == b.chapter() ? a.offset() : a.chapter(),
                a.chapter() == b.chapter() ? b.offset() : b.chapter());
    }

    /**
     * Unlike atOrFirst, this fails when the location lies before the first mapped paragraph.
     */
    public Paragraph at(Location location) throws IOException {
        Paragraph paragraph = atOrFirst(location);
        if (compare(paragraph.start(), location) > 0)
            throw new IOException("Position is outside mapped cloud paragraphs");
        return paragraph;
    }

    /**
     * Returns the last mapped paragraph whose start is at or before the location, which relies on
     * starts being ascending; a location before all of them gets the first mapped paragraph.
     */
    public Paragraph atOrFirst(Location location) throws IOException {
        Paragraph selected = null;
        for (Paragraph paragraph : paragraphs) {
            if (paragraph.start() == null)
                continue;
            if (compare(paragraph.start(), location) <= 0)
                selected = paragraph;
            else
                return selected != null ? selected : paragraph;
        }
        if (selected == null)
            throw new IOException("Cannot map iOS cloud paragraphs to this book");
        return selected;
    }

    /**
     * Paragraph indices equal list positions because the constructor uses the line index.
     */
    public Paragraph get(int index) throws IOException {
        if (index < 0 || index >= paragraphs.size() || paragraphs.get(index).start() == null)
            throw new IOException("Cloud paragraph not present in the local edition");
        return paragraphs.get(index);
    }

    public record Paragraph(int index, String text, Location start, Location end) {
    }

    /**
     * Boolean flags record which tracked elements are open; current gathers the pending
     * paragraph's text. emit(true) adds a " " placeholder line, emit(false) adds the pending text
     * only if it is not blank, and both clear current.
     */
    private static final class LegacyParser {
        private final List<String> out;
        private final StringBuilder current = new StringBuilder();
        private final boolean html;
        private boolean paragraph, title, subtitle, author, span, annotation, poem, cite;

        private LegacyParser(boolean html, List<String> out) {
            this.html = html;
            this.out = out;
        }

        private void emit(boolean separateLine) {
            if (separateLine)
                out.add(" ");
            else if (!current.toString().trim().isEmpty())
                out.add(current.toString());
            current.setLength(0);
        }

        void walk(Node node) {
            if (node instanceof TextNode text) {
                // Text counts only inside a tracked container; loose body text outside them is
                // ignored.
                if ((paragraph || title || subtitle || author || poem || annotation || cite)) {
                    // In XML, newlines are dropped and in HTML they become spaces; after trimming,
                    // a single space is put back at either edge that had whitespace, so "a"
                    // followed by " b" gives "a b".
                    String value = text.getWholeText()
                            .replace("\n", html ? " " : "").trim();
                    if (!value.isEmpty()) {
                        if (current.length() > 0 && Character.isWhitespace(
                                text.getWholeText().charAt(0)))
                            current.append(' ');
                        current.append(value);
                        if (Character.isWhitespace(text.getWholeText().charAt(
                                text.getWholeText().length() - 1)))
                            current.append(' ');
                    }
                }
            } else if (node instanceof Element element) {
                String name = element.normalName();
                if (name.equals("title") || (html && name.equals("h1")))
                    title = true;
                if (name.equals("subtitle") || (html && name.matches("h[2-6]")))
                    subtitle = true;
                // text-author discards any pending text so that the author line stands alone.
                if (name.equals("text-author")) {
                    author = true;
                    current.setLength(0);
                }
                if (name.equals("annotation"))
                    annotation = true;
                if (name.equals("poem")) {
                    // A poem is bracketed by placeholder lines, one here and one after its
                    // children.
                    poem = true;
                    emit(true);
                }
                if (name.equals("epigraph"))
                    emit(true);
                if (name.equals("cite") || name.equals("blockquote"))
                    cite = true;
                // p, div, HTML td/th, or a span outside a paragraph starts a new paragraph; the
                // span flag marks that a span opened it, so that span's end can close it.
                if (name.equals("p") || name.equals("div")
                        || (html && Set.of("td", "th").contains(name))
                        || name.equals("span") && !paragraph) {
                    if (name.equals("span"))
                        span = true;
                    paragraph = true;
                    current.setLength(0);
                }
                // Each verse line inside a poem is collected as its own paragraph.
                if (name.equals("v") && poem) {
                    paragraph = true;
                    current.setLength(0);
                }
                // An image takes one placeholder line, so it still occupies an index.
                if (name.equals("image") || (html && name.equals("img")))
                    out.add(" ");
                for (Node child : element.childNodes())
                    walk(child);
                if (name.equals("poem"))
                    emit(true);
                // An empty-line, or an HTML br with nothing pending outside a title, yields a
                // blank placeholder.
                if (name.equals("empty-line") || (html && name.equals("br") && !title
                        && current.length() == 0))
                    emit(true);
                // The author text is emitted first, then a placeholder line after it.
                if (name.equals("text-author")) {
                    emit(false);
                    emit(true);
                }
                // Pending text is flushed when a block element closes or while inside a title,
                // subtitle, author or annotation; the paragraph and span flags are cleared only
                // when such a flush happens.
                if (Set.of("p", "br", "div", "blockquote").contains(name) || title || subtitle
                        || author || annotation || (html && Set.of("td", "th").contains(name))
                        || name.equals("span") && span) {
                    if (current.length() > 0) {
                        if (Set.of("p", "div", "span", "td", "th").contains(name)) {
                            paragraph = false;
                            span = false;
                        }
                        emit(false);
                    }
                }
                if (name.equals("v") && poem) {
                    paragraph = false;
                    emit(false);
                }
                // Flags are reset after the children have been walked, so everything nested inside
                // sees the element as open.
                if (name.equals("title") || name.equals("h1"))
                    title = false;
                if (name.equals("subtitle") || name.matches("h[2-6]"))
                    subtitle = false;
                if (name.equals("text-author"))
                    author = false;
                if (name.equals("annotation"))
                    annotation = false;
                if (name.equals("poem"))
                    poem = false;
                if (name.equals("cite") || name.equals("blockquote"))
                    cite = false;
            }
        }
    }
}
