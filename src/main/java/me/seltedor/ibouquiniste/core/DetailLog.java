/*
 * Builds structured telemetry records as maps and hands them to one installed sink; when no sink
 * is installed nothing is built or sent. A Span groups the records of one operation under a trace
 * id, links to the enclosing span on the same thread, and emits START, any stages, then COMPLETE
 * or FAILURE, or CANCEL when closed without either. A Deferred scope diverts this thread's records
 * into a buffer that is later published to the enclosing scope or the sink. Spans and scopes keep
 * thread-local state, so each must be closed on its own thread, in reverse order of opening.
 * Failures are reduced to reason codes, allowlisted class names and frames, and free text is
 * hashed, redacted or cut.
 */
package me.seltedor.ibouquiniste.core;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.xml.sax.SAXParseException;

/** Structured, bounded telemetry records passed to an installed sink. */
public final class DetailLog {
    public interface Sink { void append(Map<String, Object> record); }
    public enum Op { HTTP, SYNC, UPLOAD, DOWNLOAD, UNLINK, POSITION, ANNOTATIONS, IMPORT, ARCHIVE, BOOK_LOAD, UI, NETWORK, RETRY, CRASH, JOURNAL, APP }
    public enum Stage { START, VALIDATE, PREFLIGHT, SNAPSHOT, CONNECT, WRITE, WAIT_RESPONSE, READ, REDIRECT, RESPONSE,
        MUTATION, RECEIPT, RECONCILE, QUEUE, BACKOFF, CANCEL, COMPLETE, FAILURE, EVENT, EXPORT, ACTION, BOOK, POSITION,
        COPY, HASH, PARSE, ARTWORK, CACHE, INDEX, COMMIT }
    public enum Route { OTHER, LOGIN, REGISTER, CONFIRM_EMAIL, RESET_PASSWORD, ACCOUNT, SUBSCRIPTION, CATALOG, SNAPSHOT,
        POSITION, BOOKMARKS, QUOTES, BOOK_URL, OBJECT_EXISTS, UPLOAD_PERMISSION, LINK, UPLOAD, UNLINK, CONTENT }
    public enum Field { HTTP_STATUS, RESPONSE_BYTES, REQUEST_BYTES, DURATION_MS, REDIRECTS, BOOK_LOCAL_ID, BYTES, COUNT,
        ERRORS, QUEUED, ATTEMPTS, RETRY_AT_MS, BLOCKED, SYNC_ENABLED, POSITIONS_ENABLED, VALIDATED, MEMBERSHIP,
        OBJECT_EXISTS, ALLOWED, DUPLICATE, IMPORTED, REJECTED, GENERATION, SDK, VERSION, WIDTH, HEIGHT, ORIENTATION,
        DROPPED, EVICTED, CHECKING, EVENT, KIND, CODE_LINE, DENSITY, ACTIVITY, RESTORED, CACHE_HIT, DIRECTION,
        FIRST_INSTALL_MS, LAST_UPDATE_MS, HEAP_BYTES, HEAP_LIMIT_BYTES, PSS_KB, REASON, STATUS, IMPORTANCE,
        TIMESTAMP_MS, CONFIG_FLAGS, RECORD_INDEX, PARAGRAPH, LINE }
    public enum Reply { OMITTED_PRIVATE, EMPTY, SUCCESS, YES, NO, FIELDS_REQUIRED, JSON_OBJECT, JSON_ARRAY, JSON_ERROR,
        UNRECOGNIZED, MALFORMED }
    public enum Reason { NONE, CANCELLED, DNS, TIMEOUT, TLS, CONNECTION, HTTP_STATUS, IO, DATABASE, STORAGE_FULL,
        PERMISSION, INVALID_BOOK, INVALID_JSON, INVALID_RECEIPT, IDENTITY_MISMATCH, REJECTED, UNKNOWN }
    public enum Action { BOOK_OPEN, POSITION_SAVED, LIBRARY_MODE, SORT, SEARCH, CLOUD_OPEN, CLOUD_SETTINGS, IMPORT,
        SYNC_OPTION, TRANSFER, RETRY, DELETE, DIAGNOSTICS_TOGGLE, CONTROL }
    /**
     * Read by any thread without locking; null turns every entry point into a no-op.
     */
    private static volatile Sink sink;
    /**
     * Trace ids start at 1, so an id of 0 marks a span that was opened while logging was off.
     */
    private static final AtomicLong ids = new AtomicLong();
    /**
     * Id of the innermost open span on this thread; the next span records it as "parent" and puts
     * it back when closed.
     */
    private static final ThreadLocal<Long> parent = new ThreadLocal<>();
    /**
     * Innermost open Deferred scope on this thread, or absent when records go straight to the
     * sink.
     */
    private static final ThreadLocal<Deferred> deferred = new ThreadLocal<>();
    /**
     * Random for each load of this class, so equal keys give equal correlation hashes within one
     * process and different ones across runs.
     */
    private static final String salt = UUID.randomUUID().toString();
    /**
     * Stamped on every record so records from different runs can be told apart.
     */
    private static final String process = UUID.randomUUID().toString();

