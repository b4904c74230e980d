/*
 * Turns one uploaded book file into a BookDocument. The file extension picks a reader: plain text,
 * FB2, HTML, EPUB, MOBI, comic ZIP or RAR, or a ZIP holding exactly one book, while PDF and DjVu
 * are only tagged with their kind. Every text reader passes its chapters through chapter(), which
 * sanitises the HTML, rewrites images and internal links, and records plain text, anchor offsets
 * and contents entries. Embedded images are written to the cache directory by resource() under a
 * running size budget. parse() resets the per-parse fields, so one instance must not run two
 * parses at once, and EPUB navigation reads anchors that chapter() stored earlier in the same
 * parse.
 */
package me.seltedor.ibouquiniste.formats;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.NaturalOrder;
import me.seltedor.ibouquiniste.djvu.DjvuDocument;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

public final class BookParser {
    /**
     * Extensions accepted as comic pages in CBZ and CBR archives; other entries in those archives
     * are skipped.
     */
    private static final Set<String> PICTURES = Set.of("jpg", "jpeg", "png", "webp", "gif", "bmp");
    /**
     * Base sanitising policy: jsoup's relaxed list plus structural tags, id/lang/dir on every
     * element, and the booklink scheme and in-page fragments added to the allowed link protocols.
     * Relative src/href values are kept rather than dropped. chapter() copies and extends it on
     * each call, so this shared instance is never changed.
     */
    private static final Safelist ALLOWED = Safelist.relaxed()
            .addTags("section", "h1", "h2", "h3", "h4", "h5", "h6", "sup", "sub", "figure", "figcaption")
            .addAttributes(":all", "id", "lang", "dir").addAttributes("a", "href")
            .addProtocols("a", "href", "booklink", "#").addAttributes("img", "src", "alt")
            .preserveRelativeLinks(true);
    /**
     * previousXhtml is set only through previousEpub and switches EPUB chapters to plain
     * Jsoup.parse; extracted is the running byte total written by resource() and checked against
     * the 256 MB budget.
     */
    private final boolean previousXhtml; private BookDocument book; private long extracted;
    /**
     * Becomes true once any EPUB chapter of the current parse needed raw-text repair in
     * EpubAnchors; parse() clears it.
     */
    private boolean repairedRawText;
    public boolean previousEpubTextRequired() { return repairedRawText; }
    /**
     * Per chapter source path (empty for non-EPUB chapters), maps each element id to its character
     * offset in that chapter's plain text. A later chapter with the same source replaces the
     * earlier map.
     */
    private final Map<String, Map<String, Integer>> chapterAnchors = new HashMap<>();
    private final File cache;

    private BookParser(File cache, boolean previousXhtml) { this.cache = cache; this.previousXhtml = previousXhtml; }
    public BookParser(File cache) { this(cache, false); }

    /**
     * Same as parse(), but EPUB chapters skip EpubAnchors parsing. A fresh parser is used, so its
     * repairedRawText flag is not kept.
     */
    public static BookDocument previousEpub(File file, String fileName, File cache) throws IOException {
        return new BookParser(cache, true).parse(file, fileName);
    }

