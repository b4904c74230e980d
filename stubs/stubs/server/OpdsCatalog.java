/*
 * Stands in for OPDS catalogs: https://opds.example/opds and the built-in catalogs of
 * CatalogStore (www.gutenberg.org/ebooks/search.opds/, ru.anarchistlibraries.net/opds,
 * theanarchistlibrary.org/opds), which all serve this one catalog. It makes its books as real
 * files at start (EPUB, FB2 and plain text of each) and answers a navigation feed, acquisition
 * feeds of PAGE entries with a rel="next" link while more remain (all books, or one language),
 * an OpenSearch description, a search that filters by title and author, and the files themselves
 * under /files/. Every link is relative, so each host's feeds lead back to the same host.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers every host it serves with the same catalog of five fixed books, three in English and two
 * in Russian, and builds their EPUB, FB2 and text files in memory when it is constructed. The real
 * catalogs whose hosts it covers list their own collections instead, so results here never depend
 * on which of those hosts was asked.
 */
final class OpdsCatalog {
    static final int PAGE = 2;
    private static final String ACQUISITION = "application/atom+xml;profile=opds-catalog;kind=acquisition";

    /** A book of the catalog; its files are named by id. */
    private record Book(String id, String title, String author, String language, String summary,
            List<String> paragraphs) {}

    private static final List<Book> BOOKS = List.of(
        new Book("lighthouse", "The Lighthouse Keeper", "Mara Ellison", "en",
            "A keeper counts the ships that pass one winter.",
            List.of("Every evening the keeper climbed the ninety steps and lit the lamp.",
                "In January he counted eleven ships, and each of them answered his light.")),
        new Book("river-stones", "Notes on River Stones", "Tomas Verlaine", "en",
            "Short essays on the stones of one small river.",
            List.of("A river stone keeps the shape of every flood that turned it.",
                "The smallest stones travel farthest, and they arrive last.")),
        new Book("winter-garden", "A Winter Garden", "Ada Finch", "en",
            "What grows in a garden when the snow lies on it.",
            List.of("Under the snow the soil stays warm enough for roots.",
                "By March the first green shows at the edge of the path.")),
        new Book("wind-song", "Песня ветра", "Иван Луговой", "ru",
            "Повесть о ветре, который искал своё поле.",
            List.of("Ветер пришёл с севера и остановился у старой мельницы.",
                "Мельник открыл окно и услышал, как ветер поёт.")),
        new Book("north-letters", "Северные письма", "Анна Берёзова", "ru",
            "Письма из северного посёлка к сестре в город.",
            List.of("Здесь темнеет рано, но звёзды видны до самого горизонта.",
                "Пиши мне чаще: почта приходит раз в неделю.")));

