/*
 * Unpacks supported book files from a ZIP archive into temporary files, checking names, sizes and
 * CRCs, and validating each one through NativeBookPolicy. extractAll gathers every good book into
 * a Batch and turns each bad entry into an error line instead of stopping. extract accepts only
 * archives with exactly one book and no errors. Temporary files belong to the returned records
 * until they are closed.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipFile;

import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.NativeBookPolicy;

public final class ArchiveOriginal {
    private ArchiveOriginal() {}

    public static Extracted extract(File archive, File tempDir) throws IOException {
        var batch = extractAll(archive, tempDir);
        // The batch is closed before throwing so that the temporary files it has extracted are
        // deleted.
        if (batch.books().size() != 1 || !batch.errors().isEmpty()) { batch.close(); throw new IOException("Legacy archive reading history has several books"); }
        return batch.books().get(0);
    }

    public static Batch extractAll(File archive, File tempDir) throws IOException {
        List<Extracted> books = new ArrayList<>(); List<String> errors = new ArrayList<>(); int entries = 0, native_ = 0; long total = 0;
        try (var zip = new ZipFile(archive)) {
            var names = new HashSet<String>(); var enumeration = zip.entries(); while (enumeration.hasMoreElements()) {
                // Backslashes become slashes before any name check, and every entry, directories
                // included, counts toward the 10000-entry limit.
                var entry = enumeration.nextElement(); var name = entry.getName().replace('\\', '/'); if (++entries > 10000) throw new IOException("Archive contains too many files");
                if (entry.isDirectory() || !NativeBookPolicy.FORMATS.contains(SafeFiles.extension(name))) continue; native_++; File temp = null;
                try {
                    // Reject duplicate, absolute and parent-relative entry names
                    if (!names.add(name) || name.startsWith("/") || name.matches("^[A-Za-z]:.*") || java.util.Arrays.asList(name.split("/")).contains(".."))
                        throw new IOException("Unsafe book filename"); if (entry.getSize() <= 0 || entry.getSize() > 268435456L) throw new IOException("Expanded book size exceeds limit");
                    // Each entry may be up to 256 MiB and the running total is capped at 256 MiB
                    // too; total grows before it is checked, so once two 200 MiB entries push it
                    // to 400 MiB, that entry and every later one are rejected.
                    total += Math.max(0, entry.getSize()); if (total > 268435456L) throw new IOException("Expanded book size exceeds limit");
                    // The CRC is computed during the copy itself, so the file is not read a second
                    // time.
                    temp = File.createTempFile("native-", ".part", tempDir); CRC32 crc = new CRC32(); try (var in = new CheckedInputStream(zip.getInputStream(entry), crc);
                         var out = new FileOutputStream(temp)) { SafeFiles.copy(in, out, 268435456L); }
                    // Both the copied length and the CRC must match what the archive declares for
                    // the entry.
                    if (temp.length() != entry.getSize() || crc.getValue() != entry.getCrc()) throw new IOException("Book archive checksum mismatch");
                    // The displayed name is the last path segment with control characters removed,
                    // and its extension drives validation.
                    String shown = name.substring(name.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}]", ""); NativeBookPolicy.validate(temp, SafeFiles.extension(shown), shown);
                    // Setting temp to null hands ownership to the list, so the error handlers
                    // below do not delete an accepted file.
                    books.add(new Extracted(temp, shown, name)); temp = null;
                } catch (IOException | RuntimeException e) {
                    // A failure in one entry is logged, recorded as a line with the entry name,
                    // its upper-cased extension and the message, and extraction moves on.
                    DetailLog.failure(DetailLog.Op.ARCHIVE, e); errors.add(name + " — не удалось прочитать книжный формат " + SafeFiles.extension(name).toUpperCase(java.util.Locale.ROOT) + ": " + (e.getMessage() == null ? "Invalid book format" : e.getMessage())); if (temp != null) SafeFiles.removeTemporary(temp);
                } catch (Throwable t) {
                    if (temp != null) SafeFiles.removeTemporary(temp);
                    throw t;
                }
            }
            if (native_ == 0) errors.add("Archive contains no supported book files");
            DetailLog.event(DetailLog.Op.ARCHIVE, DetailLog.Stage.COMPLETE, Map.of(DetailLog.Field.COUNT, (long) entries,
                    DetailLog.Field.IMPORTED, (long) books.size(), DetailLog.Field.REJECTED, (long) errors.size()));
            // The returned lists are unmodifiable copies.
            return new Batch(List.copyOf(books), List.copyOf(errors));
        } catch (IOException | RuntimeException e) {
            // On an archive-level failure, every file extracted so far is deleted, and any cleanup
            // error is attached to the original exception as suppressed.
            try { new Batch(books, errors).close(); } catch (IOException cleanup) { e.addSuppressed(cleanup); } DetailLog.failure(DetailLog.Op.ARCHIVE, e); throw e;
        }
    }

    /**
     * filename is the cleaned display name and entryName is the normalized path inside the
     * archive; closing deletes the temporary file.
     */
    public record Extracted(File file, String filename, String entryName) implements AutoCloseable {
        @Override public void close() throws IOException { SafeFiles.removeTemporary(file); }
    }
    public record Batch(List<Extracted> books, List<String> errors) implements AutoCloseable {
        /**
         * Every book is closed even when some closes fail; the first failure is thrown, with later
         * ones suppressed on it.
         */
        @Override public void close() throws IOException { IOException first = null; for (var book : books) try { book.close(); } catch (IOException e) { if (first == null) first = e; else first.addSuppressed(e); } if (first != null) throw first; }
    }
}