    /**
     * Size is checked before any work: a zero-byte file or one above 256 × 1024 × 1024 =
     * 268,435,456 bytes is rejected, whatever the format.
     */
    public BookDocument parse(File original, String fileName) throws IOException {
        if (original.length() == 0 || original.length() > 256L * 1024 * 1024) throw new IOException("Empty book or size above 256 MB");
        if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cannot create book cache");
        // Reset all per-parse state, because one parser object can be reused for several books.
        book = new BookDocument(); extracted = 0; chapterAnchors.clear(); repairedRawText = false; book.original = original;
        book.title = filenameTitle(fileName); book.format = SafeFiles.extension(fileName);
        switch (book.format) {
            case "txt" -> text(SafeFiles.decode(bytes(original)));
            case "fb2" -> fb2(bytes(original));
            case "htm", "html" -> chapter(book.title, SafeFiles.decode(bytes(original)), "", null);
            case "epub" -> epub(original);
            case "pdf" -> book.kind = BookDocument.Kind.PDF;
            // DjVu pages become contents entries labelled "1", "2", … with page index i and offset
            // 0. The document is opened only to count its pages and is closed right after.
            case "djv", "djvu" -> { try (var doc = new DjvuDocument(original)) { book.kind = BookDocument.Kind.DJVU; for (int i = 0; i < doc.count(); i++) book.contents.add(new BookDocument.Toc("" + (i + 1), i, 0)); } }
            case "mobi", "prc", "pdb" -> mobi(original);
            case "cbz" -> comicZip(original);
            case "cbr" -> comicRar(original);
            case "zip" -> zippedBook(original);
            default -> throw new IOException("Unsupported format: " + book.format);
        }
        // chapter() drops chapters with no text and no images, so a text book made only of blank
        // markup ends here instead of producing an empty book.
        if (book.kind == BookDocument.Kind.TEXT && book.chapters.isEmpty())
            throw new IOException("No readable text in this book");
        return book;
    }
    /**
     * Strips one trailing extension of letters and digits, in any case: "Moby Dick.FB2" gives
     * "Moby Dick", "a.tar.gz" gives "a.tar", and a name without such a suffix is returned
     * unchanged.
     */
    public static String filenameTitle(String fileName) { return fileName.replaceFirst("(?i)\\.[a-z0-9]+$", ""); }
    /**
     * Whole-file read capped at 24 MB through SafeFiles.read, used by the text, FB2 and HTML
     * readers.
     */
    private byte[] bytes(File f) throws IOException { try (var in = new FileInputStream(f)) { return SafeFiles.read(in, 24L * 1024 * 1024); } }
    /**
     * MOBI import: metadata overrides the filename title only when it is non-blank. Each HTML
     * chapter has its embedded images pulled out once per record and rewritten to local resource
     * URLs, is typeset, and is then handed to chapter() already prepared.
     */
    private void mobi(File f) throws IOException {
        byte[] bytes; try (var in = new FileInputStream(f)) { bytes = SafeFiles.read(in, 256L * 1024 * 1024); }
        var document = new MobiDocument(bytes);
        var metadata = document.metadata();
        if (!metadata.title().isBlank()) book.title = metadata.title();
        book.author = metadata.author(); book.language = metadata.language();
        book.description = description(metadata.description());
        Map<Integer, File> images = new HashMap<>();
        var html = document.chapters();
        // Checked across all chapters before the loop, so each chapter is typeset knowing whether
        // the book has h1/h2 headings anywhere.
        boolean hasHeadings = html.stream().anyMatch(chapter ->
                Pattern.compile("(?i)<h[12](?:\\s|>)").matcher(chapter).find());
        int number = 0;
        for (var source : html) {
            var chapter = Jsoup.parse(source);
            if (book.language.isBlank()) book.language = chapter.select("html[lang]").attr("lang");
            for (var image : chapter.select("img")) {
                String reference = image.attr("src"); int record;
                try {
                    // recindex wins. Otherwise a kindle:embed reference is read as base 32 after
                    // its 13-character prefix and any query: "kindle:embed:000A?mime=image/jpeg"
                    // gives "000A", which is record 10. Other images keep their src here;
                    // chapter() later removes them because their src is not a local resource URL.
                    if (image.hasAttr("recindex")) record = Integer.parseInt(image.attr("recindex"));
                    else if (reference.startsWith("kindle:embed:")) record = Integer.parseInt(reference.substring(13).split("\\?", 2)[0], 32);
                    else continue;
                } catch (NumberFormatException e) { throw new IOException("Invalid MOBI image reference", e); }
                // The images map means an image used on several pages is extracted and written
                // only once.
                var resource = images.get(record);
                if (resource == null) {
                    byte[] data = document.image(record);
                    // The type is sniffed from the standard JPEG (FF D8), PNG (0x89 'P') and GIF
                    // signatures; any other data aborts the import.
                    String extension = data.length >= 3 && (data[0] & 255) == 0xff && (data[1] & 255) == 0xd8 ? "jpg"
                            : data.length >= 8 && (data[0] & 255) == 0x89 && data[1] == 'P' ? "png"
                            : data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' ? "gif" : "";
                    if (extension.isEmpty()) throw new IOException("Unsupported MOBI embedded image");
                    resource = resource("mobi-image-" + record + "." + extension, data); images.put(record, resource);
                }
                image.attr("src", resourceUrl(resource));
            }
            // An untitled chapter gets a running number counted only over untitled chapters, for
            // example "Book · 3".
            var title = chapter.title(); if (title.isBlank()) title = book.title + " · " + (++number);
            BookTypography.html(chapter.body(), true, hasHeadings);
            // prepared is true because typography has already run above, so chapter() must not run
            // it a second time.
            chapter(title, chapter.body().html(), "", null, true);
        }
    }

    /**
     * Any entity declaration, checked case-insensitively on the decoded text, rejects the document
     * before jsoup parses it.
     */
    private Document xml(byte[] bytes) throws IOException {
        String xml = XmlSource.decode(bytes);
        if (xml.toUpperCase(Locale.ROOT).contains("<!ENTITY"))
            throw new InvalidBookException("Custom XML entities are not allowed");
        return Jsoup.parse(xml, "", Parser.xmlParser());
    }
    private String value(Element scope, String selector) {
        var element = scope.selectFirst(selector); return element == null ? "" : element.text();
    }
    /**
     * FB2 links may carry their target as l:href, xlink:href or plain href; they are tried in that
     * order.
     */
    private String href(Element image) { return image.hasAttr("l:href") ? image.attr("l:href")
            : image.hasAttr("xlink:href") ? image.attr("xlink:href") : image.attr("href"); }

