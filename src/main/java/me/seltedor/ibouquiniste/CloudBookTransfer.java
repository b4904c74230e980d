/*
 * Downloads one remote book into the local library through BookStore, checks the received body
 * against the remote checksum, then lays cloud title and author over the parsed metadata and
 * records any archive import errors. The shorter overloads fill in a no-op checkpoint, a no-op
 * commit and an empty account. The checkpoint runs before the store opens, after the body arrives
 * and again during verification, so a cancelled transfer can be aborted at each of those stages.
 * The book is read back from the store after any rename, so the result shows the final metadata.
 */
package me.seltedor.ibouquiniste;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import me.seltedor.ibouquiniste.formats.BookParser;
import me.seltedor.ibouquiniste.formats.Fb2Validation;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

final class CloudBookTransfer {
    /**
     * Implementations abort the transfer by throwing; the exception reaches the caller of
     * download.
     */
    @FunctionalInterface interface Checkpoint { void check() throws Exception; }
    private CloudBookTransfer() {}
    static BookStore.Imported download(Context context, CloudClient cloud, CloudClient.RemoteBook remote, Http.Progress progress) throws Exception {
        return download(context, cloud, remote, progress, () -> {});
    }
    static BookStore.Imported download(Context context, CloudClient cloud, CloudClient.RemoteBook remote, Http.Progress progress, Checkpoint checkpoint) throws Exception {
        return download(context, cloud, remote, progress, checkpoint, () -> {});
    }
    static BookStore.Imported download(Context context, CloudClient cloud, CloudClient.RemoteBook remote, Http.Progress progress, Checkpoint checkpoint, Runnable commit) throws Exception {
        return download(context, cloud, "", remote, progress, checkpoint, commit);
    }
    static BookStore.Imported download(Context context, CloudClient cloud, String account, CloudClient.RemoteBook remote, Http.Progress progress, Checkpoint checkpoint, Runnable commit) throws Exception {
        // Checked before BookStore is opened, so a transfer that is already cancelled never
        // touches the store.
        checkpoint.check();
        try (BookStore store = new BookStore(context)) {
            BookStore.Imported imported = store.importDownloadedBook(remote.filename(), output -> {
                cloud.download(account, remote.md5(), output, progress);
                progress.bodyComplete();
                checkpoint.check();
                // Commit runs only after the full body has been written and the checkpoint has
                // passed again.
                commit.run();
            }, actual -> {
                checkpoint.check();
                // The comparison ignores case, so upper-case and lower-case hex digests of the
                // same value still match.
                if (!actual.equalsIgnoreCase(remote.md5())) throw new IOException(context.getString(R.string.cloud_integrity_error));
            });
            BookStore.Book book = imported.book();
            // Duplicates keep the metadata they already have, and zip archives are never renamed.
            if (!imported.duplicate() && !remote.format().equals("zip")) {
                // For mobi, prc and pdb, a cloud title of 32 to 64 hex characters that only
                // repeats the title derived from the filename is ignored, and the title parsed
                // from the book is kept.
                boolean metadataTitle = Set.of("mobi", "prc", "pdb").contains(book.format())
                        && remote.title().matches("(?i)[a-f0-9]{32,64}")
                        && remote.title().equals(BookParser.filenameTitle(remote.filename()));
                // Title and author are chosen independently: each cloud value is used only when
                // cloudMetadata accepts it.
                store.rename(book.id(), cloudMetadata(remote.title()) && !metadataTitle ? remote.title() : book.title(), cloudMetadata(remote.author()) ? remote.author() : book.author());
            }
            if (!imported.errors().isEmpty()) {
                ContentValues error = new ContentValues();
                error.put("book_id", book.id());
                error.put("message", String.join("\n", imported.errors()));
                // Conflicting rows are replaced rather than rejected, so importing the same book
                // again rewrites its error text.
                store.getWritableDatabase().insertWithOnConflict("archive_error", null, error, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // The book is re-read by id so the returned record includes the rename above.
            return new BookStore.Imported(store.get(book.id()), imported.duplicate(), imported.count(), imported.errors());
        }
    }

    // Cloud metadata is used only when it is neither blank nor "Unknown".
    private static boolean cloudMetadata(String value) {
        return !value.isBlank() && !"Unknown".equalsIgnoreCase(value);
    }
    // Validations are serialized across callers.
    static synchronized void validateFb2(File source) throws Exception {
        // The whole file is read into memory before it is validated.
        Fb2Validation.validate(Files.readAllBytes(source.toPath()));
    }
}
