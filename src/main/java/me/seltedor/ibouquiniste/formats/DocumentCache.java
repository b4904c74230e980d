/*
 * Saves a parsed book as a binary record and loads it back only when the record still matches the
 * source file. The record starts with a magic number, a format version, the source length and
 * modification time, and the file name, followed by the book's fields in a fixed order that read
 * and write must both follow. Any mismatch, corruption or missing file makes read return null
 * rather than throw. File paths are stored relative to the source's canonical parent directory and
 * are resolved there again on read. write builds a temp file and moves it atomically into place.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import me.seltedor.ibouquiniste.core.BookDocument;

/** Persists a parsed document and checks it against its source file when read back. */
public final class DocumentCache {
    /**
     * MAX_ITEMS caps every list count and every table-of-contents level that read will accept.
     */
    private static final int MAGIC = 0x49424348, MAX_ITEMS = 100_000;
    private static final int VERSION = 8;

    /**
     * pdb, prc, epub and mobi records use version 9, and all others use VERSION 8; for example,
     * "book.epub" gives 9, so its older records no longer match in read.
     */
    private static int version(String name) {
        return switch (SafeFiles.extension(name)) {
            case "pdb", "prc", "epub", "mobi" -> 9;
            case "fb2", "zip" -> VERSION;
            default -> VERSION;
        };
    }

    public static BookDocument read(File cache, File source, String name) {
        return read(cache, source, name, version(name));
    }

    /**
     * Lets an epub record still written under format 8 be loaded, for callers that can use it; any
     * other extension gives null.
     */
    public static BookDocument previousEpub(File cache, File source, String name) {
        return SafeFiles.extension(name).equals("epub") ? read(cache, source, name, 8) : null;
    }

    private static BookDocument read(File cache, File source, String name, int version) {
        // Files larger than 256 MiB are rejected before they are opened.
        if (!cache.isFile() || cache.length() > 256L << 20) return null;
        try (var in = new DataInputStream(new BufferedInputStream(new FileInputStream(cache)))) {
            if (in.readInt() != MAGIC || in.readInt() != version || in.readLong() != source.length() ||
                    in.readLong() != source.lastModified() || !string(in).equals(name)) return null;
            File root = source.getParentFile().getCanonicalFile();
            var book = new BookDocument();
            book.original = source;
            book.kind = BookDocument.Kind.valueOf(string(in));
            book.title = string(in);
            book.author = string(in);
            book.language = string(in);
            book.format = string(in);
            book.description = string(in);
            book.cover = file(root, string(in));
            // Java evaluates the arguments left to right, so the four strings are read in the same
            // order write emits them.
            for (int i = count(in); i-- > 0; )
                book.chapters.add(new BookDocument.Chapter(string(in), string(in), string(in), string(in)));
            for (int i = count(in); i-- > 0; ) {
                String title = string(in);
                int chapter = in.readInt(), offset = in.readInt();
                // A chapter index is checked against the chapter list only for TEXT books.
                if (chapter < 0 || book.kind == BookDocument.Kind.TEXT &&
                        chapter >= book.chapters.size() || offset < 0) return null;
                var toc = new BookDocument.Toc(title, chapter, offset,
                        version(name) >= 5 ? in.readInt() : 0);
                if (toc.level() < 0 || toc.level() > MAX_ITEMS) return null;
                book.contents.add(toc);
            }
            for (int i = count(in); i-- > 0; ) {
                File image = file(root, string(in));
                if (image == null) return null;
                book.images.add(image);
            }
            for (int i = count(in); i-- > 0; ) {
                String key = string(in);
                File resource = file(root, string(in));
                if (resource == null) return null;
                book.resources.put(key, resource);
            }
            for (int i = count(in); i-- > 0; ) book.notes.put(string(in), string(in));
            // Trailing bytes reject the record, and a TEXT book must have at least one chapter.
            return in.read() == -1 && (book.kind != BookDocument.Kind.TEXT || !book.chapters.isEmpty()) ? book : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static void write(File cache, File source, String name, BookDocument book) {
        File temp = null;
        try {
            File root = source.getParentFile().getCanonicalFile();
            // The temp file is created next to the cache so that the atomic move stays within one
            // directory.
            temp = File.createTempFile("parsed-", ".part", cache.getParentFile());
            try (var out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(temp)))) {
                out.writeInt(MAGIC);
                out.writeInt(version(name));
                out.writeLong(source.length());
                out.writeLong(source.lastModified());
                string(out, name);
                string(out, book.kind.name());
                string(out, book.title);
                string(out, book.author);
                string(out, book.language);
                string(out, book.format);
                string(out, book.description);
                // A null cover is written as an empty string, which file turns back into null.
                string(out, relative(root, book.cover));
                out.writeInt(book.chapters.size());
                for (var chapter : book.chapters) {
                    string(out, chapter.title());
                    string(out, chapter.html());
                    string(out, chapter.text());
                    string(out, chapter.source());
                }
                out.writeInt(book.contents.size());
                for (var toc : book.contents) {
                    string(out, toc.title());
                    out.writeInt(toc.chapter());
                    out.writeInt(toc.offset());
                    if (version(name) >= 5) out.writeInt(toc.level());
                }
                out.writeInt(book.images.size());
                for (File image : book.images) string(out, relative(root, image));
                out.writeInt(book.resources.size());
                for (var resource : book.resources.entrySet()) {
                    string(out, resource.getKey());
                    string(out, relative(root, resource.getValue()));
                }
                out.writeInt(book.notes.size());
                for (var note : book.notes.entrySet()) {
                    string(out, note.getKey());
                    string(out, note.getValue());
                }
            }
            // Output over the read limit is never moved into place, so read cannot be handed a
            // file it would refuse anyway.
            if (temp.length() <= 256L << 20) Files.move(temp.toPath(), cache.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignore) {
        } finally {
            // After a successful move the temp file no longer exists; after any failure this
            // deletes the partial file and leaves an earlier cache as it was.
            if (temp != null) temp.delete();
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > MAX_ITEMS) throw new IOException("Invalid cache count");
        return count;
    }

    private static String string(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Each string is capped at 24 MiB and at the byte count the stream reports as available,
        // so a corrupt length fails before any allocation.
        if (length < 0 || length > 24 << 20 || length > in.available())
            throw new IOException("Invalid cache string");
        byte[] data = new byte[length];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void string(DataOutputStream out, String value) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    private static String relative(File root, File file) throws IOException {
        if (file == null) return "";
        var base = root.toPath();
        var path = file.getCanonicalFile().toPath();
        // Paths are compared after canonicalisation, so a resource reached through ".." or a link
        // that leaves the book directory makes write abandon the cache.
        if (!path.startsWith(base)) throw new IOException("Cache resource outside book");
        return base.relativize(path).toString();
    }

    private static File file(File root, String relative) throws IOException {
        if (relative.isEmpty()) return null;
        File file = new File(root, relative).getCanonicalFile();
        // A stored path must resolve inside the root to an existing regular file; otherwise the
        // IOException makes read return null.
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile())
            throw new IOException("Missing cache resource");
        return file;
    }

    private DocumentCache() {}
}