    /**
     * Two limits apply: 32 MB for any single item and 256 MB across the whole parse. extracted
     * grows before the check, so a rejected item still counts. Identical names map to the same
     * cache file, and the later data overwrites it.
     */
    private File resource(String name, byte[] data) throws IOException {
        if ((extracted += data.length) > 256L * 1024 * 1024 || data.length > 32 * 1024 * 1024)
            throw new IOException("Expanded book is too large");
        String safe = SafeFiles.key(name) + "." + SafeFiles.extension(name);
        var file = new File(cache, safe);
        try (var out = new FileOutputStream(file)) { out.write(data); }
        book.resources.put(safe, file); return file;
    }
    /**
     * Local pseudo-host URL for a cached resource. chapter() keeps an image without a resource map
     * only if its src already starts with this prefix.
     */
    private String resourceUrl(File resource) { return "https://book.local/res/" + resource.getName(); }

    /**
     * Runs the same readability check as text import without building a book; input is capped at
     * 24 MB like bytes().
     */
    public static void validatePlainText(File file) throws IOException {
        try (var input = new FileInputStream(file)) {
            String text = SafeFiles.decode(SafeFiles.read(input, 24L * 1024 * 1024));
            requireReadableText(text);
        }
    }

    /**
     * Rejects blank text and any ISO control character except newline, carriage return, tab and
     * form feed. A stray NUL byte from a binary file therefore fails the check.
     */
    private static void requireReadableText(String text) throws InvalidBookException {
        if (text.isBlank() || text.codePoints().anyMatch(c -> Character.isISOControl(c)
                && c != '\n' && c != '\r' && c != '\t' && c != '\f'))
            throw new InvalidBookException("No readable plain text in this file");
    }

    /**
     * Line endings are unified before splitting; split drops trailing empty lines. Each line
     * becomes a paragraph, and an empty line becomes a no-break space so it keeps its height.
     */
    private void text(String raw) throws IOException {
        requireReadableText(raw);
        String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n"); StringBuilder html = new StringBuilder(); int part = 1;
        for (var line : lines) {
            html.append("<p>").append(Entities.escape(line.isEmpty() ? "\u00a0" : line)).append("</p>");
            // Once the buffered HTML passes 60,000 characters it is flushed as "Title · 1", "Title
            // · 2" and so on. A book that never reaches the limit gets the bare title.
            if (html.length() > 60000) { chapter(book.title + " · " + part, html.toString(), "", null); html.setLength(0); part++; }
        }
        if (!html.isEmpty()) chapter(book.title + (part > 1 ? " · " + part : ""), html.toString(), "", null);
    }

    /**
     * FB2 import: the XML is validated and parsed, title-info fills the metadata, and image
     * binaries are decoded into cached resources keyed by id. Each top-level child of every body
     * then becomes its own chapter, including note and comment bodies.
     */
    private void fb2(byte[] bytes) throws IOException {
        var fb2 = Jsoup.parse(Fb2Validation.validatedSource(bytes), "",
                org.jsoup.parser.Parser.xmlParser());
        var info = fb2.selectFirst("title-info");
        if (info != null) {
            String title = value(info, "book-title"); if (!title.isBlank()) book.title = title;
            // Each author's first, middle and last names are joined with runs of spaces collapsed,
            // and several authors are listed as "A, B".
            book.author = info.select("author").stream().map(author -> (value(author, "first-name") + " " +
                    value(author, "middle-name") + " " + value(author, "last-name")).trim().replaceAll(" +", " "))
                    .reduce((left, right) -> left + ", " + right).orElse("");
            book.language = value(info, "lang"); book.description = description(value(info, "annotation"));
        }
        Map<String, File> binaries = new HashMap<>();
        for (var binary : fb2.select("binary")) {
            String id = binary.id(), type = binary.attr("content-type");
            if (type.startsWith("image/")) {
                try {
                    // The type suffix names the file ("image/jpeg" becomes .jpg). Trailing padding
                    // and whitespace are stripped first; Java's decoder does not require padding,
                    // so over-padded data still decodes.
                    binaries.put(id, resource(id + "." + type.substring(6).replace("jpeg", "jpg"),
                            Base64.getMimeDecoder().decode(binary.text().replaceFirst("[=\\s]+$", ""))));
                } catch (IllegalArgumentException e) { throw new IOException("Invalid FB2 image", e); }
            }
        }
        var cover = info == null ? null : info.selectFirst("coverpage image");
        if (cover != null) book.cover = binaries.get(href(cover).replaceFirst("^#", ""));
        for (var body : fb2.select("FictionBook > body")) {
            // Note and comment sections are stored in book.notes by id, and their bodies are still
            // rendered as chapters below.
            if (body.attr("name").equals("notes") || body.attr("name").equals("comments"))
                for (var section : body.select("section[id]")) book.notes.put(section.id(), section.text());
            BookTypography.fb2(body);
            // Iterates over a copy because the renaming and replacing below edit the tree.
            for (var section : new ArrayList<>(body.children())) {
                // Takes the first title-marked element with text that is the section itself or
                // whose nearest enclosing section is this one, so titles of nested subsections are
                // ignored.
                var heading = section.select("[data-ibq-role=title]").stream().filter(candidate ->
                        !candidate.text().isBlank() && (candidate == section || candidate.closest("section") == section))
                        .findFirst().orElse(null);
                String title = heading == null ? "" : heading.text();
                for (var image : section.select("image")) {
                    // "#pic1" becomes the key "pic1"; an image whose binary is missing or is not
                    // an image is removed.
                    var file = binaries.get(href(image).replaceFirst("^#", ""));
                    if (file != null) image.tagName("img", "http://www.w3.org/1999/xhtml").attr("src", resourceUrl(file));
                    else image.remove();
                }
                for (var link : section.select("a")) link.attr("href", href(link));
                // FB2 tags are renamed to XHTML equivalents in the XHTML namespace; empty-line
                // becomes a div that keeps its attributes and children.
                for (var tag : section.getAllElements()) switch (tag.tagName()) {
                    case "title", "subtitle" -> tag.tagName("h2", "http://www.w3.org/1999/xhtml");
                    case "epigraph", "cite", "poem", "stanza" -> tag.tagName("div", "http://www.w3.org/1999/xhtml");
                    case "emphasis" -> tag.tagName("em", "http://www.w3.org/1999/xhtml");
                    case "style" -> tag.tagName("span", "http://www.w3.org/1999/xhtml");
                    case "v" -> tag.tagName("p", "http://www.w3.org/1999/xhtml");
                    case "empty-line" -> { var spacer = new Element("div"); spacer.attributes().addAll(tag.attributes());
                        spacer.appendChildren(new ArrayList<>(tag.childNodes())); tag.replaceWith(spacer); }
                }
                if (title.isBlank()) title = book.title;
                // Passed as prepared because BookTypography.fb2 has already formatted the whole
                // body.
                chapter(title, section.outerHtml(), "", null, true);
            }
        }
    }

