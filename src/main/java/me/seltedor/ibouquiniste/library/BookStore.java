/*
 * Maintains the on-device book library in two parts: a SQLite database and one directory per book
 * under files/books. The database holds book rows, reading positions, bookmarks and quotes, and
 * cloud-sync bookkeeping. Each book directory holds the original file, the parsed cache, resources
 * and a cover. An import stages its input in a .part file, hashes it, deduplicates by SHA-256,
 * parses it and renders a cover, moves it into place, then inserts the row in a transaction and
 * signals LibraryChanges. Every local edit of a position or mark raises a per-kind change stamp in
 * seconds, and the cloud methods apply remote state only while that stamp still equals the one
 * they read. On the first writable open per process, onOpen removes abandoned temporaries and
 * converts legacy zip rows into native books. Static locks keyed by the root directory serialize
 * database opens, that sweep and all imports across every instance.
 */
package me.seltedor.ibouquiniste.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.BookFilename;
import me.seltedor.ibouquiniste.core.CloudBookId;
import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.NativeBookPolicy;
import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.djvu.DjvuDocument;
import me.seltedor.ibouquiniste.formats.ArchiveOriginal;
import me.seltedor.ibouquiniste.formats.BookParser;
import me.seltedor.ibouquiniste.formats.DocumentCache;
import me.seltedor.ibouquiniste.formats.EpubTextRepair;
import me.seltedor.ibouquiniste.formats.IndexedPageSource;
import me.seltedor.ibouquiniste.formats.InvalidBookException;
import me.seltedor.ibouquiniste.formats.SafeFiles;

/**
 * Serves as both the SQLiteOpenHelper and the file store, so schema, migrations and on-disk layout
 * live together; all paths derive from root plus a row's storage key.
 */
public final class BookStore extends SQLiteOpenHelper {
    /**
     * Membership state values stored in cloud_membership.state: LINKED for identities present in
     * an accepted snapshot and DELETE_PENDING when a deletion is remembered; identities absent from
     * the snapshot get 0.
     */
    public static final int DELETED = 3;
    public static final int DELETE_PENDING = 2;
    public static final int LINKED = 1;
    public static final int UNCLASSIFIED = 4;
    public static final int UPLOAD_PENDING = 5;
    /**
     * Library directory files/books; every book lives in a child named by its storage key, and
     * removeOwnedTree refuses any path outside it.
     */
    private final File root;
    /**
     * Per-root monitor for the one-time recovery in onOpen; static and keyed by File path so
     * separate BookStore instances on the same root share it.
     */
    private static final Map<File, Object> importLocks = new ConcurrentHashMap<>();
    /**
     * Roots whose recovery sweep has finished in this process; onCreate and onUpgrade drop the
     * root so a new or migrated schema is swept again.
     */
    private static final Set<File> recoveredRoots = ConcurrentHashMap.newKeySet();
    /**
     * Per-root monitor serializing imports and the welcome check, so two instances cannot insert
     * the same SHA-256 row or place files into the same directory at once.
     */
    private static final Map<File, Object> importWriters = new ConcurrentHashMap<>();
    /**
     * Per-root monitor held while SQLiteOpenHelper actually opens or upgrades the database,
     * keeping concurrent instances from racing on creation or migration.
     */
    private static final Map<File, Object> databaseOpens = new ConcurrentHashMap<>();
    /**
     * Maps stored SHA-256 keys of previously bundled guide books to asset paths; such books are
     * read and exported from the app assets instead of their stored original.
     */
    private static final Map<String, String> legacyWelcomeAssets = Map.of(
            "b7fdfdf1320c602f678df1037c8753ef2ca0777768dff257d174cbffe1963d60",
            "welcome/ReadMe-en.fb2",
            "e8c3c25fe5e1d84924c4a8efc6e74ede83753dced2a3e48e49b4a23bd0bd0cb6",
            "welcome/ReadMe-ru.fb2");
    private final Context context;
    /**
     * Last handle returned by an open; only used to choose the fast path that skips the shared
     * per-root lock.
     */
    private SQLiteDatabase openedDatabase;

    public BookStore(Context context) {
        // Database file ibouquiniste.db at schema version 9; raising the version requires a
        // matching step in onUpgrade and in onCreate.
        super(context.getApplicationContext(), "ibouquiniste.db", null, 9);
        // Keeps only the application context, so a store held beyond an Activity does not keep
        // that Activity alive.
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "books");
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Fast path: once a writable handle is open, the helper returns it without reopening, so
        // the cross-instance lock is unnecessary.
        if (openedDatabase != null && openedDatabase.isOpen() && !openedDatabase.isReadOnly())
            return super.getWritableDatabase();
        // The first open takes the per-root lock because it may run onCreate, onUpgrade and the
        // onOpen recovery sweep.
        synchronized (databaseOpens.computeIfAbsent(root, file -> new Object())) {
            return openedDatabase = super.getWritableDatabase();
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Any open handle, writable or not, serves reads, so only a closed or missing one goes
        // through the shared lock.
        if (openedDatabase != null && openedDatabase.isOpen())
            return super.getReadableDatabase();
        synchronized (databaseOpens.computeIfAbsent(root, file -> new Object())) {
            return openedDatabase = super.getReadableDatabase();
        }
    }

