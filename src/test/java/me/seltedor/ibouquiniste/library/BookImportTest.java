/*
 * Imports a plain text, an FB2 and an EPUB book built here through BookStore, then reads each back
 * from the library: its row's title and author, and the text of its loaded document. An EPUB's
 * contents and stylesheets must not stop its import.
 */
package me.seltedor.ibouquiniste.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.seltedor.ibouquiniste.core.BookDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookImportTest {
    private final BookStore store = new BookStore(RuntimeEnvironment.getApplication());

    /** Imports the bytes, then checks the stored title and author and the loaded text. */
    private void imported(byte[] bytes, String filename, String title, String author, String text) throws Exception {
        long id = store.importBook(new ByteArrayInputStream(bytes), filename).book().id();
        BookStore.Book book = store.get(id);
        assertEquals(title, book.title());
        assertEquals(author, book.author());
        StringBuilder loaded = new StringBuilder();
        for (var chapter : store.load(book).chapters) loaded.append(chapter.text()).append('\n');
        assertTrue(loaded.toString(), loaded.toString().contains(text));
    }

    /** Not UTF-8, so the text is read as windows-1251; the title comes from the file name. */
    @Test public void plainText() throws Exception {
        imported("Первая строка\nВторая строка\n".getBytes(Charset.forName("windows-1251")),
                "Заметки.txt", "Заметки", "", "Вторая строка");
    }

    @Test public void fictionBook() throws Exception {
        String fb2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FictionBook xmlns=\"http://www.gribuna.com/fb2\">"
                + "<description><title-info><author><first-name>Анна</first-name><last-name>Петрова</last-name></author>"
                + "<book-title>Сад</book-title><lang>ru</lang></title-info></description>"
                + "<body><section><title><p>Глава</p></title><p>Утром в саду было тихо.</p></section></body></FictionBook>";
        imported(fb2.getBytes(StandardCharsets.UTF_8), "garden.fb2", "Сад", "Анна Петрова", "Утром в саду было тихо.");
    }

    @Test public void epub() throws Exception {
        imported(epub("", "<head><title>One</title></head><body><h1>One</h1><p>The lamp turned all night.</p></body>"),
                "lighthouse.epub", "The Lighthouse", "Jane Doe", "The lamp turned all night.");
    }

    /**
     * A contents link to an outside address is left out and a stylesheet's broken selector is
     * skipped, instead of failing the import; a later single rule beats an earlier grouped one.
     */
    @Test public void epubWithOutsideLinkAndBrokenSelector() throws Exception {
        var bytes = epub("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"css\" href=\"Text/style.css\" media-type=\"text/css\"/>",
                "<head><title>One</title><link rel=\"stylesheet\" href=\"style.css\"/></head>"
                        + "<body><h1>One</h1><p>The lamp turned all night.</p></body>",
                "OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                        + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><ol>"
                        + "<li><a href=\"Text/one.xhtml\">Opening</a></li><li><a href=\"https://books.example/more\">More</a></li>"
                        + "</ol></nav></body></html>",
                "OEBPS/Text/style.css", "h1, p { text-align: center } p { text-align: right } p[class { color: red }");
        var document = store.load(store.importBook(new ByteArrayInputStream(bytes), "lighthouse.epub").book());
        assertEquals(List.of("Opening"), document.contents.stream().map(BookDocument.Toc::title).toList());
        String html = document.chapters.get(0).html();
        assertTrue(html, html.contains("style=\"text-align:right;\">The lamp"));
    }

    /** An EPUB with one chapter, Text/one.xhtml, holding the given head and body, plus more items and files. */
    private static byte[] epub(String items, String chapter, String... files) throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"3.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>The Lighthouse</dc:title>"
                    + "<dc:creator>Jane Doe</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"Text/one.xhtml\" media-type=\"application/xhtml+xml\"/>" + items + "</manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "OEBPS/Text/one.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                    + chapter + "</html>");
            for (int index = 0; index < files.length; index += 2) put(zip, files[index], files[index + 1]);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