    private String description(String html) {
        // Markup is stripped and the text is capped at 16,000 characters.
        String text = Jsoup.parse(html).text().trim(); return text.length() > 16000 ? text.substring(0, 16000) : text;
    }

    /**
     * Resolves href against an archive path on a pseudo host. Base "OEBPS/content.opf" with
     * "../Images/a.jpg" gives "Images/a.jpg"; with "Text/ch1.xhtml" it gives
     * "OEBPS/Text/ch1.xhtml". An absolute URL elsewhere changes the host and is refused. Spaces
     * are encoded for URI parsing and come back decoded through getPath.
     */
    private String resolve(String base, String href) throws IOException {
        try {
            URI resolved = URI.create("https://zip.local/" + base.replace(" ", "%20"))
                    .resolve(href.replace(" ", "%20"));
            if (!"zip.local".equals(resolved.getHost())) throw new IOException("External book resource blocked");
            return SafeFiles.safeEntry(resolved.getPath().substring(1));
        } catch (IllegalArgumentException e) { throw new IOException("Invalid book resource path", e); }
    }

    /**
     * EPUB import: find container.xml and the package document, read the metadata, cache CSS and
     * raster images, render the spine chapters in order, then replace the chapter-level contents
     * with the first navigation document that yields entries.
     */
    private void epub(File file) throws IOException {
        try (var zip = new ZipFile(file)) {
            String prefix = "";
            var containerEntry = zip.getEntry("META-INF/container.xml");
            if (containerEntry == null) {
                // The container may sit below one wrapper directory; exactly one such container
                // outside the macOS metadata directory is accepted.
                var candidates = zip.stream().map(ZipEntry::getName)
                        .filter(name -> name.endsWith("/META-INF/container.xml")
                                && !name.startsWith("__MACOSX/")).toList();
                if (candidates.size() != 1) throw new IOException("EPUB has no unique container");
                var container = SafeFiles.safeEntry(candidates.get(0));
                prefix = container.replaceFirst("META-INF/container\\.xml$", "");
            }
            var root = xml(SafeFiles.entry(zip, prefix + "META-INF/container.xml", 24 * 1024 * 1024))
                    .selectFirst("rootfile");
            if (root == null) throw new IOException("EPUB has no package");
            // The wrapper prefix is added here once, and every later resolve() against packagePath
            // keeps it.
            String packagePath = prefix + SafeFiles.safeEntry(root.attr("full-path"));
            var opf = xml(SafeFiles.entry(zip, packagePath, 24 * 1024 * 1024));
            // "dc|title" is jsoup's namespace syntax for dc:title; the first match in document
            // order is used.
            String title = value(opf, "title, dc|title"); if (!title.isBlank()) book.title = title;
            book.author = value(opf, "creator, dc|creator"); book.language = value(opf, "language, dc|language");
            book.description = description(value(opf, "metadata > description, metadata > dc|description"));
            Map<String, Element> items = new HashMap<>(); Map<String, File> imageFiles = new HashMap<>();
            Map<String, String> styles = new HashMap<>();
            for (var item : opf.select("manifest > item")) {
                items.put(item.id(), item); String type = item.attr("media-type");
                if (type.equals("text/css")) {
                    try {
                        String src = resolve(packagePath, item.attr("href"));
                        // The size cap is checked before each stylesheet is added, so the total
                        // can exceed 2,000,000 characters by up to one file of at most 1,000,000
                        // bytes. A stylesheet that fails to load is skipped rather than aborting
                        // the import.
                        if (styles.values().stream().mapToInt(String::length).sum() < 2_000_000)
                            styles.put(src, SafeFiles.decode(SafeFiles.entry(zip, src, 1_000_000)));
                    } catch (IOException ignored) { }
                }
                // Raster images are extracted eagerly so chapters can refer to them; SVG is never
                // extracted. EPUB 3 marks its cover with the cover-image property.
                if (type.startsWith("image/") && !type.contains("svg")) {
                    var image = resolve(packagePath, item.attr("href"));
                    var resource = resource(image, SafeFiles.entry(zip, image, 32 * 1024 * 1024));
                    imageFiles.put(image, resource);
                    if (item.attr("properties").contains("cover-image")) book.cover = resource;
                }
            }
            var coverMeta = opf.selectFirst("meta[name=cover]");
            // EPUB 2 fallback: a meta cover element names a manifest id whose href leads to the
            // image file.
            if (book.cover == null && coverMeta != null && items.containsKey(coverMeta.attr("content")))
                book.cover = imageFiles.get(resolve(packagePath, items.get(coverMeta.attr("content")).attr("href")));
            for (var itemref : opf.select("spine > itemref")) {
                // Non-linear spine items are skipped; a missing idref aborts the import.
                if (itemref.attr("linear").equals("no")) continue;
                var item = items.get(itemref.attr("idref"));
                if (item == null) throw new IOException("Broken EPUB spine");
                String chapterPath = resolve(packagePath, item.attr("href"));
                String rawHtml = SafeFiles.decode(SafeFiles.entry(zip, chapterPath, 24 * 1024 * 1024));
                Document html;
                if (previousXhtml) html = Jsoup.parse(rawHtml);
                else {
                    var parsed = EpubAnchors.parsedHtml(rawHtml);
                    html = parsed.document(); repairedRawText |= parsed.repairedRawText();
                }
                List<String> rules = new ArrayList<>();
                // Only stylesheets linked from this chapter and loaded from the manifest apply.
                // Inline style blocks are added after them, so they come later in the rule list.
                for (var stylesheet : html.select("link[href]")) try {
                    var css = styles.get(resolve(chapterPath, stylesheet.attr("href")));
                    if (css != null) rules.add(css);
                } catch (IOException ignored) { }
                for (var style : html.select("style")) rules.add(style.data());
                String chapterTitle = value(html, "h1, h2, title");
                // Reparsing the body as a fragment gives a standalone document; with pretty
                // printing off, serialising adds no indentation, which would change the text that
                // anchor offsets are measured in.
                Document parsedBody = Jsoup.parseBodyFragment(html.body().html());
                parsedBody.outputSettings().prettyPrint(false);
                var body = EpubAnchors.restoreScopes(rawHtml, parsedBody.body());
                BookTypography.untrust(body);
                EpubStyles.apply(body.ownerDocument(), rules);
                // imageFiles lets chapter() resolve image sources and links relative to
                // chapterPath.
                chapter(chapterTitle.isBlank() ? book.title : chapterTitle, body.html(), chapterPath, imageFiles);
            }
            // items is a HashMap, so which of several navigation documents is tried first is
            // unspecified; the first that yields entries returns from epub(). If none does, the
            // contents keep the entries chapter() added.
            for (var item : items.values()) {
                if (!item.attr("properties").contains("nav") && !item.attr("media-type").contains("ncx")) continue;
                String navPath = resolve(packagePath, item.attr("href"));
                var nav = xml(SafeFiles.entry(zip, navPath, 24 * 1024 * 1024));
                List<BookDocument.Toc> toc = new ArrayList<>();
                Map<Integer, Document> bodies = new LinkedHashMap<>();
                Set<Integer> retitled = new HashSet<>();
                // NCX navPoints are used first; otherwise links come from the nav marked as toc,
                // or from the first nav.
                var points = nav.select("navPoint");
                if (points.isEmpty()) {
                    var list = nav.select("nav").stream().filter(element -> element.attr("epub:type").equals("toc")
                            || element.attr("type").equals("toc")).findFirst().orElseGet(() -> nav.selectFirst("nav"));
                    if (list != null) points = list.select("a[href]");
                }
                for (var point : points) {
                    var content = point.children().stream().filter(child -> child.tagName().equalsIgnoreCase("content"))
                            .findFirst().orElse(null);
                    if (content == null && !point.hasAttr("href")) continue;
                    var source = content == null ? point.attr("href") : content.attr("src");
                    String label = content == null ? point.text() : value(point, "navLabel"), target;
                    try { target = resolve(navPath, source); } catch (IOException ignored) { continue; }
                    // An unparsable source skips the entry; a missing or empty fragment means the
                    // chapter start.
                    String fragment; try { fragment = URI.create(source.replace(" ", "%20")).getFragment(); }
                    catch (IllegalArgumentException ignored) { continue; }
                    // Depth counts ancestor li elements (nav) or navPoint elements (NCX). A
                    // top-level nav link in ol>li>a has one li ancestor, and the minus one makes
                    // it level 0. A top-level navPoint has no navPoint ancestors, because
                    // parents() excludes the element itself.
                    int level = 0; for (var parent : point.parents())
                        if (parent.tagName().equalsIgnoreCase(content == null ? "li" : "navPoint")) level++;
                    if (content == null) level = Math.max(0, level - 1);
                    Integer offset = fragment == null || fragment.isEmpty() ? Integer.valueOf(0)
                            : chapterAnchors.getOrDefault(target, Map.of()).get(fragment);
                    // An entry whose anchor was never recorded for that chapter is dropped.
                    if (offset == null) continue;
                    for (int chapter = 0; chapter < book.chapters.size(); chapter++)
                        if (book.chapters.get(chapter).source().equals(target)) {
                            toc.add(new BookDocument.Toc(label, chapter, offset, level));
                            // Parsed copies are cached per chapter, so several entries pointing
                            // into one chapter mark titles in the same document.
                            var chapterBody = bodies.get(chapter);
                            if (chapterBody == null) {
                                chapterBody = Jsoup.parseBodyFragment(book.chapters.get(chapter).html());
                                chapterBody.outputSettings().prettyPrint(false); bodies.put(chapter, chapterBody);
                            }
                            if (epubTitle(chapterBody, fragment)) retitled.add(chapter);
                        }
                }
                if (!toc.isEmpty()) {
                    // Only chapters that got a title mark are re-serialised. Their stored plain
                    // text is kept, so recorded offsets stay valid.
                    for (int chapterIndex : retitled) {
                        var old = book.chapters.get(chapterIndex);
                        var chapterBody = bodies.get(chapterIndex);
                        EpubStyles.apply(chapterBody, List.of());
                        book.chapters.set(chapterIndex, new BookDocument.Chapter(old.title(), chapterBody.body().html(),
                                old.text(), old.source()));
                    }
                    book.contents.clear(); book.contents.addAll(toc);
                    return;
                }
            }
        }
    }