    @Override public void onConfigure(SQLiteDatabase db) {
        // Needed for the ON DELETE CASCADE clauses: deleting a books row removes its marks,
        // cloud_sync, archive_original and archive_error rows only with foreign keys on.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // A fresh schema has never been swept, so the process-wide marker for this root is cleared
        // before onOpen runs.
        recoveredRoots.remove(root);
        // Column order here is load-bearing: row() reads columns 0 through 13 by position, so new
        // columns must be appended later, never inserted before opened.
        db.execSQL("CREATE TABLE books(id INTEGER PRIMARY KEY, md5 TEXT NOT NULL, "
                + "sha256 TEXT UNIQUE NOT NULL, filename TEXT NOT NULL, "
                + "title TEXT NOT NULL, author TEXT NOT NULL, format TEXT NOT NULL, "
                + "cover TEXT NOT NULL DEFAULT '', chapter INTEGER NOT NULL DEFAULT 0, "
                + "offset INTEGER NOT NULL DEFAULT 0, progress REAL NOT NULL DEFAULT 0, "
                + "is_read INTEGER NOT NULL DEFAULT 0, added INTEGER NOT NULL, "
                + "opened INTEGER NOT NULL DEFAULT 0, "
                + "description TEXT NOT NULL DEFAULT '', "
                + "metadata_version INTEGER NOT NULL DEFAULT 0, "
                + "cloud_md5 TEXT NOT NULL DEFAULT '',"
                + "source_text_version INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE marks(id INTEGER PRIMARY KEY, "
                + "book_id INTEGER NOT NULL REFERENCES books(id) ON DELETE CASCADE, "
                + "kind TEXT NOT NULL, chapter INTEGER NOT NULL, offset INTEGER NOT NULL, "
                + "text TEXT NOT NULL, note TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX marks_book ON marks(book_id)");
        // Fresh installs run the same helpers as upgrades, so both paths end with identical
        // tables; the ALTERs inside them append columns after the CREATE list.
        createSync(db);
        createMembership(db);
        createArchiveMigration(db);
        createAnnotationQuarantine(db);
        // A fresh install starts with completed=0, so ensureWelcome will import the guide once.
        createWelcomeState(db, false);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgraded schema may contain new zip rows or tables to sweep, so recovery runs again
        // on this open.
        recoveredRoots.remove(root);
        // Steps are cumulative and ordered: a database at version 1 runs every block, one at
        // version 8 runs only the last.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE books ADD COLUMN description TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE books ADD COLUMN metadata_version INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE books ADD COLUMN cloud_md5 TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 4) {
            createSync(db);
            // Seeds the new position stamp from the last-opened time, converting milliseconds to
            // seconds; for example opened=1500000 gives 1500.0. Books still at chapter 0, offset 0
            // keep stamp 0.
            db.execSQL("UPDATE books SET position_changed=opened/1000.0 WHERE chapter<>0 OR offset<>0");
            // Seeds each mark-kind stamp with the newest mark's creation time in seconds, or 0
            // when the book has no marks of that kind; kind comes only from this fixed list, so
            // the concatenation is limited to two literals.
            for (String kind : List.of("bookmark", "quote"))
                db.execSQL("UPDATE books SET " + kind + "_changed=COALESCE("
                        + "(SELECT MAX(created)/1000.0 FROM marks WHERE book_id=books.id AND kind='"
                        + kind + "'),0)");
        }
        if (oldVersion < 5)
            createMembership(db);
        if (oldVersion < 6)
            createArchiveMigration(db);
        if (oldVersion < 7)
            createAnnotationQuarantine(db);
        if (oldVersion < 8)
            db.execSQL("ALTER TABLE books ADD COLUMN source_text_version INTEGER NOT NULL DEFAULT 0");
        if (oldVersion < 9)
            createWelcomeState(db, true);
    }

    private void createWelcomeState(SQLiteDatabase db, boolean installedGuideRecognized) {
        // CHECK(id=1) limits the table to a single row, which welcomeComplete reads and
        // completeWelcome flips.
        db.execSQL("CREATE TABLE welcome_state(id INTEGER PRIMARY KEY CHECK(id=1), completed INTEGER NOT NULL)");
        db.execSQL("INSERT INTO welcome_state VALUES(1,?)", new Object[]{installedGuideRecognized ? 1 : 0});
    }

    /**
     * Imports the bundled guide once per library; the state check runs before and again inside the
     * import lock, so concurrent callers import it at most once.
     */
    public synchronized void ensureWelcome(Locale locale) throws IOException {
        var database = getWritableDatabase();
        if (welcomeComplete(database)) return;
        synchronized (importWriters.computeIfAbsent(root, ignored -> new Object())) {
            if (welcomeComplete(database)) return;
            // Any language other than ru falls back to the English guide; for example a de locale
            // picks ReadMe-en.fb2.
            String name = "ReadMe-" + ("ru".equals(locale.getLanguage()) ? "ru" : "en") + ".fb2";
            try (var input = context.getAssets().open("welcome/" + name)) {
                // initializeWelcome=true makes the import set completed=1 in the same transaction
                // as the insert, or directly when the guide is already present as a duplicate.
                importStagedLocked(stageImport(input), name, true, true);
            }
        }
    }

    private boolean welcomeComplete(SQLiteDatabase database) throws IOException {
        try (var cursor = database.rawQuery("SELECT completed FROM welcome_state WHERE id=1", null)) {
            // A missing row means the schema was not initialized by onCreate or onUpgrade; it is
            // reported as an IOException rather than treated as incomplete.
            if (!cursor.moveToFirst()) throw new IOException("Missing welcome initialization state");
            return cursor.getInt(0) != 0;
        }
    }

    private void completeWelcome(SQLiteDatabase database) {
        database.execSQL("UPDATE welcome_state SET completed=1 WHERE id=1");
    }

    private void createAnnotationQuarantine(SQLiteDatabase db) {
        // One row per rejected remote annotation payload; the UNIQUE key lets isolateCloudMarks
        // find a repeat of the same conflict and raise its attempt count instead of inserting
        // again.
        db.execSQL("CREATE TABLE annotation_quarantine(id INTEGER PRIMARY KEY,"
                + "account TEXT NOT NULL,book_id INTEGER NOT NULL,book_sha TEXT NOT NULL,"
                + "book_title TEXT NOT NULL,kind TEXT NOT NULL,remote_stamp REAL NOT NULL,"
                + "local_stamp REAL NOT NULL,payload TEXT NOT NULL,payload_sha TEXT NOT NULL,"
                + "rejected INTEGER NOT NULL,attempts INTEGER NOT NULL,retry_after INTEGER NOT NULL,"
                + "active INTEGER NOT NULL,created INTEGER NOT NULL,"
                + "UNIQUE(account,book_sha,kind,remote_stamp,local_stamp,payload_sha))");
    }

    private void createArchiveMigration(SQLiteDatabase db) {
        // content_sha stays empty for rows whose sha256 already names their content;
        // convertArchive fills it when the stored key no longer matches the content.
        db.execSQL("ALTER TABLE books ADD COLUMN content_sha TEXT NOT NULL DEFAULT ''");
        // archive_original maps a retired archive's cloud identity to the native book that
        // replaced it, and archive_error records books that could not be converted.
        db.execSQL("CREATE TABLE archive_original(archive_id TEXT PRIMARY KEY, "
                + "book_id INTEGER NOT NULL REFERENCES books(id) ON DELETE CASCADE, "
                + "source_book_id INTEGER NOT NULL, source_sha TEXT NOT NULL, source_filename TEXT NOT NULL)");
        db.execSQL("CREATE TABLE archive_error(book_id INTEGER PRIMARY KEY "
                + "REFERENCES books(id) ON DELETE CASCADE, message TEXT NOT NULL)");
    }

    @Override public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Recovery writes to the database, so read-only opens skip it and leave the marker unset
        // for a later writable open.
        if (db.isReadOnly()) return;
        var marker = recoveredRoots;
        if (marker.contains(root)) return;
        // Checked twice: cheaply before the lock, then under it, so only one thread per root does
        // the sweep.
        synchronized (importLocks.computeIfAbsent(root, file -> new Object())) {
            if (marker.contains(root)) return;
            var children = root.listFiles();
            // Any import- or native- .part file left at open belongs to an interrupted import;
            // failing to remove one aborts the open so stale data is never mistaken for a book.
            if (children != null) for (var child : children)
                if (child.isFile() && child.getName().matches("(?:import|native)-.*\\.part")
                        && !child.delete())
                    throw new IllegalStateException("Cannot remove abandoned import temporary");
            List<Book> pending = new ArrayList<>();
            // Candidates are legacy zip rows that neither produced an archive_original row nor
            // failed earlier, so each is attempted at most once.
            try (var cursor = db.rawQuery("SELECT * FROM books WHERE format='zip' "
                    + "AND id NOT IN (SELECT source_book_id FROM archive_original) "
                    + "AND id NOT IN (SELECT book_id FROM archive_error)", null)) {
                while (cursor.moveToNext()) pending.add(row(cursor));
            }
            for (var book : pending) {
                try {
                    convertArchive(db, book);
                } catch (IOException | RuntimeException e) {
                    ContentValues error = new ContentValues();
                    error.put("book_id", book.id());
                    error.put("message", e.getMessage() == null
                            ? "Cannot extract original book" : e.getMessage());
                    db.insertWithOnConflict("archive_error", null, error,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            List<Book> unsupported = new ArrayList<>();
            try (var cursor = db.rawQuery("SELECT * FROM books WHERE format='zip' "
                    + "AND id IN (SELECT book_id FROM archive_error)", null)) {
                while (cursor.moveToNext()) unsupported.add(row(cursor));
            }
            // Unconvertible zip rows stay in the library but are globally excluded from cloud
            // sync, keyed by their cloud identity.
            for (var book : unsupported) {
                String identity;
                try (var cursor = db.rawQuery("SELECT cloud_md5 FROM books WHERE id=?",
                        new String[]{book.id() + ""})) {
                    identity = cursor.moveToFirst() ? cursor.getString(0) : "";
                }
                // A cached identity is trusted only as 32 hex digits; otherwise it is computed
                // from the archive and cached, and a book whose file cannot be read is skipped and
                // retried on a later sweep.
                if (!identity.matches("[a-fA-F0-9]{32}")) {
                    try {
                        identity = CloudBookId.of(original(book));
                    } catch (IOException unreadable) {
                        continue;
                    }
                    ContentValues identityValues = new ContentValues();
                    identityValues.put("cloud_md5", identity);
                    db.update("books", identityValues, "id=?", new String[]{book.id() + ""});
                }
                ContentValues excluded = new ContentValues();
                excluded.put("account", "");
                // Exclusions are stored lowercase, matching how cloudId normalizes identities.
                excluded.put("md5", identity.toLowerCase(Locale.ROOT));
                db.insertWithOnConflict("cloud_excluded", null, excluded,
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
            // A conversion commits before its archive is deleted, so original.zip can survive a
            // crash or failed delete; converted zip rows still had an empty content_sha, so
            // source_sha names the directory the archive lived in.
            try (var cursor = db.rawQuery("SELECT a.book_id,a.source_sha FROM archive_original a "
                    + "JOIN books b ON b.id=a.book_id WHERE b.format<>'zip'", null)) {
                while (cursor.moveToNext()) {
                    var parent = new File(root, cursor.getString(1));
                    var source = new File(parent, "original.zip");
                    if (!source.exists()) continue;
                    try {
                        // The archive is deleted only when its digest still matches the recorded
                        // source hash; a mismatch or failed delete is recorded in archive_error
                        // rather than thrown.
                        if (!SafeFiles.digest(source, "SHA-256").equals(cursor.getString(1)))
                            throw new IOException("Archive changed before committed cleanup");
                        if (!source.delete()) throw new IOException("Cannot remove committed archive input");
                    } catch (IOException cause) {
                        ContentValues values = new ContentValues();
                        values.put("book_id", cursor.getLong(0));
                        values.put("message", cause.getMessage());
                        db.insertWithOnConflict("archive_error", null, values,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            // Set last so a sweep that threw leaves the root unmarked and runs again on the next
            // writable open.
            marker.add(root);
        }
    }

    /**
     * Records that an archive identity is retired in favour of nativeBook and adds a global cloud
     * exclusion for it; both are idempotent, so repeating a conversion is harmless.
     */
    private void archiveAlias(SQLiteDatabase db, String identity, long sourceBook, long nativeBook,
            String sourceSha, String filename) {
        ContentValues original = new ContentValues();
        original.put("archive_id", identity);
        original.put("book_id", nativeBook);
        original.put("source_book_id", sourceBook);
        original.put("source_sha", sourceSha);
        original.put("source_filename", filename);
        db.insertWithOnConflict("archive_original", null, original, SQLiteDatabase.CONFLICT_REPLACE);
        ContentValues excluded = new ContentValues();
        excluded.put("account", "");
        excluded.put("md5", identity);
        db.insertWithOnConflict("cloud_excluded", null, excluded, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Turns a legacy zip row into its single extracted native book in place, keeping the row id so
     * marks and positions stay attached.
     */
    private void convertArchive(SQLiteDatabase db, Book source) throws IOException {
        var archive = original(source);
        // The identity is computed from the archive before the checksum check, so archiveAlias
        // later retires exactly the bytes that were verified.
        String archiveIdentity = CloudBookId.of(archive);
        if (!SafeFiles.digest(archive, "SHA-256").equals(source.sha256()))
            throw new IOException("Stored archive checksum mismatch");
        try (var extracted = ArchiveOriginal.extract(archive, root)) {
            String contentSha = SafeFiles.digest(extracted.file(), "SHA-256");
            String contentMd5 = SafeFiles.digest(extracted.file(), "MD5");
            String contentIdentity = CloudBookId.of(extracted.file());
            long duplicate;
            try (var cursor = db.rawQuery("SELECT id FROM books WHERE sha256=?",
                    new String[]{contentSha})) {
                duplicate = cursor.moveToFirst() ? cursor.getLong(0) : -1;
            }
            // sha256 is UNIQUE, so when another row already holds the content hash this row keeps
            // its own storage key and the content is stored in its existing directory.
            String storageKey = duplicate < 0 ? contentSha : source.storageKey();
            File directory = new File(root, storageKey);
            if (!directory.isDirectory() && !directory.mkdir())
                throw new IOException("Cannot store original book");
            String filename = extracted.filename();
            String format = SafeFiles.extension(filename);
            BookDocument document = new BookParser(new File(directory, "resources")).parse(
                    extracted.file(), filename);
            var stored = new File(directory, "original." + format);
            // A file left by an interrupted earlier attempt is reused only if it has the same
            // content hash; otherwise the extracted file is moved into place.
            if (stored.exists()) {
                if (!SafeFiles.digest(stored, "SHA-256").equals(contentSha))
                    throw new IOException("Original storage collision");
            } else if (!extracted.file().renameTo(stored)) {
                throw new IOException("Cannot commit original book");
            }
            // The parse cache is written before the row is updated, so a reader never sees the
            // native format without a cache beside the file.
            DocumentCache.write(new File(directory, "parsed-v1.bin"), stored, filename, document);
            document.original = stored;
            if (document.kind == BookDocument.Kind.TEXT) IndexedPageSource.prepare(document);
            ContentValues values = new ContentValues();
            values.put("sha256", storageKey);
            values.put("content_sha", contentSha);
            values.put("md5", contentMd5);
            values.put("cloud_md5", contentIdentity);
            values.put("filename", filename);
            values.put("format", format);
            // local_new=1 queues the converted book as a new local book for cloud upload.
            values.put("local_new", 1);
            if (document.cover != null) values.put("cover", document.cover.getAbsolutePath());
            db.beginTransaction();
            try {
                // Row update, alias and removal of stale sync acknowledgements commit together;
                // cloud_sync rows described the archive, not the new content.
                db.update("books", values, "id=?", new String[]{Long.toString(source.id())});
                archiveAlias(db, archiveIdentity, source.id(), source.id(),
                        source.sha256(), source.filename());
                db.delete("cloud_sync", "book_id=?", new String[]{Long.toString(source.id())});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Thrown after the commit, so onOpen records an error for an already converted row;
            // the later sweep in onOpen retries removing the leftover archive.
            if (!archive.delete()) throw new IOException("Native book committed, but temporary archive removal failed");
        }
    }

    /**
     * True when the identity belongs to a retired archive, either recorded in archive_original or
     * still a zip row; exclude() uses this to keep such identities excluded.
     */
    public boolean retiredArchive(String id) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM archive_original WHERE archive_id=? "
                        + "UNION ALL SELECT 1 FROM books WHERE format='zip' AND LOWER(cloud_md5)=LOWER(?)",
                new String[]{id, id})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Resolves a zip row to the native book recorded for it, then checks the file against
     * NativeBookPolicy; an unconverted zip row fails that check instead of being uploaded as an
     * archive.
     */
    public Book nativeForUpload(long localId) throws IOException {
        var book = get(localId);
        if (book.format().equals("zip")) {
            try (var cursor = getReadableDatabase().rawQuery(
                    "SELECT book_id FROM archive_original WHERE source_book_id=?",
                    new String[]{Long.toString(localId)})) {
                // convertArchive records the same id as source and native book, so this re-reads
                // the row after conversion rather than switching to another book.
                if (cursor.moveToFirst()) book = get(cursor.getLong(0));
            }
        }
        NativeBookPolicy.validate(original(book), book.format(), book.filename());
        return book;
    }

    public Map<Long, String> archiveErrors() {
        Map<Long, String> values = new LinkedHashMap<>();
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT book_id,message FROM archive_error", null)) {
            while (cursor.moveToNext()) values.put(cursor.getLong(0), cursor.getString(1));
        }
        return values;
    }

    private void createMembership(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE books ADD COLUMN local_new INTEGER NOT NULL DEFAULT 0");
        // local_new marks books queued for upload; cloud_membership holds one state per account
        // and identity, which cloudState and acceptCloudSnapshot maintain.
        db.execSQL("CREATE TABLE cloud_membership(account TEXT NOT NULL, md5 TEXT NOT NULL, "
                + "state INTEGER NOT NULL, PRIMARY KEY(account,md5))");
        db.execSQL("CREATE TABLE cloud_snapshot(account TEXT PRIMARY KEY, missing TEXT NOT NULL DEFAULT '')");
    }

    private void createSync(SQLiteDatabase db) {
        // Per-kind change stamps in seconds; nextStamp raises them on every local edit and cloud
        // methods compare them before applying remote state.
        db.execSQL("ALTER TABLE books ADD COLUMN position_changed REAL NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE books ADD COLUMN bookmark_changed REAL NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE books ADD COLUMN quote_changed REAL NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE marks ADD COLUMN cloud_payload TEXT NOT NULL DEFAULT ''");
        // Last stamp acknowledged per account, book and kind; nextStamp reads the highest
        // acknowledgement to keep new mark stamps ahead of it.
        db.execSQL("CREATE TABLE cloud_sync(account TEXT NOT NULL, book_id INTEGER NOT NULL "
                + "REFERENCES books(id) ON DELETE CASCADE, kind TEXT NOT NULL, "
                + "stamp REAL NOT NULL DEFAULT 0, PRIMARY KEY(account,book_id,kind))");
        db.execSQL("CREATE TABLE cloud_excluded(account TEXT NOT NULL, md5 TEXT NOT NULL, "
                + "PRIMARY KEY(account,md5))");
    }

    /**
     * Returns the book's lowercase cloud identity, computing it from the stored original and
     * caching it in cloud_md5 when the column is empty.
     */
    public synchronized String cloudId(Book book) throws IOException {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT cloud_md5 FROM books WHERE id=?",
                new String[]{Long.toString(book.id())})) {
            if (!cursor.moveToFirst()) throw new IOException("Book no longer exists");
            String cached = cursor.getString(0);
            if (!cached.isEmpty()) {
                // A malformed cached value is reported instead of silently recomputed, so a
                // corrupted identity cannot quietly change which cloud book this row maps to.
                if (!cached.matches("[a-fA-F0-9]{32}"))
                    throw new IOException("Invalid cached cloud identity");
                return cached.toLowerCase(Locale.ROOT);
            }
        }
        String value = CloudBookId.of(original(book));
        var values = new ContentValues();
        values.put("cloud_md5", value);
        getWritableDatabase().update("books", values, "id=?", new String[]{Long.toString(book.id())});
        return value;
    }

    /**
     * Builds a Book from a SELECT * cursor, reading the original columns by position and later
     * columns by name.
     */
    private Book row(Cursor cursor) {
        // Book.sha256 is the content hash: content_sha when set, else the sha256 column;
        // storageKey is always the sha256 column, so a converted archive reports its content hash
        // but keeps its directory.
        return new Book(cursor.getLong(0), cursor.getString(1),
                cursor.getString(cursor.getColumnIndexOrThrow("content_sha")).isEmpty()
                        ? cursor.getString(2)
                        : cursor.getString(cursor.getColumnIndexOrThrow("content_sha")),
                cursor.getString(3), cursor.getString(4), cursor.getString(5),
                cursor.getString(6), cursor.getString(7), new Location(
                cursor.getInt(8), cursor.getInt(9)), cursor.getDouble(10),
                cursor.getInt(11) != 0, cursor.getLong(13),
                cursor.getString(cursor.getColumnIndexOrThrow("description")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("position_changed")),
                cursor.getString(2));
    }

    /**
     * Returns visible books in the chosen order; zip rows are always hidden, and the text filter
     * is applied in memory after the query.
     */
    public List<Book> list(String filter, String sort, boolean unreadOnly) {
        String orderBy = switch (sort) {
            case "added" -> "added DESC, id DESC";
            case "title" -> "title COLLATE LOCALIZED, id";
            case "author" -> "author COLLATE LOCALIZED, title COLLATE LOCALIZED, id";
            // Default order is most recent activity: opened is milliseconds and position_changed
            // seconds, so the stamp is scaled; for example opened=5000 and position_changed=7.2
            // rank by 7200.
            default -> "MAX(opened, CAST(ROUND(position_changed*1000) AS INTEGER)) DESC, added DESC, id DESC";
        };
        List<Book> result = new ArrayList<>();
        try (var cursor = getReadableDatabase().query("books", null,
                unreadOnly ? "format<>'zip' AND is_read=0" : "format<>'zip'",
                null, null, null, orderBy)) {
            // A null filter becomes the empty string, which every text contains, so all rows pass;
            // matching is a case-insensitive substring test over title, author and filename.
            String query = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
            while (cursor.moveToNext()) {
                Book book = row(cursor);
                String text = (book.title() + " " + book.author() + " " + book.filename())
                        .toLowerCase(Locale.ROOT);
                if (text.contains(query)) result.add(book);
            }
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException when the id is gone, which several callers rely on to detect
     * a deleted book.
     */
    public Book get(long id) {
        try (var cursor = getReadableDatabase().query("books", null, "id=?",
                new String[]{Long.toString(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("Book not found");
            return row(cursor);
        }
    }

    /**
     * Matches cloud_md5 case-insensitively and returns the first row, or null when no book carries
     * the identity.
     */
    public Book findCloudId(String id) {
        try (var cursor = getReadableDatabase().query("books", null,
                "cloud_md5=? COLLATE NOCASE", new String[]{id}, null, null, null, "1")) {
            return cursor.moveToFirst() ? row(cursor) : null;
        }
    }

    public File directory(Book book) {
        return new File(root, book.storageKey());
    }

    public File original(Book book) {
        return new File(directory(book), "original." + book.format());
    }

    /**
     * Legacy guide books are exported from assets, so export works even though their stored
     * original is not read.
     */
    public InputStream openForExport(Book book) throws IOException {
        String asset = legacyWelcomeAssets.get(book.sha256());
        if (asset == null) return new FileInputStream(original(book));
        return context.getAssets().open(asset);
    }

    /**
     * Legacy guide books are read from a copy of the current asset written under bundled-guide, so
     * their parse cache is built from that copy.
     */
    private File readingOriginal(Book book) throws IOException {
        String asset = legacyWelcomeAssets.get(book.sha256());
        if (asset == null) return original(book);
        var directory = new File(directory(book), "bundled-guide");
        Files.createDirectories(directory.toPath());
        var cached = new File(directory, "ReadMe.fb2");
        byte[] bytes;
        try (var input = context.getAssets().open(asset)) {
            // The asset is read fully into memory, capped at 24 MiB by SafeFiles.read.
            bytes = SafeFiles.read(input, 24L * 1024 * 1024);
        }
        // The copy is rewritten only when its length or bytes differ, so a matching file keeps its
        // cache valid.
        if (cached.isFile() && cached.length() == bytes.length
                && Arrays.equals(Files.readAllBytes(cached.toPath()), bytes))
            return cached;
        // Written to a temporary in the same directory, then moved atomically, so a reader never
        // sees a partially written guide; the finally removes the temporary if the move failed.
        var temporary = File.createTempFile("guide-", ".part", directory);
        try {
            Files.write(temporary.toPath(), bytes);
            Files.move(temporary.toPath(), cached.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
        return cached;
    }

    /**
     * Returns the parsed document for a book, preferring the parse cache beside the file, and runs
     * the pending EPUB text migration and MOBI metadata repair.
     */
    public synchronized BookDocument load(Book book) throws IOException {
        diagnostic(book, DetailLog.Action.BOOK_OPEN, book.location(), book.progress());
        var started = SystemClock.uptimeMillis();
        ReaderDiagnostics.event(ReaderDiagnostics.Event.BOOK_LOAD_START);
        var file = readingOriginal(book);
        var cache = new File(file.getParentFile(), "parsed-v1.bin");
        // EPUB rows with source_text_version below 9 have positions and marks recorded against the
        // older text extraction and must be translated once.
        boolean requiresTextMigration = book.format().equals("epub")
                && sourceTextVersion(book.id()) < 9;
        // The earlier-generation document is read from the cache before the current cache is
        // consulted, because the migration needs both texts.
        BookDocument migrationSource = requiresTextMigration
                ? DocumentCache.previousEpub(cache, file, book.filename()) : null;
        BookDocument cached = DocumentCache.read(cache, file, book.filename());
        if (requiresTextMigration) {
            if (cached == null) {
                var parser = new BookParser(new File(directory(book), "resources"));
                cached = parser.parse(file, book.filename());
                // When no earlier cache exists and the parser reports the old extraction is not
                // needed, the fresh parse serves as the source, so positions translate unchanged.
                if (migrationSource == null && !parser.previousEpubTextRequired())
                    migrationSource = cached;
            }
            // Without a usable source, the old extraction is rebuilt by parsing the file again
            // with BookParser.previousEpub.
            repairEpubText(book, migrationSource == null
                    ? BookParser.previousEpub(file, book.filename(),
                    new File(directory(book), "resources")) : migrationSource, cached);
            // The cache is rewritten after migration even when it was read from disk, so the next
            // load takes the plain cache path.
            DocumentCache.write(cache, file, book.filename(), cached);
            final var completedCache = cached;
            ReaderDiagnostics.event(ReaderDiagnostics.Event.BOOK_LOAD_END, Map.of(
                    ReaderDiagnostics.Metric.CACHE_HIT, 0L,
                    ReaderDiagnostics.Metric.KIND, (long) completedCache.kind.ordinal(),
                    ReaderDiagnostics.Metric.DURATION_MS,
                    SystemClock.uptimeMillis() - started));
            return cached;
        }
        if (cached != null) {
            // Runs on every cache hit, but repairMobiMetadata returns early for non-MOBI formats
            // and for rows already at metadata_version 2.
            repairMobiMetadata(book, cached);
            ReaderDiagnostics.event(ReaderDiagnostics.Event.BOOK_LOAD_END, Map.of(
                    ReaderDiagnostics.Metric.CACHE_HIT, 1L,
                    ReaderDiagnostics.Metric.DURATION_MS,
                    SystemClock.uptimeMillis() - started));
            return cached;
        }
        // Cache miss: parse the file, then write the cache so the next load is a hit.
        var document = new BookParser(new File(file.getParentFile(), "resources"))
                .parse(file, book.filename());
        DocumentCache.write(cache, file, book.filename(), document);
        repairMobiMetadata(book, document);
        ReaderDiagnostics.event(ReaderDiagnostics.Event.BOOK_LOAD_END, Map.of(
                ReaderDiagnostics.Metric.CACHE_HIT, 0L,
                ReaderDiagnostics.Metric.KIND, (long) document.kind.ordinal(),
                ReaderDiagnostics.Metric.DURATION_MS,
                SystemClock.uptimeMillis() - started));
        return document;
    }

    /**
     * The three extensions treated as MOBI, whose metadata repair uses metadata_version 2 instead
     * of 1.
     */
    private static boolean isMobi(String format) {
        return Set.of("mobi", "prc", "pdb").contains(format);
    }

    /**
     * Upgrades MOBI rows below metadata_version 2 with metadata from the current parse, without
     * overwriting a title or description the user or an earlier import set.
     */
    private void repairMobiMetadata(Book book, BookDocument document) {
        if (!isMobi(book.format())) return;
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT metadata_version FROM books WHERE id=?",
                new String[]{Long.toString(book.id())})) {
            // A missing row or a row already at version 2 needs nothing; the version is read from
            // the database because the passed Book may be stale.
            if (!cursor.moveToFirst() || cursor.getInt(0) >= 2) return;
        }
        var current = get(book.id());
        // The title counts as a fallback only when blank or equal to the filename-derived title; a
        // real or user-edited title is kept, and the author is filled only when empty.
        boolean fallbackTitle = current.title().isBlank()
                || current.title().equals(BookParser.filenameTitle(current.filename()));
        var values = new ContentValues();
        values.put("metadata_version", 2);
        if (fallbackTitle) {
            if (!document.title.isBlank() && !document.title.equals(current.title()))
                values.put("title", document.title);
            if (current.author().isBlank() && !document.author.isBlank())
                values.put("author", document.author);
        }
        if (current.description().isEmpty() && !document.description.isEmpty())
            values.put("description", document.description);
        // metadata_version is always written, so each row is repaired once; changed() fires only
        // when some field besides the version was written.
        getWritableDatabase().update("books", values, "id=?", new String[]{Long.toString(book.id())});
        if (values.size() > 1) changed();
    }

    /**
     * A missing row reports 9, the migrated version, so a deleted book never starts an EPUB text
     * migration.
     */
    private int sourceTextVersion(long bookId) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT source_text_version FROM books WHERE id=?",
                new String[]{Long.toString(bookId)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 9;
        }
    }

    /**
     * Translates the stored position and every bookmark and quote from the previous EPUB text to
     * the repaired one, then marks the row migrated, all in one transaction.
     */
    private void repairEpubText(Book book, BookDocument previous, BookDocument repaired) {
        var translator = new EpubTextRepair(previous, repaired);
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Re-checked inside the transaction so two loads of the same book cannot translate
            // positions twice.
            if (sourceTextVersion(book.id()) >= 9) {
                db.setTransactionSuccessful();
                return;
            }
            var current = get(book.id());
            var position = translator.translate(current.location());
            var values = new ContentValues();
            values.put("source_text_version", 9);
            // Progress and the position stamp change only when the translated position differs;
            // otherwise only the version is written.
            if (!position.equals(current.location())) {
                values.put("chapter", position.chapter());
                values.put("offset", position.offset());
                values.put("progress", repaired.progress(position));
                values.put("position_changed", nextStamp(book.id(), "position"));
            }
            // Each kind's stamp is raised only if at least one of its marks moved, so cloud sync
            // sees the change.
            for (String kind : List.of("bookmark", "quote")) {
                boolean changed = false;
                for (var mark : marks(book.id(), kind)) {
                    var translated = translator.translate(mark.location());
                    if (translated.equals(mark.location())) continue;
                    changed = true;
                    var markValues = new ContentValues();
                    markValues.put("chapter", translated.chapter());
                    markValues.put("offset", translated.offset());
                    db.update("marks", markValues, "id=?", new String[]{Long.toString(mark.id())});
                }
                if (changed) values.put(kind + "_changed", nextStamp(book.id(), kind));
            }
            db.update("books", values, "id=?", new String[]{Long.toString(book.id())});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasPendingMetadata() {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM books WHERE metadata_version=0 OR "
                        + "(format IN ('mobi','prc','pdb') AND metadata_version=1) LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Loads every book with pending metadata and records its description, cover and new version;
     * returns how many failed.
     */
    public synchronized int backfillMetadata() {
        List<Long> ids = new ArrayList<>();
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM books WHERE metadata_version=0 OR "
                        + "(format IN ('mobi','prc','pdb') AND metadata_version=1)", null)) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        }
        int failed = 0;
        for (long id : ids) {
            var values = new ContentValues();
            try {
                var book = get(id);
                // load() runs the parse, cache and MOBI repair; its own update of metadata_version
                // is followed by this one.
                var document = load(book);
                values.put("description", document.description);
                // An existing cover is never replaced; only a missing one is filled from the
                // parsed document.
                if (book.cover().isEmpty() && document.cover != null)
                    values.put("cover", document.cover.getAbsolutePath());
                values.put("metadata_version", isMobi(book.format()) ? 2 : 1);
            } catch (IOException | IllegalArgumentException e) {
                failed++;
                // Failures are marked -1, which neither query matches, so a broken book is not
                // retried on every backfill.
                values.put("metadata_version", -1);
            }
            getWritableDatabase().update("books", values, "id=?", new String[]{Long.toString(id)});
        }
        return failed;
    }

    /**
     * Imports with local_new set, queuing the book for cloud upload.
     */
    public synchronized Imported importBook(InputStream input, String filename) throws IOException {
        return importBook(input, filename, true);
    }

    public synchronized Imported importBook(InputStream input, String filename, boolean markNew)
            throws IOException {
        try (var span = DetailLog.begin(DetailLog.Op.IMPORT)) {
            span.stage(DetailLog.Stage.VALIDATE);
            ReaderDiagnostics.event(ReaderDiagnostics.Event.IMPORT_START);
            long started = SystemClock.uptimeMillis();
            try {
                // Opens the database first so onOpen's recovery sweep, which removes .part files,
                // runs before this import creates its own.
                getWritableDatabase();
                // The input is copied to disk before taking the writer lock, so a slow stream does
                // not hold up other imports.
                var staged = stageImport(input);
                try {
                    Imported result;
                    synchronized (importWriters.computeIfAbsent(root, ignored -> new Object())) {
                        result = importStagedLocked(staged, filename, markNew);
                        recordImport(span, result);
                    }
                    return result;
                } finally {
                    // The staged file is removed on every outcome; after a successful commit it
                    // has already been moved into the library.
                    SafeFiles.removeTemporary(staged);
                }
            } catch (IOException | RuntimeException | LinkageError e) {
                // A failure is recorded in the span and rethrown unchanged.
                span.fail(e);
                throw e;
            } finally {
                ReaderDiagnostics.event(ReaderDiagnostics.Event.IMPORT_END,
                        ReaderDiagnostics.Metric.DURATION_MS,
                        SystemClock.uptimeMillis() - started);
            }
        }
    }

    /**
     * Logs the imported book and the count, duplicate flag and id, then closes the span as
     * successful.
     */
    private static void recordImport(DetailLog.Span span, Imported result) {
        diagnostic(result.book(), DetailLog.Action.IMPORT,
                result.book().location(), result.book().progress());
        span.emit(DetailLog.Stage.COMPLETE, Map.of(
                DetailLog.Field.IMPORTED, (long) result.count(),
                DetailLog.Field.DUPLICATE, result.duplicate() ? 1L : 0L,
                DetailLog.Field.BOOK_LOCAL_ID, result.book().id()));
        span.success();
    }

    /**
     * Streams a downloaded book to a temporary file while computing its SHA-256, MD5 and cloud
     * identity in one pass, lets the caller verify the identity, then imports it without
     * local_new.
     */
    public synchronized Imported importDownloadedBook(String filename, DownloadSource source,
                                                      DownloadCheck check) throws Exception {
        getWritableDatabase();
        var staged = File.createTempFile("import-", ".part", root);
        try {
            var sha = MessageDigest.getInstance("SHA-256");
            var md5 = MessageDigest.getInstance("MD5");
            var cloud = new CloudBookId.Accumulator();
            try (var output = new BufferedOutputStream(new FileOutputStream(staged), 32 * 1024)) {
                // Every byte passes through this stream, so a size limit, interruption check and
                // all three digests stay in step with what lands in the file.
                OutputStream hashing = new OutputStream() {
                    private final byte[] single = new byte[1];
                    private long size;

                    @Override public void write(int value) throws IOException {
                        single[0] = (byte) value;
                        // Single-byte writes go through the array path so they get the same checks
                        // and hashing.
                        write(single, 0, 1);
                    }

                    @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                        // Lets a cancelled download thread abort mid-stream with
                        // InterruptedIOException instead of finishing the copy.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Rejects the write that would pass 256 MiB, before any of it is written;
                        // for example size 268435000 plus a 1000-byte chunk throws.
                        if (size + length > 256L * 1024 * 1024)
                            throw new IOException("File exceeds the safe size limit");
                        output.write(buffer, offset, length);
                        sha.update(buffer, offset, length);
                        md5.update(buffer, offset, length);
                        cloud.update(buffer, offset, length);
                        size += length;
                    }
                };
                source.writeTo(hashing);
                // Closed explicitly so the buffered bytes reach the file before it is imported by
                // name.
                output.close();
                var fingerprints = new Fingerprints(SafeFiles.hex(sha.digest()),
                        SafeFiles.hex(md5.digest()), cloud.finish());
                long started = SystemClock.uptimeMillis();
                ReaderDiagnostics.event(ReaderDiagnostics.Event.IMPORT_START);
                try (var span = DetailLog.begin(DetailLog.Op.IMPORT)) {
                    try {
                        synchronized (importWriters.computeIfAbsent(root, ignored -> new Object())) {
                            // Verification runs under the writer lock, so a DownloadCheck that
                            // throws stops the import before anything is stored.
                            check.verify(fingerprints.cloudId());
                            // Passing the fingerprints lets the import skip rehashing the file.
                            var result = importStagedLocked(staged, filename, false, false,
                                    fingerprints);
                            recordImport(span, result);
                            return result;
                        }
                    } catch (Exception | LinkageError failure) {
                        span.fail(failure);
                        throw failure;
                    }
                } finally {
                    ReaderDiagnostics.event(ReaderDiagnostics.Event.IMPORT_END,
                            ReaderDiagnostics.Metric.DURATION_MS,
                            SystemClock.uptimeMillis() - started);
                }
            }
        } finally {
            SafeFiles.removeTemporary(staged);
        }
    }

    /**
     * Copies an input stream into a new .part file under root, capped at 256 MiB by
     * SafeFiles.copy, and removes the file if the copy fails.
     */
    private File stageImport(InputStream input) throws IOException {
        long copyStarted = SystemClock.uptimeMillis();
        var staged = File.createTempFile("import-", ".part", root);
        try {
            try (var output = new FileOutputStream(staged)) {
                SafeFiles.copy(input, output, 256L * 1024 * 1024);
            }
        } catch (Throwable failure) {
            SafeFiles.removeTemporary(staged);
            throw failure;
        }
        importPhase(DetailLog.Stage.COPY, copyStarted, staged.length());
        return staged;
    }

    private Imported importStagedLocked(File staged, String filename, boolean markNew)
            throws IOException {
        return importStagedLocked(staged, filename, markNew, false);
    }

    private Imported importStagedLocked(File staged, String filename, boolean markNew,
                                        boolean initializeWelcome) throws IOException {
        return importStagedLocked(staged, filename, markNew, initializeWelcome, null);
    }

    /**
     * Commits a staged file as a library book while the caller holds the writer lock; verified
     * fingerprints, when given, replace the digests computed here.
     */
    private Imported importStagedLocked(File staged, String filename, boolean markNew,
                                        boolean initializeWelcome, Fingerprints verified)
            throws IOException {
        long hashStarted = SystemClock.uptimeMillis();
        // Keeps only the last path segment and drops control characters; for example
        // C:\docs\My<BEL>Book.epub becomes MyBook.epub before BookFilename.forImport.
        filename = filename == null ? "book" : filename.replace('\\', '/');
        filename = filename.substring(filename.lastIndexOf('/') + 1)
                .replaceAll("[\\p{Cntrl}]", "");
        if (filename.isBlank()) filename = "book";
        filename = BookFilename.forImport(filename);
        File storage = null;
        boolean rollback = true;
        Imported result;
        try {
            // A zip is unpacked and each contained book imported separately; the archive itself
            // never becomes a row.
            if (SafeFiles.extension(filename).equals("zip")) {
                result = importArchiveLocked(staged, filename, verified);
                return result;
            }
            NativeBookPolicy.validate(staged, SafeFiles.extension(filename), filename);
            String sha256 = verified == null ? SafeFiles.digest(staged, "SHA-256")
                    : verified.sha();
            String md5 = verified == null ? SafeFiles.digest(staged, "MD5") : verified.md5();
            importPhase(DetailLog.Stage.HASH, hashStarted, staged.length());
            // Deduplicates against both the storage key and the content hash, so content already
            // present as a converted archive is also found.
            try (var cursor = getReadableDatabase().query("books", null,
                    "sha256=? OR content_sha=?", new String[]{sha256, sha256},
                    null, null, null)) {
                if (cursor.moveToFirst()) {
                    var existing = row(cursor);
                    var original = original(existing);
                    // A known book whose stored file went missing is restored from this upload
                    // instead of being reported as a plain duplicate.
                    if (!original.exists()) {
                        var recovery = Files.createTempDirectory(root.toPath(), "restore-").toFile();
                        try {
                            // Validate the replacement before installing it under the old identity.
                            var restored = new BookParser(new File(recovery, "resources"))
                                    .parse(staged, filename);
                            // The upload is parsed in a throwaway directory and must produce the
                            // recorded format before it replaces the missing file.
                            if (!restored.format.equals(existing.format()))
                                throw new IOException("Restored original format differs from the library record");
                            var originalParent = original.getParentFile();
                            if (!originalParent.isDirectory() && !originalParent.mkdirs())
                                throw new IOException("Cannot restore book directory");
                            Files.move(staged.toPath(), original.toPath());
                        } finally {
                            removeOwnedTree(recovery);
                        }
                        changed();
                        LibraryChanges.imported(root);
                    } else if (!original.isFile()) {
                        throw new IOException("Original book path is not a file");
                    }
                    // A guide that is already present still marks the welcome as complete.
                    if (initializeWelcome) completeWelcome(getWritableDatabase());
                    result = new Imported(existing, true);
                    rollback = false;
                    return result;
                }
            }

            // New books are stored in a directory named by their SHA-256, which becomes the
            // storage key.
            storage = new File(root, sha256);
            if (!storage.isDirectory() && !storage.mkdir()) throw new IOException("Cannot store book");
            long parseStarted = SystemClock.uptimeMillis();
            BookDocument document;
            // A verified download with a txt extension skips the full parse: it is only validated
            // as plain text, titled from the filename, and later gets no parse cache or page
            // index.
            boolean userText = verified != null && SafeFiles.extension(filename).equals("txt");
            if (userText) {
                BookParser.validatePlainText(staged);
                document = new BookDocument();
                document.format = "txt";
                document.title = BookParser.filenameTitle(filename);
            } else {
                document = new BookParser(new File(storage, "resources")).parse(staged, filename);
            }
            importPhase(DetailLog.Stage.PARSE, parseStarted, staged.length());
            long artworkStarted = SystemClock.uptimeMillis();
            // The format is taken from the parsed document, not the filename extension, and must
            // be a native book format.
            if (!NativeBookPolicy.FORMATS.contains(document.format))
                throw new InvalidBookException("A library entry must be a supported native book");
            if (document.kind == BookDocument.Kind.DJVU) {
                try (var djvu = new DjvuDocument(staged)) {
                    // The first DjVu page is rendered at 300×450 and saved as cover.png.
                    var page = djvu.render(0, 300, 450);
                    var image = Bitmap.createBitmap(page.argb(), page.width(),
                            page.height(), Bitmap.Config.ARGB_8888);
                    try (var output = new FileOutputStream(
                            document.cover = new File(storage, "cover.png"))) {
                        image.compress(Bitmap.CompressFormat.PNG, 100, output);
                    } finally {
                        image.recycle();
                    }
                }
            }
            if (document.kind == BookDocument.Kind.PDF) {
                try (ParcelFileDescriptor descriptor =
                             ParcelFileDescriptor.open(staged, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(descriptor);
                     PdfRenderer.Page page = renderer.getPageCount() > 0
                             ? renderer.openPage(0) : null) {
                    if (page == null) throw new IOException("PDF has no pages");
                    // The first page is scaled to fit a 300×450 box keeping its aspect; for
                    // example a 600×800 page gives scale min(0.5, 0.5625)=0.5 and a 300×400 cover,
                    // with each side at least 1 pixel.
                    float scale = Math.min(300f / page.getWidth(),
                            450f / page.getHeight());
                    var bitmap = Bitmap.createBitmap(Math.max(1,
                                    (int) (page.getWidth() * scale)),
                            Math.max(1, (int) (page.getHeight() * scale)),
                            Bitmap.Config.ARGB_8888);
                    try {
                        // The bitmap is painted white first so areas the page does not draw come
                        // out white instead of transparent.
                        bitmap.eraseColor(0xffffffff);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        document.cover = new File(storage, "cover.png");
                        try (var output = new FileOutputStream(document.cover)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        }
                    } finally {
                        bitmap.recycle();
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    throw new IOException("PDF is damaged or password-protected", e);
                }
            }
            importPhase(DetailLog.Stage.ARTWORK, artworkStarted, staged.length());
            long cacheStarted = SystemClock.uptimeMillis();
            // The stored extension comes from the parsed format, so original(book) later finds the
            // file under the recorded format.
            var original = new File(storage, "original." + document.format);
            if (!staged.renameTo(original)) throw new IOException("Cannot commit imported book");
            var values = new ContentValues();
            values.put("md5", md5);
            values.put("sha256", sha256);
            values.put("filename", filename);
            values.put("title", document.title);
            values.put("author", document.author);
            values.put("format", document.format);
            values.put("cover", document.cover == null ? "" : document.cover.getAbsolutePath());
            values.put("description", document.description);
            // New rows start at the current metadata and text versions, so neither
            // backfillMetadata nor the EPUB migration touches them.
            values.put("metadata_version", isMobi(document.format) ? 2 : 1);
            values.put("source_text_version", 9);
            values.put("added", System.currentTimeMillis());
            values.put("local_new", markNew ? 1 : 0);
            if (!userText)
                DocumentCache.write(new File(storage, "parsed-v1.bin"), original, filename, document);
            importPhase(DetailLog.Stage.CACHE, cacheStarted, original.length());
            document.original = original;
            long indexStarted = SystemClock.uptimeMillis();
            if (verified == null && document.kind == BookDocument.Kind.TEXT) IndexedPageSource.prepare(document);
            importPhase(DetailLog.Stage.INDEX, indexStarted, original.length());
            long hashSpanStarted = SystemClock.uptimeMillis();
            // The cloud identity is computed from the committed file unless the download already
            // supplied one.
            String cloudId = verified == null ? CloudBookId.of(original) : verified.cloudId();
            importPhase(DetailLog.Stage.HASH, hashSpanStarted, original.length());
            values.put("cloud_md5", cloudId);

            var db = getWritableDatabase();
            long commitStarted = SystemClock.uptimeMillis();
            long id;
            db.beginTransaction();
            try {
                // Insert, clearing of any global exclusion for this identity, and welcome
                // completion commit together.
                id = db.insertOrThrow("books", null, values);
                exclude("", cloudId, false);
                if (initializeWelcome) completeWelcome(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            importPhase(DetailLog.Stage.COMMIT, commitStarted, original.length());
            // From here the book is committed, so the directory must survive even if cleanup below
            // fails.
            rollback = false;
            changed();
            LibraryChanges.imported(root);
            result = new Imported(get(id), false);
        } finally {
            // The staged file is always removed; the book directory is removed only when the
            // import did not commit. The first cleanup failure is thrown and a second one is
            // attached as suppressed.
            IOException cleanupFailure = null;
            try {
                SafeFiles.removeTemporary(staged);
            } catch (IOException e) {
                cleanupFailure = e;
            }
            try {
                if (rollback && storage != null)
                    removeOwnedTree(storage);
            } catch (IOException cause) {
                if (cleanupFailure == null) cleanupFailure = cause;
                else cleanupFailure.addSuppressed(cause);
            }
            if (cleanupFailure != null) throw cleanupFailure;
        }
        return result;
    }

    /**
     * Logs the duration since started and a byte count for one import stage.
     */
    private static void importPhase(DetailLog.Stage stage, long started, long bytes) {
        DetailLog.event(DetailLog.Op.IMPORT, stage, Map.of(
                DetailLog.Field.DURATION_MS, SystemClock.uptimeMillis() - started,
                DetailLog.Field.BYTES, bytes));
    }

    /**
     * Imports every book an archive contains and reports them as one result; it succeeds when at
     * least one entry imports.
     */
    private Imported importArchiveLocked(File staged, String filename, Fingerprints verified)
            throws IOException {
        String sha256 = verified == null ? SafeFiles.digest(staged, "SHA-256") : verified.sha();
        String cloudIdentity = verified == null ? CloudBookId.of(staged) : verified.cloudId();
        try (var batch = ArchiveOriginal.extractAll(staged, root)) {
            List<Imported> imported = new ArrayList<>();
            List<String> errors = new ArrayList<>(batch.errors());
            for (var book : batch.books()) {
                try {
                    // Each entry is imported with local_new set; a failure only adds a message for
                    // that entry, so the other entries still import.
                    imported.add(importStagedLocked(book.file(), book.filename(), true));
                } catch (IOException | RuntimeException e) {
                    DetailLog.failure(DetailLog.Op.ARCHIVE, e);
                    errors.add(book.entryName() + " — не удалось добавить книгу в формате "
                            + SafeFiles.extension(book.filename()).toUpperCase(Locale.ROOT)
                            + ": " + (e.getMessage() == null ? "Invalid book format" : e.getMessage()));
                }
            }
            // With no successful entry, the collected extraction and import messages, one per
            // line, become the failure.
            if (imported.isEmpty()) throw new InvalidBookException(String.join("\n", errors));
            var db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The archive identity is retired in favour of the first imported book and
                // excluded from cloud sync, so the archive is never uploaded.
                archiveAlias(db, cloudIdentity, imported.get(0).book().id(),
                        imported.get(0).book().id(), sha256, filename);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The result points at the first book, counts as a duplicate only when every entry was
            // one, and carries the per-entry errors.
            return new Imported(imported.get(0).book(),
                    imported.stream().allMatch(Imported::duplicate),
                    imported.size(), List.copyOf(errors));
        }
    }

    /**
     * Updates only the last-opened time; it raises no stamp and does not call changed().
     */
    public void markOpened(long id) {
        var values = new ContentValues();
        values.put("opened", System.currentTimeMillis());
        getWritableDatabase().update("books", values, "id=?", new String[]{Long.toString(id)});
    }

    public synchronized void savePosition(long id, Location location, double progress) {
        savePosition(id, null, location, progress);
    }

    /**
     * Writes a book diagnostic line only when detail logging is enabled.
     */
    public static void diagnostic(Book book, DetailLog.Action action,
                                   Location location, double progress) {
        if (DetailLog.enabled()) DetailLog.book(action, book.id(), book.sha256(),
                book.title(), book.author(), book.format(),
                location.chapter(), location.offset(), progress);
    }

    /**
     * Returns false only when the book was removed or replaced while the reader held it, telling
     * the caller to stop saving.
     */
    public synchronized boolean savePosition(long id, String sha256,
                                              Location location, double progress) {
        return savePositionResult(id, sha256, location, progress) != PositionSave.REMOVED;
    }

    public enum PositionSave { SAVED, UNCHANGED, REMOVED }

    /**
     * Saves a reading position inside one transaction and reports whether it was saved, unchanged
     * or the book is gone.
     */
    public synchronized PositionSave savePositionResult(long id, String sha256,
                                                        Location location, double progress) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            Book book;
            try (var cursor = db.query("books", null, "id=?", new String[]{Long.toString(id)},
                    null, null, null)) {
                if (!cursor.moveToFirst()) {
                    // Without a hash, a missing book is a caller error; with one, it means the
                    // book was deleted while open, which is reported as REMOVED.
                    if (sha256 == null) throw new IllegalArgumentException("Book not found");
                    db.setTransactionSuccessful();
                    return PositionSave.REMOVED;
                }
                book = row(cursor);
            }
            // A different storage key means the id now belongs to another book, so the position is
            // not written onto it.
            if (sha256 != null && !sha256.equals(book.storageKey())) {
                db.setTransactionSuccessful();
                return PositionSave.REMOVED;
            }
            // An unchanged location writes nothing and raises no stamp, even if progress differs,
            // so idle saves do not trigger cloud sync.
            if (book.location().equals(location)) {
                db.setTransactionSuccessful();
                return PositionSave.UNCHANGED;
            }
            var values = new ContentValues();
            values.put("chapter", location.chapter());
            values.put("offset", location.offset());
            // Progress is clamped to [0, 1]; for example 1.2 is saved as 1 and -0.1 as 0.
            values.put("progress", Math.max(0, Math.min(1, progress)));
            values.put("opened", System.currentTimeMillis());
            values.put("position_changed", nextStamp(id, "position"));
            db.update("books", values, "id=?", new String[]{Long.toString(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Listeners are notified only after a real save; every early return skips this.
        changed();
        return PositionSave.SAVED;
    }

    /**
     * A blank title keeps the current one; the author is trimmed and may become empty.
     */
    public void rename(long id, String title, String author) {
        var current = get(id);
        title = title.isBlank() ? current.title() : title.trim();
        author = author.trim();
        boolean unchanged = current.title().equals(title) && current.author().equals(author);
        if (unchanged) {
            // For MOBI books even an unchanged rename sets metadata_version 2, so
            // repairMobiMetadata will not replace the title the user confirmed.
            if (isMobi(current.format())) {
                getWritableDatabase().execSQL(
                        "UPDATE books SET metadata_version=2 WHERE id=? AND metadata_version<2",
                        new Object[]{id});
            }
        } else {
            var values = new ContentValues();
            values.put("title", title);
            values.put("author", author);
            if (isMobi(current.format())) values.put("metadata_version", 2);
            getWritableDatabase().update("books", values, "id=?", new String[]{Long.toString(id)});
        }
        if (!unchanged) changed();
    }

    /**
     * Writes and notifies only when the read flag actually changes.
     */
    public void read(long id, boolean isRead) {
        if (get(id).read() == isRead) return;
        var values = new ContentValues();
        values.put("is_read", isRead ? 1 : 0);
        getWritableDatabase().update("books", values, "id=?", new String[]{Long.toString(id)});
        changed();
    }

    /**
     * Deletes without remembering the deletion for any account, but still excludes the book
     * globally because the account is empty.
     */
    public synchronized void deleteLocal(long id) throws IOException {
        deleteLocal(id, "", false);
    }

    /**
     * Removes a book row and its files; when remember is set the account's membership goes to
     * state 2 and the identity is excluded for that account.
     */
    public synchronized void deleteLocal(long id, String account, boolean remember) throws IOException {
        ReaderDiagnostics.event(ReaderDiagnostics.Event.DELETE_START);
        var book = get(id);
        // The identity is computed before anything is removed, because it may need the original
        // file.
        String cloudIdentity = cloudId(book);
        var directory = directory(book);
        // The directory is renamed to a unique deleted- name first, so it can be restored if the
        // database step fails and a half-deleted tree is never mistaken for the live book.
        var quarantine = new File(root, "deleted-" + UUID.randomUUID());
        if (directory.exists() && !directory.renameTo(quarantine))
            throw new IOException("Cannot remove local book");
        try {
            // Database removal and cloud exclusion commit atomically; cache cleanup runs only afterwards.
            var db = getWritableDatabase();
            db.beginTransaction();
            try {
                var values = new ContentValues();
                values.put("active", 0);
                // Quarantined annotations for this book are deactivated so they stop appearing as
                // issues after the book is gone.
                db.update("annotation_quarantine", values, "book_id=? AND book_sha=?",
                        new String[]{id + "", book.sha256()});
                // The delete cascades to marks, sync acknowledgements and archive rows through the
                // foreign keys enabled in onConfigure.
                db.delete("books", "id=?", new String[]{Long.toString(id)});
                if (remember) {
                    cloudState(account, cloudIdentity, DELETE_PENDING);
                    exclude(account, cloudIdentity, true);
                } else if (account.isEmpty()) {
                    exclude("", cloudIdentity, true);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException failure) {
            // Only RuntimeExceptions restore the directory; the restore result is not checked
            // before rethrowing.
            quarantine.renameTo(directory);
            throw failure;
        }
        removeOwnedTree(quarantine);
        changed();
        ReaderDiagnostics.event(ReaderDiagnostics.Event.DELETE_END);
    }

    /**
     * Deletes a file or directory tree depth-first, but only strictly inside root; root itself
     * fails the prefix check.
     */
    private void removeOwnedTree(File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("Unsafe library path");
        File[] children = file.listFiles();
        if (children != null) for (File child : children) removeOwnedTree(child);
        // A path that no longer exists counts as removed; anything that cannot be deleted fails.
        if (file.exists() && !file.delete()) throw new IOException("Cannot remove cached file");
    }

    /**
     * Inserts a mark and raises its kind's change stamp in one transaction; a kind other than
     * bookmark or quote makes touch throw, rolling back the insert.
     */
    public long addMark(long bookId, String kind, Location location, String text, String note) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("kind", kind);
        values.put("chapter", location.chapter());
        values.put("offset", location.offset());
        values.put("text", text);
        values.put("note", note);
        values.put("created", System.currentTimeMillis());
        var db = getWritableDatabase();
        db.beginTransaction();
        long id;
        try {
            id = db.insertOrThrow("marks", null, values);
            touch(bookId, kind);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
        return id;
    }

    /**
     * Returns one book's marks of one kind ordered by position, with id breaking ties between
     * equal positions.
     */
    public List<Mark> marks(long bookId, String kind) {
        List<Mark> result = new ArrayList<>();
        try (var cursor = getReadableDatabase().query("marks",
                new String[]{"id", "book_id", "kind", "chapter", "offset", "text", "note"},
                "book_id=? AND kind=?", new String[]{Long.toString(bookId), kind},
                null, null, "chapter, offset, id")) {
            while (cursor.moveToNext())
                result.add(new Mark(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                        new Location(cursor.getInt(3), cursor.getInt(4)),
                        cursor.getString(5), cursor.getString(6)));
        }
        return result;
    }

    /**
     * Reads the mark before deleting it so the right book and kind stamp can be raised in the same
     * transaction.
     */
    public void deleteMark(long id) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            Mark mark = mark(id);
            db.delete("marks", "id=?", new String[]{Long.toString(id)});
            touch(mark.bookId(), mark.kind());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
    }

    /**
     * Changes a note and raises the kind stamp so cloud sync picks up the edit.
     */
    public void editNote(long id, String note) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            Mark mark = mark(id);
            var values = new ContentValues();
            values.put("note", note);
            db.update("marks", values, "id=?", new String[]{Long.toString(id)});
            touch(mark.bookId(), mark.kind());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
    }

    /**
     * Changes a mark's text and raises the kind stamp, as editNote does for notes.
     */
    public void editMarkText(long id, String text) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            Mark mark = mark(id);
            var values = new ContentValues();
            values.put("text", text);
            db.update("marks", values, "id=?", new String[]{Long.toString(id)});
            touch(mark.bookId(), mark.kind());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
    }

    /**
     * Finds a mark's book and kind, then reuses marks() to build the full Mark; an unknown id
     * throws IllegalArgumentException.
     */
    private Mark mark(long id) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT book_id,kind FROM marks WHERE id=?", new String[]{id + ""})) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("Mark not found");
            return marks(cursor.getLong(0), cursor.getString(1)).stream()
                    .filter(mark -> mark.id() == id).findFirst().get();
        }
    }

    /**
     * Signals library listeners for this root; called after every committed change that affects
     * what the library shows.
     */
    private void changed() {
        LibraryChanges.changed(root);
    }

    /**
     * sha256 is the content hash and storageKey the directory name; they differ only for archives
     * converted into a directory named by another hash.
     */
    public record Book(long id, String md5, String sha256, String filename, String title,
                       String author, String format, String cover, Location location,
                       double progress, boolean read, long opened, String description,
                       double positionStamp, String storageKey) {
        /**
         * Older form without a position stamp, which defaults to 0.
         */
        public Book(long id, String md5, String sha256, String filename, String title,
                    String author, String format, String cover, Location location,
                    double progress, boolean read, long opened, String description) {
            this(id, md5, sha256, filename, title, author, format, cover, location,
                    progress, read, opened, description, 0);
        }
        /**
         * Uses sha256 as the storage key, which matches every row whose content_sha is empty.
         */
        public Book(long id, String md5, String sha256, String filename, String title,
                    String author, String format, String cover, Location location,
                    double progress, boolean read, long opened, String description,
                    double positionStamp) {
            this(id, md5, sha256, filename, title, author, format, cover,
                    location, progress, read, opened, description, positionStamp, sha256);
        }
        /**
         * New means never opened, unread, never moved from the start and with no position stamp;
         * any one of these makes the book not new.
         */
        public boolean isNew() {
            return opened == 0 && !read && positionStamp == 0
                    && location.equals(Location.START) && progress == 0;
        }
    }

    public record AnnotationIssue(long book, String title, String kind, int rejected) {
    }

    public record Mark(long id, long bookId, String kind, Location location, String text, String note) {
    }

    /**
     * count is the number of books added in one import, more than 1 for archives; errors lists
     * entries that failed.
     */
    public record Imported(Book book, boolean duplicate, int count, List<String> errors) {
        /**
         * Single-book results have count 1 and no errors.
         */
        public Imported(Book book, boolean duplicate) { this(book, duplicate, 1, Collections.EMPTY_LIST); }
        public Imported(Book book, boolean duplicate, int count) { this(book, duplicate, count, Collections.EMPTY_LIST); }
    }

    /**
     * Digests computed while downloading, handed to the import so it does not hash the file again.
     */
    private record Fingerprints(String sha, String md5, String cloudId) {
    }

    /**
     * Receives the hashing stream; everything written to it is stored and hashed, and any
     * exception aborts the download.
     */
    @FunctionalInterface public interface DownloadSource { void writeTo(OutputStream output) throws Exception; }
    /**
     * Runs under the writer lock with the download's cloud identity; throwing stops the import
     * before anything is stored.
     */
    @FunctionalInterface public interface DownloadCheck { void verify(String cloudId) throws Exception; }

    /**
     * A mark received from the cloud; payload is kept verbatim in marks.cloud_payload and returned
     * by markPayload.
     */
    public record CloudMark(Location position, String text, String note, String payload) {
    }

    public record ReadingPosition(Location location, double progress, double stamp) {
    }

    /**
     * Returns the change stamp in seconds for position, bookmark or quote, or 0 when the book is
     * gone.
     */
    public synchronized double stamp(long bookId, String kind) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT " + stampColumn(kind) + " FROM books WHERE id=?", new String[]{bookId + ""})) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }

    /**
     * Returns the stored location, progress and position stamp together, so a caller compares and
     * uploads a consistent set.
     */
    public ReadingPosition readingPosition(long bookId) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT chapter,offset,progress,position_changed FROM books WHERE id=?",
                new String[]{bookId + ""})) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("Book no longer exists");
            return new ReadingPosition(new Location(cursor.getInt(0), cursor.getInt(1)),
                    cursor.getDouble(2), cursor.getDouble(3));
        }
    }

    /**
     * Computes a new change stamp that is at least the current time in seconds and above the
     * current stamp by 1 ms.
     */
    private double nextStamp(long bookId, String kind) {
        double highest = 0;
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT MAX(stamp) FROM cloud_sync WHERE book_id=? AND kind=?",
                new String[]{bookId + "", kind})) {
            if (cursor.moveToFirst()) highest = cursor.getDouble(0);
        }
        double current = stamp(bookId, kind);
        // Mark stamps are also kept at least 6 seconds above the highest acknowledged one; for
        // example now=1000, current=999.5, acknowledged 998 gives max(1000, 999.501, 1004) = 1004.
        return kind.equals("position")
                ? Math.max(System.currentTimeMillis() / 1000.0, current + 0.001)
                : Math.max(System.currentTimeMillis() / 1000.0,
                Math.max(current + 0.001, highest + 6.0));
    }

    /**
     * Maps a kind to its stamp column; the whitelist is what keeps the column names built by
     * concatenation to three fixed values.
     */
    private static String stampColumn(String kind) {
        if (!List.of("position", "bookmark", "quote").contains(kind))
            throw new IllegalArgumentException("Invalid sync kind");
        return kind + "_changed";
    }

    /**
     * Raises a kind's stamp after a local mark change; callers run it inside their own
     * transaction.
     */
    private void touch(long bookId, String kind) {
        var values = new ContentValues();
        values.put(stampColumn(kind), nextStamp(bookId, kind));
        getWritableDatabase().update("books", values, "id=?", new String[]{bookId + ""});
    }

    /**
     * Returns the stamp last acknowledged for this account, book and kind, or -1 when none was
     * recorded.
     */
    public synchronized double acknowledged(String account, long bookId, String kind) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT stamp FROM cloud_sync WHERE account=? AND book_id=? AND kind=?",
                new String[]{account, bookId + "", kind})) {
            return cursor.moveToFirst() ? cursor.getDouble(0) : -1;
        }
    }

    /**
     * Skips the write when the stamp is already recorded, otherwise inserts or replaces the single
     * row for this key.
     */
    public synchronized void acknowledge(String account, long bookId, String kind, double stamp) {
        if (acknowledged(account, bookId, kind) == stamp) return;
        var values = new ContentValues();
        values.put("account", account); values.put("book_id", bookId);
        values.put("kind", kind); values.put("stamp", stamp);
        getWritableDatabase().insertWithOnConflict("cloud_sync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Applies a remote position only when it passes validation and the local stamp has not moved
     * since localStamp was read.
     */
    public synchronized boolean applyCloudPosition(long bookId, Location location, double progress,
                                                   double remoteStamp, double localStamp) {
        // Rejects a non-finite remote stamp, one not newer than local, a negative local stamp,
        // negative chapter or offset, and progress outside [0, 1].
        if (!Double.isFinite(remoteStamp) || remoteStamp <= localStamp || localStamp < 0
                || location.chapter() < 0 || location.offset() < 0
                || !Double.isFinite(progress) || progress < 0 || progress > 1) return false;
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Returning inside the transaction without marking it successful rolls it back;
            // nothing has been written yet.
            if (stamp(bookId, "position") != localStamp) return false;
            var values = new ContentValues();
            values.put("chapter", location.chapter());
            values.put("offset", location.offset());
            values.put("progress", progress);
            // The local stamp becomes the remote one, not a fresh nextStamp, so both sides agree
            // the position is in sync.
            values.put("position_changed", remoteStamp);
            db.update("books", values, "id=?", new String[]{bookId + ""});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
        return true;
    }

    /**
     * Lists active quarantined annotation conflicts for an account; the join on both id and hash
     * hides rows whose book was deleted or replaced.
     */
    public List<AnnotationIssue> annotationIssues(String account) {
        List<AnnotationIssue> issues = new ArrayList<>();
        String canonicalAccount = accountKey(account);
        try (var issueCursor = getReadableDatabase().rawQuery(
                "SELECT q.book_id,q.book_title,q.kind,q.rejected FROM annotation_quarantine q "
                        + "JOIN books b ON b.id=q.book_id "
                        + "AND COALESCE(NULLIF(b.content_sha,''),b.sha256)=q.book_sha "
                        + "WHERE q.account=? AND q.active=1",
                new String[]{canonicalAccount})) {
            while (issueCursor.moveToNext())
                issues.add(new AnnotationIssue(issueCursor.getLong(0), issueCursor.getString(1),
                        issueCursor.getString(2), issueCursor.getInt(3)));
            return issues;
        }
    }

    /**
     * True while the same conflict, with the same stamps, is quarantined and its retry time is
     * still in the future, so the caller should not retry it yet.
     */
    public boolean annotationDeferred(String account, long bookId, String kind,
                                      double remote, double local, long now) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM annotation_quarantine q "
                        + "JOIN books b ON b.id=q.book_id "
                        + "AND COALESCE(NULLIF(b.content_sha,''),b.sha256)=q.book_sha "
                        + "WHERE q.account=? AND q.book_id=? AND q.kind=? AND q.remote_stamp=? "
                        + "AND q.local_stamp=? AND q.active=1 AND q.retry_after>?",
                new String[]{accountKey(account), bookId + "", kind, remote + "", local + "",
                        now + ""})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Deactivates every quarantined conflict for this account, book content and kind; an unknown
     * book id throws from get().
     */
    public void resolveAnnotationIssue(String account, long bookId, String kind) {
        var values = new ContentValues();
        values.put("active", 0);
        getWritableDatabase().update("annotation_quarantine", values,
                "account=? AND book_sha=? AND kind=?",
                new String[]{accountKey(account), get(bookId).sha256(), kind});
    }

    /**
     * Records a remote mark set that could not be applied and merges in the remote marks missing
     * locally, without deleting local marks or changing the stamp.
     */
    public synchronized boolean isolateCloudMarks(String account, long bookId, String kind,
                                                  List<CloudMark> marks, String source,
                                                  int rejected, double remote, double local)
            throws IOException {
        String canonicalAccount = accountKey(account);
        // Payloads over 8 MiB characters are refused before hashing or storing.
        if (source.length() > 8 * 1024 * 1024) throw new IOException("Cloud archive too large");
        String digest;
        try {
            // The payload's SHA-256 in lowercase hex identifies this exact remote version in the
            // quarantine key.
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            digest = hex.toString();
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            // A local edit since the caller read the stamp makes the conflict stale; returning
            // here rolls back the empty transaction.
            if (stamp(bookId, kind) != local) return false;
            var book = get(bookId);
            long existing = -1; int attempts = 1;
            try (var cursor = db.rawQuery(
                    "SELECT id,attempts FROM annotation_quarantine "
                            + "WHERE account=? AND book_sha=? AND kind=? AND "
                            + "remote_stamp=? AND local_stamp=? AND payload_sha=?",
                    new String[]{canonicalAccount, book.sha256(), kind, remote + "",
                            local + "", digest})) {
                // A repeat of the same conflict continues its existing row, raising attempts by
                // one.
                if (cursor.moveToFirst()) { existing = cursor.getLong(0); attempts = cursor.getInt(1) + 1; }
            }
            var closeConflict = new ContentValues();
            closeConflict.put("active", 0);
            // Any earlier conflict for this book and kind is closed, so at most one row stays
            // active.
            db.update("annotation_quarantine", closeConflict, "account=? AND book_sha=? AND kind=?",
                    new String[]{canonicalAccount, book.sha256(), kind});
            var values = new ContentValues();
            values.put("account", canonicalAccount); values.put("book_id", bookId);
            values.put("book_sha", book.sha256()); values.put("book_title", book.title());
            values.put("kind", kind); values.put("remote_stamp", remote);
            values.put("local_stamp", local); values.put("payload", source);
            values.put("payload_sha", digest); values.put("rejected", rejected);
            values.put("attempts", attempts);
            // Backoff doubles per attempt and is capped at 30 minutes: attempt 1 waits 1 minute, 2
            // waits 2, 3 waits 4, 5 waits 16, and 6 or more wait 30.
            values.put("retry_after", System.currentTimeMillis()
                    + Math.min(30 * 60_000L, (1L << Math.min(attempts - 1, 5)) * 60_000L));
            values.put("active", 1);
            if (existing < 0) {
                values.put("created", System.currentTimeMillis());
                db.insertOrThrow("annotation_quarantine", null, values);
            } else {
                db.update("annotation_quarantine", values, "id=?", new String[]{existing + ""});
            }
            // Remote marks are matched against a working copy of the local ones by location and
            // text; each match uses up one local mark, so two identical remote marks need two
            // identical local ones.
            var localMarks = new ArrayList<>(marks(bookId, kind));
            for (var mark : marks) {
                int index = -1;
                for (int i = 0; i < localMarks.size(); i++)
                    if (localMarks.get(i).location().equals(mark.position())
                            && localMarks.get(i).text().equals(mark.text())) { index = i; break; }
                if (index >= 0) { localMarks.remove(index); continue; }
                var value = new ContentValues();
                value.put("book_id", bookId); value.put("kind", kind);
                value.put("chapter", mark.position().chapter()); value.put("offset", mark.position().offset());
                value.put("text", mark.text()); value.put("note", mark.note());
                // Inserted marks take the remote stamp as their creation time, converted from
                // seconds to milliseconds.
                value.put("cloud_payload", mark.payload()); value.put("created", Math.round(remote * 1000));
                db.insertOrThrow("marks", null, value);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
        return true;
    }

    /**
     * Replaces all local marks of a kind with the cloud set and sets the kind stamp to created,
     * only if the local stamp still equals localStamp.
     */
    public synchronized boolean applyCloudMarks(long bookId, String kind, List<CloudMark> marks,
                                                double created, double localStamp) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (stamp(bookId, kind) != localStamp) return false;
            // The delete and inserts share one transaction, so readers never see a half-replaced
            // set.
            db.delete("marks", "book_id=? AND kind=?", new String[]{bookId + "", kind});
            for (var mark : marks) {
                var values = new ContentValues();
                values.put("book_id", bookId);
                values.put("kind", kind);
                values.put("chapter", mark.position().chapter());
                values.put("offset", mark.position().offset());
                values.put("text", mark.text());
                values.put("note", mark.note());
                // created is in seconds; marks store milliseconds, so 1234.5678 becomes 1234568.
                values.put("created", Math.round(created * 1000));
                values.put("cloud_payload", mark.payload());
                db.insertOrThrow("marks", null, values);
            }
            var values = new ContentValues();
            values.put(stampColumn(kind), created);
            db.update("books", values, "id=?", new String[]{bookId + ""});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        changed();
        return true;
    }

    /**
     * Returns the stored cloud payload, or an empty string when the mark is gone or came from a
     * local edit.
     */
    public String markPayload(long markId) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT cloud_payload FROM marks WHERE id=?", new String[]{markId + ""})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Looks up an exclusion with exact matching on account and identity; an empty account is the
     * global scope.
     */
    public boolean excluded(String account, String md5) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM cloud_excluded WHERE account=? AND md5=?", new String[]{account, md5})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Adds or removes an exclusion; adding ignores duplicates and removing is a no-op for retired
     * archive identities.
     */
    public void exclude(String account, String md5, boolean value) {
        // Retired archive identities stay excluded.
        if (!value && retiredArchive(md5)) return;
        if (!value) {
            getWritableDatabase().delete("cloud_excluded", "account=? AND md5=?", new String[]{account, md5});
        } else {
            var row = new ContentValues();
            row.put("account", account);
            row.put("md5", md5);
            getWritableDatabase().insertWithOnConflict("cloud_excluded", null, row, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Accounts must be 32 hex digits and are stored uppercase, while book identities are stored
     * lowercase.
     */
    private String accountKey(String account) {
        if (!account.matches("[a-fA-F0-9]{32}")) throw new IllegalArgumentException("Invalid cloud account");
        return account.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the membership state, or 0 when no row exists; invalid accounts throw.
     */
    public int cloudState(String account, String md5) {
        String canonicalId = md5.toLowerCase(Locale.ROOT);
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT state FROM cloud_membership WHERE account=? AND md5=?",
                new String[]{accountKey(account), canonicalId})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Rejects identities that are not 32 hex digits and writes only when the state changes.
     */
    public void cloudState(String account, String md5, int state) {
        if (!md5.matches("[a-fA-F0-9]{32}")) throw new IllegalArgumentException("Invalid cloud book");
        if (cloudState(account, md5) == state) return;
        var row = new ContentValues();
        row.put("account", accountKey(account));
        row.put("md5", md5.toLowerCase(Locale.ROOT));
        row.put("state", state);
        getWritableDatabase().insertWithOnConflict("cloud_membership", null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns identity to state for an account, with identities as stored in lowercase.
     */
    public Map<String, Integer> cloudStates(String account) {
        Map<String, Integer> states = new LinkedHashMap<>();
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT md5,state FROM cloud_membership WHERE account=?",
                new String[]{accountKey(account)})) {
            while (cursor.moveToNext()) states.put(cursor.getString(0), cursor.getInt(1));
        }
        return states;
    }

    /**
     * True only when the row exists and local_new is set.
     */
    public boolean isLocalNew(long bookId) {
        try (var cursor = getReadableDatabase().rawQuery(
                "SELECT local_new FROM books WHERE id=?", new String[]{bookId + ""})) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    /**
     * Queues a book for upload: sets local_new, resets membership to 0 and lifts account and
     * global exclusions, all in one transaction.
     */
    public void requestCloudUpload(String account, long bookId, String md5) {
        // Already queued with nothing blocking it, so there is nothing to write and no change
        // notice.
        if (isLocalNew(bookId) && cloudState(account, md5) == 0
                && !excluded(account, md5) && !excluded("", md5)) {
            return;
        }
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            var values = new ContentValues();
            values.put("local_new", 1);
            // The update count doubles as an existence check, rolling back when the id is gone.
            if (db.update("books", values, "id=?", new String[]{bookId + ""}) != 1)
                throw new IllegalArgumentException("Book not found");
            cloudState(account, md5, 0);
            exclude(account, md5, false);
            exclude("", md5, false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed();
    }

    /**
     * Brings membership in line with a full cloud listing: identities listed become 1, known ones
     * not listed become 0, and state 2 is left alone.
     */
    public void acceptCloudSnapshot(String account, Set<String> present) {
        var db = getWritableDatabase();
        db.beginTransaction();
        try {
            var known = cloudStates(account);
            var identities = new HashSet<>(known.keySet());
            // The union covers both identities new in the listing and known ones that disappeared;
            // for example known {A:1, B:2, C:0} with present {A, D} gives A unchanged, B kept at
            // 2, C 0 and D 1.
            identities.addAll(present);
            for (var identity : identities) {
                // Pending deletions keep their state.
                if (known.getOrDefault(identity, 0) == DELETE_PENDING) continue;
                // An identity that is not 32 hex digits throws here, rolling back the whole
                // snapshot.
                cloudState(account, identity, present.contains(identity) ? LINKED : 0);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a text export: a heading with the title, the author, then all bookmarks and then all
     * quotes, each as quoted text followed by its note.
     */
    public String exportMarks(long bookId) {
        var book = get(bookId);
        var output = new StringBuilder("# " + book.title() + "\n" + book.author() + "\n\n");
        for (var kind : List.of("bookmark", "quote"))
            for (var mark : marks(bookId, kind))
                output.append("> ").append(mark.text().replace("\n", "\n> "))
                        .append("\n\n").append(mark.note()).append("\n\n");
        return output.toString();
    }
}