    /** Buffers records emitted on this thread until they are published. */
    public static Deferred defer() { return new Deferred(); }

    /**
     * Returns null whenever no sink is installed, even inside a Deferred scope, so callers skip
     * building records entirely. Otherwise records go to the innermost scope's buffer if one is
     * open, else to the sink.
     */
    private static Sink target() {
        Sink root = sink;
        if (root == null) return null;
        Deferred scope = deferred.get();
        return scope == null ? root : scope.records::add;
    }

    private DetailLog() {}

    public static void install(Sink value) { sink = value; }
    public static boolean enabled() { return sink != null; }
    /**
     * Hashes salt, a colon and the value with SHA-256 and keeps the first 8 bytes as 16 lowercase
     * hex digits; a first byte of 0x0a becomes "0a". A null value is concatenated as the text
     * "null". SHA-256 is a required algorithm on Java platforms, so the catch only guards an
     * impossible case.
     */
    public static String correlation(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((salt + ':' + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            for (int i = 0; i < 8; i++) encoded.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            return encoded.toString();
        } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
    }
    /**
     * Uses only the text before the first colon: "upload:ab12" maps to UPLOAD, while "catalog" (no
     * colon) and any unknown prefix fall to SYNC.
     */
    public static Op job(String key) {
        return switch (key.split(":", 2)[0]) {
            case "upload" -> Op.UPLOAD;
            case "download" -> Op.DOWNLOAD;
            case "unlink" -> Op.UNLINK;
            case "position" -> Op.POSITION;
            case "state" -> Op.ANNOTATIONS;
            default -> Op.SYNC;
        };
    }
    public static Span begin(Op operation) { return new Span(operation, null); }
    public static Span begin(Op operation, String itemKey) { return new Span(operation, itemKey); }

    /**
     * Produces two records, START and the given stage; marking the span terminal keeps close from
     * adding a CANCEL record.
     */
    public static void event(Op operation, Stage stage, Map<Field, Long> context) {
        try (Span span = begin(operation)) {
            span.emit(stage, context);
            span.terminal = true;
        }
    }
    /**
     * Produces START then FAILURE; fail marks the span terminal, so no CANCEL follows.
     */
    public static void failure(Op operation, Throwable error) {
        try (Span span = begin(operation)) { span.fail(error); }
    }

    /**
     * Writes a single record outside any span, so it carries no trace or parent id, though it
     * still honours an open Deferred scope.
     */
    public static void book(Action action, long bookId, String contentHash, String title,
            String author, String format, int chapter, int offset, double progress) {
        Sink out = target();
        if (out == null) return;
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("time_ms", System.currentTimeMillis());
        record.put("process", process);
        record.put("op", Op.BOOK_LOAD.name());
        record.put("stage", Stage.BOOK.name());
        record.put("action", action.name());
        // The content hash is kept only when it is 16 to 64 hex digits, else it becomes empty;
        // Map.of rejects nulls, which metadata never returns.
        record.put("book", Map.of(
            "local_id", bookId,
            "identity", contentHash != null && contentHash.matches("[a-fA-F0-9]{16,64}") ? contentHash : "",
            "title", metadata(title),
            "author", metadata(author),
            "format", metadata(format)));
        // Negative chapter and offset become 0. Progress is scaled to millionths and clamped:
        // 0.4237 gives 423700, 1.5 gives 1000000, and NaN or infinity gives 0.
        record.put("position", Map.of(
            "chapter", Math.max(0, chapter),
            "offset", Math.max(0, offset),
            "progress_millionths", Double.isFinite(progress)
                ? Math.max(0L, Math.min(1_000_000L, (long) (progress * 1_000_000.0d))) : 0L));
        // A throwing sink must not break the caller, so its runtime exceptions are dropped.
        try { out.append(Collections.unmodifiableMap(record)); } catch (RuntimeException ignored) {}
    }

    /**
     * Records only the action and a numeric kind, never free text.
     */
    public static void action(Action action, long kind) {
        Sink out = target();
        if (out == null) return;
        try {
            out.append(Map.of(
                "time_ms", System.currentTimeMillis(),
                "process", process,
                "op", Op.UI.name(),
                "stage", Stage.ACTION.name(),
                "action", action.name(),
                "context", Map.of(Field.KIND.name(), kind)));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Replaces control characters with spaces, web addresses with "[address]", and a bearer prefix
     * or a credential-like key with its value by "[redacted]": "token=abc;x" becomes
     * "[redacted];x". The result is cut to 512 characters; null becomes empty.
     */
    private static String metadata(String value) {
        if (value == null) return "";
        String normalized = value.replaceAll("[\\p{Cntrl}]", " ")
            .replaceAll("(?i)https?://\\S+", "[address]")
            .replaceAll("(?i)(bearer\\s+|(?:password|token|secret|cookie|authorization|api[_-]?key)\\s*[:=]\\s*)[^\\s;,]+",
                "[redacted]");
        return normalized.substring(0, Math.min(512, normalized.length()));
    }

    /**
     * Walks the cause chain outermost first, at most 8 distinct throwables; the identity set also
     * stops cause cycles. Transport, HTTP, rejection, cancellation, book and full-storage types
     * return at the first match. Weaker findings are only remembered and may be replaced by deeper
     * causes, while IO is set only if nothing was found yet: an IOException caused by an
     * android.database exception yields DATABASE.
     */
    public static Reason reason(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Reason stable = Reason.UNKNOWN;
        for (Throwable current = error; current != null && seen.add(current) && seen.size() <= 8;
             current = current.getCause()) {
            if (current instanceof UnknownHostException) return Reason.DNS;
            if (current instanceof SocketTimeoutException) return Reason.TIMEOUT;
            if (current instanceof SSLException) return Reason.TLS;
            if (current instanceof ConnectException) return Reason.CONNECTION;

            // Matching by class name covers only those exact classes, not their subclasses.
            String type = current.getClass().getName();
            if (type.equals("me.seltedor.ibouquiniste.network.Http$Status")) return Reason.HTTP_STATUS;
            if (type.equals("me.seltedor.ibouquiniste.network.CloudClient$UploadRejected")) return Reason.REJECTED;
            if (type.equals("me.seltedor.ibouquiniste.network.Http$Cancelled")
                || current instanceof CancellationException) return Reason.CANCELLED;
            if (type.equals("me.seltedor.ibouquiniste.formats.InvalidBookException")) return Reason.INVALID_BOOK;
            if (type.equals("android.database.sqlite.SQLiteFullException")) return Reason.STORAGE_FULL;
            if (type.startsWith("android.database.")) stable = Reason.DATABASE;
            else if (type.equals("org.json.JSONException")) stable = Reason.INVALID_JSON;
            else if (current instanceof SecurityException) stable = Reason.PERMISSION;
            else if (current instanceof IOException && stable == Reason.UNKNOWN) stable = Reason.IO;

            // A recognised receipt or identity message overrides any type-based finding at that
            // level and can itself be replaced by a deeper cause.
            String message = current.getMessage();
            if (Set.of("Cloud has not confirmed uploaded book",
                "Cloud has not confirmed a complete account snapshot", "Incomplete cloud snapshot",
                "Cloud snapshot digest mismatch", "Invalid cloud state revision",
                "Unverified unchanged cloud snapshot").contains(message == null ? "" : message))
                stable = Reason.INVALID_RECEIPT;
            if ("Original book identity mismatch".equals(message)) stable = Reason.IDENTITY_MISMATCH;
        }
        return stable;
    }

    /**
     * Flattens a throwable, its causes and suppressed throwables into at most 8 records, depth
     * first.
     */
    private static List<Map<String, Object>> exceptions(Throwable error) {
        List<Map<String, Object>> records = new ArrayList<>();
        collect(error, records, Collections.newSetFromMap(new IdentityHashMap<>()), false);
        return records;
    }

    private static void collect(Throwable error, List<Map<String, Object>> out,
            Set<Throwable> seen, boolean suppressed) {
        // Stops at 8 records and skips any throwable already visited, which ends cause and
        // suppression cycles.
        if (error == null || out.size() >= 8 || !seen.add(error)) return;

        Map<String, Object> record = new LinkedHashMap<>();
        // Exception messages are never recorded; only allowlisted class names, known reason codes
        // and frames of allowlisted classes are kept.
        record.put("type", safeClass(error.getClass().getName()));
        // The raw message is always replaced; only its fixed code from knownReason is kept.
        record.put("message", "[redacted]");
        record.put("known_reason", knownReason(error.getMessage()));
        record.put("suppressed", suppressed);
        List<String> frames = new ArrayList<>();
        // Parse position is numeric, so it is kept to help locate malformed XML without exposing
        // content.
        if (error instanceof SAXParseException xml) {
            record.put("xml_line", xml.getLineNumber());
            record.put("xml_column", xml.getColumnNumber());
        }
        // Keeps at most 24 frames, only from allowlisted classes and with plain method names of 1
        // to 100 characters, formatted as class.method:line.
        for (StackTraceElement frame : error.getStackTrace()) {
            String type = safeClass(frame.getClassName());
            String method = frame.getMethodName();
            if (!type.equals("other") && method.matches("[A-Za-z0-9_$<>]{1,100}")
                && frames.size() < 24)
                frames.add(type + '.' + method + ':' + frame.getLineNumber());
        }
        record.put("frames", frames);
        out.add(record);

        // The cause's whole subtree, including its own suppressed throwables, is recorded before
        // this throwable's suppressed ones; only direct suppressed entries are flagged true.
        collect(error.getCause(), out, seen, false);
        for (Throwable child : error.getSuppressed()) collect(child, out, seen, true);
    }

    /**
     * Maps an exact message to a fixed code; null gives "unspecified" and any unlisted text gives
     * "message_redacted", so free text never leaves this method.
     */
    private static String knownReason(String message) {
        if (message == null) return "unspecified";
        return switch (message) {
            case "A library entry must be a supported native book" -> "native_format_required";
            case "Original book identity mismatch" -> "original_identity_mismatch";
            case "Invalid original book size" -> "original_size_invalid";
            case "Invalid PDF original" -> "pdf_original_invalid";
            case "Book archive checksum mismatch" -> "archive_checksum_mismatch";
            case "Expanded book size exceeds limit" -> "archive_size_limit";
            case "Incomplete cloud snapshot" -> "snapshot_count_mismatch";
            case "Cloud snapshot digest mismatch" -> "snapshot_digest_mismatch";
            case "Invalid cloud state revision" -> "snapshot_revision_invalid";
            case "Cloud has not confirmed a complete account snapshot" -> "complete_account_snapshot_not_confirmed";
            case "Unverified unchanged cloud snapshot" -> "snapshot_unchanged_unverified";
            case "Cloud position update failed" -> "position_reply_not_success";
            case "Cloud annotations update failed" -> "annotations_reply_not_success";
            case "Cloud annotations receipt mismatch" -> "annotations_receipt_mismatch";
            case "Cloud annotation timestamp conflict" -> "annotations_stamp_conflict";
            case "Cloud deletion failed" -> "unlink_reply_not_success";
            case "Cross-host redirect of private request blocked" -> "private_redirect_blocked";
            case "Too many redirects" -> "redirect_limit";
            case "Download exceeds safe size limit" -> "download_size_limit";
            case "Unexpected cloud response" -> "object_existence_reply_invalid";
            case "Invalid cloud snapshot identity" -> "snapshot_identity_mismatch";
            case "Invalid cloud snapshot filename" -> "snapshot_filename_invalid";
            case "Unexpected redirect during upload" -> "upload_redirect_blocked";
            case "Cloud upload failed" -> "upload_reply_not_success";
            case "Cloud has not confirmed uploaded book" -> "upload_membership_not_confirmed";
            case "HTTP request cancelled", "Cloud synchronization cancelled" -> "cancelled";
            case "Cloud book is unavailable" -> "cloud_book_unavailable";
            case "Book no longer exists" -> "local_book_missing";
            case "Invalid redirect" -> "redirect_location_missing";
            case "Only HTTPS URLs without embedded credentials are allowed" -> "unsafe_transport_address";
            case "Unsafe book filename" -> "archive_path_invalid";
            case "Position is outside mapped cloud paragraphs" -> "position_outside_cloud_paragraphs";
            case "Cannot store book" -> "book_storage_failed";
            case "Cannot commit imported book" -> "book_commit_failed";
            case "PDF has no pages" -> "pdf_empty";
            case "PDF is damaged or password-protected" -> "pdf_invalid_or_locked";
            case "Archive contains no supported book files" -> "archive_no_supported_books";
            case "Archive contains too many files" -> "archive_entry_limit";
            case "Invalid iOS bookmarks collection" -> "bookmarks_collection_invalid";
            case "Invalid iOS bookmark position" -> "bookmark_position_invalid";
            case "Invalid iOS citations collection" -> "citations_collection_invalid";
            case "Invalid iOS citation" -> "citation_invalid";
            case "Invalid iOS cloud archive" -> "annotations_archive_invalid";
            case "Invalid cached cloud identity" -> "cached_cloud_identity_invalid";
            default -> "message_redacted";
        };
    }

    /**
     * Keeps a name only when it starts with one of the listed package prefixes, a dot, then 1 to
     * 180 name characters: "java.io.IOException" is kept, a name outside those prefixes becomes
     * "other".
     */
    private static String safeClass(String name) {
        return name.matches("(?:me\\.seltedor\\.ibouquiniste|android|java|javax|org\\.json|"
                + "org\\.xmlpull|org\\.xml\\.sax|org\\.chromium|dalvik|com\\.android)"
                + "\\.[A-Za-z0-9_.$]{1,180}") ? name : "other";
    }

    /**
     * Opening a scope pushes it as this thread's target; records are held until publish and
     * dropped if the scope is closed without it.
     */
    public static final class Deferred implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so this captures the enclosing scope
         * before the constructor replaces it.
         */
        private final Deferred previous = deferred.get();
        private final List<Map<String, Object>> records = new ArrayList<>();
        private boolean published;

        private Deferred() { deferred.set(this); }

        /**
         * Runs at most once. A nested scope hands its records to the enclosing buffer; the
         * outermost sends them to the sink installed at this moment, or discards them when none
         * is. Sink exceptions are dropped for each record so the rest still go out.
         */
        public void publish() {
            if (published) return;
            published = true;
            Sink out = previous == null ? sink : previous.records::add;
            if (out != null)
                for (Map<String, Object> record : records) {
                    try { out.append(record); } catch (RuntimeException ignored) {}
                }
            records.clear();
        }

        /**
         * Restores the enclosing scope without publishing; close after publish, or unpublished
         * records are lost.
         */
        @Override public void close() {
            if (previous == null) deferred.remove();
            else deferred.set(previous);
        }
    }

    /**
     * The target is chosen once at construction, so a span opened inside a Deferred scope keeps
     * writing to that buffer for its whole life, and a span opened while logging was off stays
     * silent.
     */
    public static final class Span implements AutoCloseable {
        private final Op op;
        private final Sink target = DetailLog.target();
        private final Long previous = parent.get();
        private final long id = target == null ? 0 : ids.incrementAndGet();
        private final String correlation;
        private final long started = System.nanoTime();
        private Stage stage = Stage.START;
        private String job;
        private Route route = Route.OTHER;
        private boolean terminal;

        /**
         * Only an enabled span becomes the thread's parent and emits START; a disabled one leaves
         * thread state untouched.
         */
        Span(Op operation, String itemKey) {
            op = operation;
            correlation = target == null || itemKey == null ? null : DetailLog.correlation(itemKey);
            if (target != null) {
                parent.set(id);
                emit(Stage.START, Map.of());
            }
        }

        public void route(Route value) { route = value; }

        /**
         * Accepts only known job key shapes, such as "local:42" or "upload:" followed by 32 hex
         * digits; anything else, including null, is ignored and keeps the previous value.
         */
        public void job(String value) {
            if (value != null && value.matches("(?:catalog|account|deletion-safety|migration|"
                    + "(?:local|archive):[0-9]+|(?:upload|download|state|position|unlink):"
                    + "(?:[a-fA-F0-9]{32}|catalog))")) job = value;
        }

        /**
         * The stored stage is what a later failure reports as failed_stage.
         */
        public void stage(Stage value) {
            stage = value;
            emit(value, Map.of());
        }

        /**
         * Unlike stage, this leaves the stored stage unchanged.
         */
        public void emit(Stage value, Map<Field, Long> context) {
            send(value, context, null, null);
        }

        public void reply(Reply kind, long bytes) {
            send(Stage.RESPONSE, Map.of(Field.RESPONSE_BYTES, bytes), kind, null);
        }

        /**
         * Marks the span terminal so close does not add a CANCEL record.
         */
        public void success() {
            terminal = true;
            emit(Stage.COMPLETE, Map.of());
        }

        public void fail(Throwable error) {
            terminal = true;
            send(Stage.FAILURE, Map.of(), null, error);
        }

        /**
         * Each record repeats the span's identity and the time since the span started. Context
         * keys are sorted by name through the TreeMap. On failure, failed_stage is the last stage
         * set through stage(): after stage(CONNECT) a fail gives stage FAILURE and failed_stage
         * CONNECT. Any runtime exception while building or appending is dropped.
         */
        private void send(Stage value, Map<Field, Long> context, Reply reply, Throwable error) {
            if (target == null) return;
            try {
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("time_ms", System.currentTimeMillis());
                record.put("process", process);
                record.put("op", op.name());
                record.put("stage", value.name());
                record.put("trace", id);
                if (previous != null) record.put("parent", previous);
                if (correlation != null) record.put("item", correlation);
                if (job != null) record.put("job", job);
                record.put("route", route.name());
                record.put("elapsed_ms", (System.nanoTime() - started) / 1_000_000L);
                Map<String, Object> fields = new TreeMap<>();
                context.forEach((field, fieldValue) -> fields.put(field.name(), fieldValue));
                record.put("context", fields);
                if (reply != null) record.put("response", reply.name());
                if (error != null) {
                    record.put("failed_stage", stage.name());
                    record.put("reason", reason(error).name());
                    record.put("exceptions", exceptions(error));
                }
                target.append(Collections.unmodifiableMap(record));
            } catch (RuntimeException ignored) {}
        }

        /**
         * A span closed without success or fail emits CANCEL, then restores the enclosing span as
         * parent; closing spans out of order would leave a wrong parent on this thread.
         */
        @Override public void close() {
            if (target == null) return;
            if (!terminal) emit(Stage.CANCEL, Map.of());
            if (previous == null) parent.remove();
            else parent.set(previous);
        }
    }
}