    /**
     * Marks the block where a navigation entry lands as a title. It first climbs from the target
     * element to the nearest paragraph-like ancestor. Failing that, it walks forward in document
     * order to the first paragraph-like, img or br element. A blockquote wrapping p or div is not
     * taken. Returns false when there is no block or the block opens with an image.
     */
    private boolean epubTitle(Document document, String fragment) {
        Element start = fragment == null || fragment.isEmpty() ? document.body() : document.getElementById(fragment);
        if (start == null || start.normalName().equals("img")) return false;
        Element block = null;
        for (Element element = start; element != null; element = element.parent()) if (BookTypography.htmlParagraph(element)) {
            block = element; break;
        }
        if (block != null && block.normalName().equals("blockquote") && !block.select("p,div").isEmpty()) block = null;
        if (block == null) for (Node node = start; node != null; ) {
            if (node instanceof Element element && (BookTypography.htmlParagraph(element)
                    || element.normalName().matches("img|br")) && (!element.normalName().equals("blockquote")
                    || element.select("p,div").isEmpty())) { block = element; break; }
            // Pre-order walk: descend first, otherwise climb until a next sibling exists, and stop
            // on reaching body.
            if (node.childNodeSize() > 0) { node = node.childNode(0); continue; }
            while (node != document.body() && node.nextSibling() == null) node = node.parent();
            node = node == document.body() ? null : node.nextSibling();
        }
        if (block == null || firstToken(block) == 1) return false;
        block.attr("data-ibq-role", "title");
        // An empty title is flagged as empty and gets no break; a non-empty one starts a new page.
        if (block.text().isBlank()) block.attr("data-ibq-empty-title", "true").removeAttr("data-ibq-break");
        else block.attr("data-ibq-break", "page");
        return true;
    }