    /** File name to its bytes, made once at start. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final String updated = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();

    OpdsCatalog() throws IOException {
        for (Book book : BOOKS) {
            files.put(book.id() + ".epub", epub(book));
            files.put(book.id() + ".fb2", fb2(book).getBytes(StandardCharsets.UTF_8));
            files.put(book.id() + ".txt", txt(book).getBytes(StandardCharsets.UTF_8));
        }
    }

    Reply handle(Call call) {
        String path = call.path();
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            byte[] file = files.get(name);
            return file == null ? Reply.missing() : new Reply(200, type(name), file);
        }
        return switch (path) {
            case "/opds", "/opds/", "/ebooks/search.opds", "/ebooks/search.opds/" ->
                feed(navigation(call.host()));
            case "/opds/all" -> acquisition(call, "All books", "/opds/all?"
                + (call.param("language").isEmpty() ? "" : "language=" + call.param("language") + "&"),
                book -> call.param("language").isEmpty()
                    || book.language().equals(call.param("language")));
            case "/opds/search" -> acquisition(call, "Search: " + call.param("q"),
                "/opds/search?q=" + URLEncoder.encode(call.param("q"), StandardCharsets.UTF_8) + "&",
                book -> (book.title() + "\n" + book.author()).toLowerCase(Locale.ROOT)
                    .contains(call.param("q").toLowerCase(Locale.ROOT)));
            case "/opds/opensearch.xml" -> new Reply(200,
                "application/opensearchdescription+xml; charset=utf-8", ("<?xml version=\"1.0\" "
                + "encoding=\"UTF-8\"?>\n<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
                + "<ShortName>Stand-in catalog</ShortName><Description>Search by title or author"
                + "</Description><Url type=\"" + ACQUISITION
                + "\" template=\"/opds/search?q={searchTerms}&amp;page={startPage?}\"/>"
                + "</OpenSearchDescription>\n").getBytes(StandardCharsets.UTF_8));
            default -> Reply.missing();
        };
    }

    private static String type(String name) {
        if (name.endsWith(".epub")) return "application/epub+zip";
        if (name.endsWith(".fb2")) return "application/x-fictionbook+xml";
        return "text/plain; charset=utf-8";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    private static Reply feed(String xml) {
        return new Reply(200, "application/atom+xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The feed element with its title, id, dates and feed-level links, before the entries. */
    private String head(String id, String title, String self) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" "
            + "xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">\n"
            + "<id>" + escape(id) + "</id><title>" + escape(title) + "</title><updated>" + updated
            + "</updated>\n<link rel=\"self\" href=\"" + escape(self) + "\"/>"
            + "<link rel=\"start\" href=\"/opds\" type=\"application/atom+xml;profile=opds-catalog;kind=navigation\"/>"
            + "<link rel=\"search\" href=\"/opds/opensearch.xml\" type=\"application/opensearchdescription+xml\"/>\n";
    }

    private String navigation(String host) {
        StringBuilder xml = new StringBuilder(head("urn:stand-in:opds:" + host,
            "Stand-in catalog (" + host + ")", "/opds"));
        String[][] sections = {{"all", "All books", "/opds/all"},
            {"en", "Books in English", "/opds/all?language=en"},
            {"ru", "Книги на русском", "/opds/all?language=ru"}};
        for (String[] section : sections) {
            xml.append("<entry><id>urn:stand-in:opds:section:").append(section[0])
                .append("</id><title>").append(escape(section[1])).append("</title><updated>")
                .append(updated).append("</updated><link rel=\"subsection\" href=\"")
                .append(escape(section[2])).append("\" type=\"").append(ACQUISITION)
                .append("\"/></entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    /** A page (the page parameter, from 1) of the books that match, with next while more remain. */
    private Reply acquisition(Call call, String title, String base,
            java.util.function.Predicate<Book> filter) {
        List<Book> matching = new ArrayList<>();
        for (Book book : BOOKS) if (filter.test(book)) matching.add(book);
        int page = call.param("page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(call.param("page")));
        StringBuilder xml = new StringBuilder(head("urn:stand-in:opds:" + base + "page=" + page,
            title, base + "page=" + page));
        if (page * PAGE < matching.size()) {
            xml.append("<link rel=\"next\" href=\"").append(escape(base + "page=" + (page + 1)))
                .append("\" type=\"").append(ACQUISITION).append("\"/>\n");
        }
        for (Book book : matching.subList(Math.min(matching.size(), (page - 1) * PAGE),
                Math.min(matching.size(), page * PAGE))) {
            xml.append("<entry><id>urn:stand-in:opds:book:").append(book.id()).append("</id><title>")
                .append(escape(book.title())).append("</title><updated>").append(updated)
                .append("</updated><author><name>").append(escape(book.author()))
                .append("</name></author><dc:language>").append(book.language())
                .append("</dc:language><summary>").append(escape(book.summary())).append("</summary>");
            for (String format : List.of("epub", "fb2", "txt")) {
                xml.append("<link rel=\"http://opds-spec.org/acquisition/open-access\" href=\"/files/")
                    .append(book.id()).append('.').append(format).append("\" type=\"")
                    .append(type(book.id() + "." + format)).append("\"/>");
            }
            xml.append("</entry>\n");
        }
        return feed(xml.append("</feed>\n").toString());
    }

    private static String txt(Book book) {
        return book.title() + "\n" + book.author() + "\n\n" + String.join("\n\n", book.paragraphs()) + "\n";
    }

    private static String fb2(Book book) {
        int space = book.author().indexOf(' ');
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" "
            + "xmlns:l=\"http://www.w3.org/1999/xlink\">\n<description><title-info><genre>prose</genre>"
            + "<author><first-name>" + escape(book.author().substring(0, space)) + "</first-name>"
            + "<last-name>" + escape(book.author().substring(space + 1)) + "</last-name></author>"
            + "<book-title>" + escape(book.title()) + "</book-title><annotation><p>"
            + escape(book.summary()) + "</p></annotation><lang>" + book.language() + "</lang>"
            + "</title-info><document-info><author><nickname>stand-in</nickname></author>"
            + "<id>" + book.id() + "</id><version>1.0</version></document-info></description>\n"
            + "<body><title><p>" + escape(book.title()) + "</p></title><section>");
        for (String paragraph : book.paragraphs()) xml.append("<p>").append(escape(paragraph)).append("</p>");
        return xml.append("</section></body>\n</FictionBook>\n").toString();
    }

    /** An EPUB 2 container: the stored mimetype first, then container, package, NCX and text. */
    private static byte[] epub(Book book) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            zip.closeEntry();
            String title = escape(book.title());
            StringBuilder text = new StringBuilder();
            for (String paragraph : book.paragraphs()) text.append("<p>").append(escape(paragraph)).append("</p>\n");
            Map<String, String> entries = new java.util.LinkedHashMap<>();
            entries.put("META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" "
                + "media-type=\"application/oebps-package+xml\"/></rootfiles></container>\n");
            entries.put("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">"
                + "urn:stand-in:" + book.id() + "</dc:identifier><dc:title>" + title + "</dc:title>"
                + "<dc:creator>" + escape(book.author()) + "</dc:creator><dc:language>"
                + book.language() + "</dc:language></metadata><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "</manifest><spine toc=\"ncx\"><itemref idref=\"text\"/></spine></package>\n");
            entries.put("OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head>"
                + "<meta name=\"dtb:uid\" content=\"urn:stand-in:" + book.id() + "\"/></head>"
                + "<docTitle><text>" + title + "</text></docTitle><navMap><navPoint id=\"p1\" "
                + "playOrder=\"1\"><navLabel><text>" + title + "</text></navLabel>"
                + "<content src=\"text.xhtml\"/></navPoint></navMap></ncx>\n");
            entries.put("OEBPS/text.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1>\n" + text + "</body></html>\n");
            for (Map.Entry<String, String> file : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