    /**
     * Finds what comes first in document order: 1 for an image, 2 for non-blank text, 0 for
     * neither. "<p><img>Caption</p>" gives 1; "<p> <b>Hi</b></p>" skips the blank space and gives
     * 2.
     */
    private static int firstToken(Node node) {
        if (node instanceof Element element && element.normalName().equals("img")) return 1;
        if (node instanceof TextNode text && !text.getWholeText().isBlank()) return 2;
        for (var child : node.childNodes()) { int token = firstToken(child); if (token != 0) return token; }
        return 0;
    }

    private void chapter(String title, String html, String source, Map<String, File> resources) throws IOException {
        chapter(title, html, source, resources, false);
    }

    /**
     * Shared chapter pipeline: typography (unless prepared), cleared styles, removal of active and
     * embedded content, image and link rewriting, safelist cleaning, spacer handling, then text,
     * anchor and marked-heading collection. A chapter with no text and no images stores its
     * anchors but adds no chapter or contents entry.
     */
    private void chapter(String title, String html, String source, Map<String, File> resources, boolean prepared) throws IOException {
        var parsed = Jsoup.parseBodyFragment(html);
        if (!prepared) BookTypography.html(parsed.body(), false, false, resources != null);
        EpubStyles.apply(parsed, Collections.emptyList());
        parsed.select("script, style, iframe, object, embed, form, input, video, audio, svg, math, link, meta").remove();
        for (var image : parsed.select("img")) {
            String originalSource = image.attr("src");
            // With a resource map, sources resolve against the chapter path, and an image that is
            // unknown or unresolvable is removed. Without one, only images already pointing at
            // local resources survive.
            if (resources != null) {
                File resource = null;
                try { resource = resources.get(resolve(source, originalSource)); } catch (IOException ignored) { }
                if (resource == null) image.remove(); else image.attr("src", resourceUrl(resource));
            } else if (!originalSource.startsWith("https://book.local/res/")) image.remove();
        }
        if (resources != null) for (var anchor : parsed.select("a[href]")) {
            String href = anchor.attr("href");
            // Links with a scheme or starting with "//" are left unchanged. Others become
            // booklink: plus the URL-encoded resolved path and fragment: from
            // "OEBPS/Text/ch1.xhtml", "ch2.xhtml#n3" becomes
            // "booklink:OEBPS%2FText%2Fch2.xhtml%23n3". A resolve failure here ends the import.
            if (!href.matches("(?i)^[a-z][a-z0-9+.-]*:.*") && !href.startsWith("//")) {
                String resolved = resolve(source, href); int cut = href.indexOf('#');
                anchor.attr("href", "booklink:" + URLEncoder.encode(
                        resolved + (cut < 0 ? "" : href.substring(cut)), StandardCharsets.UTF_8));
            }
        }
        // Copy of ALLOWED that also keeps div, inline style and the internal data-ibq markers set
        // by the typography and title code.
        var policy = new Safelist(ALLOWED).addTags("div").addAttributes(":all", "data-ibq-role",
                "data-ibq-break", "data-ibq-before", "data-ibq-after", "data-ibq-container",
                "data-ibq-heading-group", "data-ibq-empty-title", "data-ibq-toc-level", "style");
        var safe = new Cleaner(policy).clean(parsed);
        safe.outputSettings().prettyPrint(false);
        BookTypography.spacers(safe.body());
        StringBuilder text = new StringBuilder();
        Map<String, Integer> anchors = new HashMap<>(); List<BookDocument.Toc> marked = new ArrayList<>();
        // Offsets come from the cleaned document, so they index the same text stored with the
        // chapter; the chapter index is the slot this chapter will take.
        collectNavigation(safe.body(), text, anchors, marked, book.chapters.size());
        chapterAnchors.put(source, anchors);
        if (text.isEmpty() && safe.select("img").isEmpty()) return;
        book.contents.add(new BookDocument.Toc(title, book.chapters.size(), 0)); book.contents.addAll(marked);
        book.chapters.add(new BookDocument.Chapter(title, safe.body().html(), text.toString(), source));
    }

    private static void collectNavigation(Node node, StringBuilder text, Map<String, Integer> anchors,
            List<BookDocument.Toc> marked, int chapter) {
        if (node instanceof Element element) {
            // putIfAbsent keeps the first element with a given id. After "Hello", an element with
            // id x records x → 5.
            if (!element.id().isEmpty()) anchors.putIfAbsent(element.id(), text.length());
            if (element.hasAttr("data-ibq-toc-level")) {
                int level = Integer.parseInt(element.attr("data-ibq-toc-level"));
                marked.add(new BookDocument.Toc(element.text(), chapter, text.length(), level));
                // The marker is removed before the HTML is serialised, so it never reaches the
                // stored chapter.
                element.removeAttr("data-ibq-toc-level");
            }
        }
        if (node instanceof TextNode textNode) text.append(textNode.getWholeText());
        for (var child : node.childNodes()) collectNavigation(child, text, anchors, marked, chapter);
    }

    private static void collectText(Node node, StringBuilder text) {
        if (node instanceof TextNode textNode) text.append(textNode.getWholeText());
        for (var child : node.childNodes()) collectText(child, text);
    }

    /**
     * CBZ import: picture entries are checked by SafeFiles.safeEntry, sorted with NaturalOrder,
     * and each page is cached with the 32 MB per-page limit. The first page becomes the cover.
     */
    private void comicZip(File file) throws IOException {
        book.kind = BookDocument.Kind.IMAGES;
        try (var zip = new ZipFile(file)) {
            List<String> names = new ArrayList<>();
            for (var enumeration = zip.entries(); enumeration.hasMoreElements(); ) {
                var entry = enumeration.nextElement();
                if (!entry.isDirectory() && PICTURES.contains(SafeFiles.extension(entry.getName())))
                    names.add(SafeFiles.safeEntry(entry.getName()));
            }
            names.sort(new NaturalOrder());
            for (var name : names) book.images.add(resource(name, SafeFiles.entry(zip, name, 32 * 1024 * 1024)));
        }
        if (book.images.isEmpty()) throw new IOException("No comic pages");
        book.cover = book.images.get(0);
    }
    /**
     * CBR import: encrypted archives are refused. Headers are sorted by their raw names, and
     * directories and non-picture files are skipped. Each page is limited first by its declared
     * unpacked size and again by the bytes actually written while extracting.
     */
    private void comicRar(File file) throws IOException {
        book.kind = BookDocument.Kind.IMAGES;
        try (var archive = new Archive(file)) {
            if (archive.isEncrypted()) throw new IOException("Encrypted CBR is not supported");
            List<FileHeader> headers = new ArrayList<>(archive.getFileHeaders());
            headers.sort((left, right) -> new NaturalOrder().compare(left.getFileName(), right.getFileName()));
            for (var header : headers) {
                var name = SafeFiles.safeEntry(header.getFileName());
                if (header.isDirectory() || !PICTURES.contains(SafeFiles.extension(name))) continue;
                if (header.getFullUnpackSize() > 32 * 1024 * 1024) throw new IOException("Comic page too large");
                var out = new ByteArrayOutputStream();
                // A new counter for each page. The array write goes straight to the buffer instead
                // of FilterOutputStream's default byte-by-byte path, and both write methods apply
                // the same 32 MB limit.
                archive.extractFile(header, new FilterOutputStream(out) {
                    long written;
                    @Override public void write(int value) throws IOException {
                        if (++written > 32 * 1024 * 1024) throw new IOException("Comic page too large");
                        super.write(value);
                    }
                    @Override public void write(byte[] value, int offset, int length) throws IOException {
                        written += length;
                        if (written > 32 * 1024 * 1024) throw new IOException("Comic page too large");
                        out.write(value, offset, length);
                    }
                });
                book.images.add(resource(name, out.toByteArray()));
            }
        } catch (RarException e) { throw new IOException("Unsupported or damaged CBR archive", e); }
        if (book.images.isEmpty()) throw new IOException("No comic pages");
        book.cover = book.images.get(0);
    }
    /**
     * The ZIP must hold exactly one supported book. Text, FB2 and HTML entries are read into
     * memory, up to 24 MB, and passed to their readers. An EPUB is copied, up to 256 MB, to a
     * temporary file in the cache, because ZipFile needs a file. The stream is closed before
     * epub() reads the copy, and the copy is deleted even when import fails.
     */
    private void zippedBook(File file) throws IOException {
        try (var zip = new ZipFile(file)) {
            List<String> books = new ArrayList<>();
            for (var enumeration = zip.entries(); enumeration.hasMoreElements(); ) {
                var entry = enumeration.nextElement();
                String extension = SafeFiles.extension(entry.getName());
                if (!entry.isDirectory() && java.util.Set.of("fb2", "epub", "txt", "html", "htm").contains(extension))
                    books.add(SafeFiles.safeEntry(entry.getName()));
            }
            if (books.size() != 1) throw new IOException(books.isEmpty()
                    ? "ZIP contains no supported book; use CBZ for comics"
                    : "ZIP contains multiple books; unpack and import them separately");
            String name = books.get(0);
            if (!SafeFiles.extension(name).equals("epub")) {
                var data = SafeFiles.entry(zip, name, 24 * 1024 * 1024);
                if (SafeFiles.extension(name).equals("fb2")) fb2(data);
                else if (SafeFiles.extension(name).equals("txt")) text(SafeFiles.decode(data));
                else chapter(book.title, SafeFiles.decode(data), name, null);
                return;
            }
            var temporary = File.createTempFile("import-", ".epub", cache);
            try (var input = zip.getInputStream(zip.getEntry(name)); var output = new FileOutputStream(temporary)) {
                SafeFiles.copy(input, output, 256L * 1024 * 1024); output.close(); epub(temporary);
            } finally { temporary.delete(); }
        }
    }
}
