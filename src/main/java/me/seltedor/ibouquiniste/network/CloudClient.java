/*
 * Wraps the book-cloud service's HTTP endpoints: login and registration, account and subscription
 * metadata, library listing and verified snapshots, reading positions, bookmarks and quotes,
 * downloads and uploads. Every request builds its address with url(), which adds platform=Android
 * to the fields, and then goes through the injected Http as a text, form, raw request or download
 * call. Replies are parsed with org.json and checked strictly: any shape the code does not expect
 * becomes an IOException, and its subclasses (LoginException, UploadRejected and its limit
 * subclasses, DownloadBookLimit) carry reasons that callers can branch on. The only mutable state
 * is the reading-position protocol flag and its retry deadline, which readingPosition and
 * positionChecked share. Uploads are bracketed by snapshots taken before and after the change, and
 * the second one must list the book.
 */
package me.seltedor.ibouquiniste.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.seltedor.ibouquiniste.core.CloudBookId;
import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.core.NativeBookPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudClient {
    public static final String BASE = "https://books-cloud.example/cloudstorage/";
    static final String REGISTRATION_URL = BASE + "register/add_new_user.php";
    /**
     * register refuses to contact the server unless the caller passes exactly this value as the
     * accepted terms version.
     */
    public static final String TERMS_VERSION = "2026-10-29-v2";
    private final Http http;
    /**
     * Starts as "unknown", becomes "checked:1" after readingPosition gets a valid checked reply,
     * and becomes the legacy marker when the server answers "Need more fields". positionChecked
     * writes only while it equals "checked:1", so updates are deferred until a read probe
     * succeeds. It is volatile because several threads may call these methods.
     */
    private volatile String positionProtocol = "unknown";
    /**
     * A System.nanoTime deadline. While nanoTime is below it, readingPosition skips the probe and
     * reads from the book list. It is set 60 seconds (60_000_000_000 ns) ahead after an
     * unsupported reply, and reset to 0 after a successful probe.
     */
    private volatile long positionProbeAfter;

    public CloudClient(Http http) { this.http = http; }
    public String positionProtocol() { return positionProtocol; }

    public void cancelRequests() { http.cancelRequests(); }
    /**
     * An empty productId means no paid subscription. subscription() returns ("", null) both when
     * there is none and when the parsed expiry is not in the future.
     */
    public record Subscription(String productId, Instant expiresAt) {
        public boolean free() { return productId.isEmpty(); }
    }
    /**
     * serverTime is the server's epoch-second clock, and receivedAtNanos is System.nanoTime taken
     * at parse time. Together they let the time left be measured against the server clock plus
     * locally elapsed monotonic time, not the device wall clock.
     */
    public record AccountMetadata(String email, String firstName, String lastName, String plan,
            String period, Instant expiresAt, Instant paidThrough, Long bookLimit, Long fileLimitBytes,
            Long storageLimitBytes, boolean subscriptionAvailable, long serverTime, long receivedAtNanos) {
        public String fullName() { return (firstName + " " + lastName).trim(); }
        /**
         * False whenever subscriptionAvailable is false, so the "unavailable" entitlement (empty
         * plan) never counts as a free plan.
         */
        public boolean freePlan() {
            return subscriptionAvailable && (plan.equals("free") || plan.equals("android_free50"));
        }
        /**
         * Time until expiry in milliseconds, plus a 100 ms margin, clamped to the range 1 s to 60
         * s. For example, if expiry is 30 s after serverTime and 5 s have passed since receipt,
         * remaining is 25000 and the result is 25100. An already expired term gives 1000, and a
         * null expiry gives 60000.
         */
        public long refreshAfterMillis() {
            if (expiresAt == null) return 60_000;
            long remaining = (expiresAt.getEpochSecond() - serverTime) * 1_000
                - (System.nanoTime() - receivedAtNanos) / 1_000_000;
            return Math.max(1_000, Math.min(60_000, remaining + 100));
        }
    }
    /**
     * The exception message is the enum constant's name, and reason lets callers branch without
     * parsing the message.
     */
    public static final class LoginException extends IOException {
        public final LoginFailure reason;
        public LoginException(LoginFailure reason) { super(reason.name()); this.reason = reason; }
    }
    public enum LoginFailure { INCORRECT_CREDENTIALS, EMAIL_UNCONFIRMED, UNAVAILABLE }
    public enum RegistrationResult {
        CREATED, EXISTS, EMAIL_UNCONFIRMED, MISSING_FIELDS, TERMS_REQUIRED, UNKNOWN
    }
    public enum ConfirmationResult { REQUESTED, UNAVAILABLE }

    /**
     * Sends the lowercase hex MD5 of the password, never the plain text, along with the device
     * UUID and a fixed device name. loginResult turns the reply into a user id or a
     * LoginException.
     */
    public String login(String email, String password, String uuid)
            throws IOException, JSONException {
        String body = http.text(url("register/login.php", Map.of(
            "email", email, "password", md5(password), "device_uuid", uuid,
            "device_name", "iBouquiniste Android")));
        return loginResult(body);
    }

    /**
     * "ru", "RU", "ru-RU" and "ru_RU" all select Russian. Any other value, including null, selects
     * English.
     */
    public static String termsUrl(String language) {
        return "https://books-cloud.example/terms/?lang="
            + (language != null && language.matches("(?i)ru(?:[-_].*)?") ? "ru" : "en");
    }

    /**
     * Matches the known error phrases on the trimmed, lowercased reply. Anything else must be a
     * JSON object whose user_id is a non-blank string other than the literal "null". Non-JSON
     * replies, numeric ids and missing ids all end as UNAVAILABLE, and a null reply is treated as
     * empty.
     */
    public static String loginResult(String reply) throws LoginException {
        String message = reply == null ? "" : reply.trim();
        switch (message.toLowerCase(Locale.ROOT)) {
            case "wrong password", "user not found" ->
                throw new LoginException(LoginFailure.INCORRECT_CREDENTIALS);
            case "email not checked" ->
                throw new LoginException(LoginFailure.EMAIL_UNCONFIRMED);
            default -> {
                try {
                    // JSON is parsed from the trimmed text in its original case, so a returned id
                    // keeps its case.
                    Object id = new JSONObject(message).opt("user_id");
                    // The instanceof test means a numeric user_id is rejected instead of being
                    // converted to a string.
                    if (id instanceof String s && !s.isBlank() && !s.equals("null")) {
                        return s;
                    }
                } catch (JSONException ignored) {}
            }
        }
        throw new LoginException(LoginFailure.UNAVAILABLE);
    }

    public static RegistrationResult registrationResult(String reply) {
        // The reply is trimmed and lowercased once here, so every comparison below uses lowercase
        // literals.
        String message = reply == null ? "" : reply.trim().toLowerCase(Locale.ROOT);
        // A reply that begins with the mail-sending failure notice but ends with "success" is
        // still reported as CREATED.
        if (message.startsWith("message could not be sent.")
                && message.endsWith("success")) {
            return RegistrationResult.CREATED;
        }
        return switch (message) {
            case "success" -> RegistrationResult.CREATED;
            case "user exist but not confirmed email" ->
                RegistrationResult.EMAIL_UNCONFIRMED;
            case "user exist" -> RegistrationResult.EXISTS;
            case "error. need more fields" -> RegistrationResult.MISSING_FIELDS;
            case "terms acceptance required" -> RegistrationResult.TERMS_REQUIRED;
            default -> RegistrationResult.UNKNOWN;
        };
    }

    /**
     * Returns TERMS_REQUIRED locally when the terms version differs, with no network call. The
     * user_id sent is a fresh random UUID without dashes (32 hex characters). Map.of rejects null
     * values, so a null name, email, password or language throws NullPointerException before any
     * request.
     */
    public RegistrationResult register(String name, String email, String password,
            String language, String acceptedTermsVersion) throws IOException {
        if (!TERMS_VERSION.equals(acceptedTermsVersion)) {
            return RegistrationResult.TERMS_REQUIRED;
        }
        return registrationResult(http.form(REGISTRATION_URL, Map.of(
            "first_name", name, "email", email, "password_md5", md5(password),
            "user_id", UUID.randomUUID().toString().replace("-", ""),
            "language", language, "flag_lite", "0", "platform", "Android",
            "terms_accepted", "yes", "terms_version", acceptedTermsVersion)));
    }

    /**
     * Only an empty or whitespace-only body counts as REQUESTED. Any text, including an error
     * message, or a null body gives UNAVAILABLE.
     */
    public ConfirmationResult resetPassword(String email, String language)
            throws IOException {
        String body = http.text(url("register/send_email_change_pass.php", Map.of(
            "email", email, "language", language)));
        return body != null && body.trim().isEmpty()
            ? ConfirmationResult.REQUESTED : ConfirmationResult.UNAVAILABLE;
    }

    /**
     * Uses the same empty-body rule as resetPassword.
     */
    public ConfirmationResult confirmEmail(String email) throws IOException {
        String body = http.text(url("register/send_confirm_email.php",
            Map.of("email", email)));
        return body != null && body.trim().isEmpty()
            ? ConfirmationResult.REQUESTED : ConfirmationResult.UNAVAILABLE;
    }

    /**
     * Looser than accountMetadata: string() turns a missing or non-string email into "", which
     * then fails the empty check. No schema or entitlement fields are checked here.
     */
    public String accountEmail(String userId) throws IOException, JSONException {
        JSONObject reply = new JSONObject(http.text(url("manage/get_account_info.php",
            Map.of("user_id", userId))));
        String email = string(reply, "email").trim();
        if (reply.has("error") || email.isEmpty()) {
            throw new IOException("Cloud account unavailable");
        }
        return email;
    }

    public AccountMetadata accountMetadata(String userId)
            throws IOException, JSONException {
        JSONObject reply = new JSONObject(http.text(url("manage/get_account_info.php",
            Map.of("user_id", userId))));
        return parseAccountMetadata(reply);
    }

    /**
     * Requires schema 1 and no error key, then a present, string, non-blank email and a positive
     * server_time. An "unavailable" entitlement returns metadata with an empty plan and
     * subscriptionAvailable false. A "known" entitlement needs a plan from the fixed set. Free
     * plans must have no expires_at or period, while paid plans need a month or year period and an
     * ISO-8601 expiry that is after server_time. The file limit is mandatory; the book and storage
     * limits may be null.
     */
    public static AccountMetadata parseAccountMetadata(JSONObject reply)
            throws IOException, JSONException {
        if (reply.optInt("schema", 0) != 1 || reply.has("error")) {
            throw new IOException("Cloud account unavailable");
        }
        String email = accountText(reply, "email");
        String firstName = accountText(reply, "first_name");
        String lastName = accountText(reply, "last_name");
        // accountText has already trimmed the value, so whitespace-only emails fail here too.
        if (email.isBlank()) throw new IOException("Cloud account unavailable");
        long serverTime = reply.getLong("server_time");
        if (serverTime <= 0) throw new IOException("Invalid cloud account time");
        JSONObject metadata = reply.getJSONObject("entitlement");
        String status = metadata.getString("status");
        if (status.equals("unavailable")) {
            return new AccountMetadata(email, firstName, lastName, "", "",
                null, null, null, null, null, false, serverTime, System.nanoTime());
        }
        // Any status other than "unavailable" or "known" is rejected, so new server states fail
        // loudly instead of being read as a plan.
        if (!status.equals("known")) throw new IOException("Invalid cloud account entitlement");
        String plan = metadata.getString("plan");
        if (!Set.of("free", "android_free50", "cloudsize50gb", "cloudbookslimit1500",
                "cloudbookslimit3000", "cloudbookslimit5000", "cloudsize100gb").contains(plan)) {
            throw new IOException("Unrecognized cloud plan");
        }
        String period = "";
        Instant expiresAt = null;
        Instant paidThrough = null;
        if (plan.equals("free") || plan.equals("android_free50")) {
            // org.json's isNull is also true when the key is absent, so a free plan passes if
            // these fields are missing or explicitly null.
            if (!metadata.isNull("expires_at") || !metadata.isNull("period")) {
                throw new IOException("Invalid free cloud term");
            }
        } else {
            period = metadata.getString("period");
            if (!Set.of("month", "year").contains(period)) {
                throw new IOException("Invalid cloud period");
            }
            try {
                expiresAt = Instant.parse(metadata.getString("expires_at"));
                // A null or absent paid_through defaults to the expiry itself, so the ordering
                // check below then passes trivially.
                paidThrough = metadata.isNull("paid_through")
                    ? expiresAt : Instant.parse(metadata.getString("paid_through"));
            } catch (DateTimeException exception) {
                throw new IOException("Invalid cloud expiry", exception);
            }
            if (paidThrough.isBefore(expiresAt)) {
                throw new IOException("Paid access ends before the current cloud term");
            }
            // The comparison is in whole seconds: with server_time 1000, an expiry at epoch second
            // 1000 is rejected as expired, while 1001 passes.
            if (expiresAt.getEpochSecond() <= serverTime) {
                throw new IOException("Expired cloud metadata");
            }
        }
        Long bookLimit = accountLimit(metadata, "book_limit");
        Long fileLimitBytes = accountLimit(metadata, "file_limit_bytes");
        Long storageLimitBytes = accountLimit(metadata, "storage_limit_bytes");
        if (fileLimitBytes == null) throw new IOException("Missing cloud file limit");
        return new AccountMetadata(email, firstName, lastName, plan, period, expiresAt,
            paidThrough, bookLimit, fileLimitBytes, storageLimitBytes, true, serverTime,
            System.nanoTime());
    }

    /**
     * get throws JSONException when the key is missing. A JSON null arrives as JSONObject.NULL and
     * fails the String test. The 2048-character cap applies before trimming.
     */
    private static String accountText(JSONObject source, String key)
            throws IOException, JSONException {
        Object value = source.get(key);
        if (!(value instanceof String text) || text.length() > 2048) {
            throw new IOException("Invalid cloud identity");
        }
        return text.trim();
    }

    /**
     * An explicit JSON null means no limit and returns null, while a missing key throws
     * JSONException from get. Values must be positive whole numbers: 1.5 fails because its
     * doubleValue 1.5 differs from its longValue 1, and 0 or negative values also fail.
     */
    private static Long accountLimit(JSONObject source, String key)
            throws IOException, JSONException {
        Object value = source.get(key);
        if (value == JSONObject.NULL) return null;
        if (!(value instanceof Number number) || number.doubleValue() != number.longValue()
                || number.longValue() <= 0) {
            throw new IOException("Invalid cloud limit");
        }
        return number.longValue();
    }

    /**
     * A free result is accepted only for a completely empty JSON object. An empty product_id key
     * still makes the length nonzero, so it throws. The expiry is parsed as "uuuu-MM-dd HH:mm:ss"
     * in UTC with STRICT resolution, so an impossible day such as 30 February is rejected. A
     * product with no expire_date keeps a null expiry.
     */
    public Subscription subscription(String userId) throws IOException, JSONException {
        JSONObject reply = new JSONObject(http.text(url(
            "manage/calc_current_subscription.php", Map.of("user_id", userId))));
        if (reply.has("error")) throw new IOException("Cloud subscription unavailable");
        String productId = string(reply, "product_id").trim();
        String expirationText = string(reply, "expire_date").trim();
        if (productId.isEmpty()) {
            if (!expirationText.isEmpty() || reply.length() != 0) {
                throw new IOException("Invalid cloud subscription");
            }
            return new Subscription("", null);
        }
        Instant expiresAt = null;
        if (!expirationText.isEmpty()) {
            try {
                LocalDateTime local = LocalDateTime.parse(expirationText,
                    DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss",
                        Locale.ROOT).withResolverStyle(ResolverStyle.STRICT));
                expiresAt = local.toInstant(ZoneOffset.UTC);
            } catch (DateTimeException exception) {
                throw new IOException("Invalid cloud subscription date", exception);
            }
            // An expiry equal to or before now downgrades the result to the free subscription
            // instead of throwing.
            if (!expiresAt.isAfter(Instant.now())) {
                return new Subscription("", null);
            }
        }
        return new Subscription(productId, expiresAt);
    }

    /**
     * A looser listing than snapshot. Book ids are checked as 32 hex digits in any case and then
     * lowercased. Duplicates, the owning user and the total count are not verified.
     */
    public List<RemoteBook> list(String userId) throws IOException, JSONException {
        JSONArray array = new JSONArray(http.text(url("manage/get_users_books.php",
            Map.of("user_id", userId))));
        List<RemoteBook> books = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.getString("book_md5");
            if (!id.matches("[a-fA-F0-9]{32}")) {
                throw new IOException("Invalid cloud book ID");
            }
            String filename = string(item, "filename");
            String format = string(item, "format").toLowerCase(Locale.ROOT);
            String title = string(item, "title");
            String author = string(item, "author");
            int extension = filename.lastIndexOf('.');
            // A real extension in the filename overrides the format field: "a.EPUB" with format
            // "fb2" yields "epub". A trailing dot, as in "notes.", keeps the format field.
            if (extension >= 0 && extension < filename.length() - 1) {
                format = filename.substring(extension + 1).toLowerCase(Locale.ROOT);
            }
            // A blank filename is rebuilt from the title, or "book" if the title is blank, plus
            // ".format" when a format is known.
            if (filename.isBlank()) filename = (title.isBlank() ? "book" : title)
                + (format.isBlank() ? "" : "." + format);
            books.add(new RemoteBook(id.toLowerCase(Locale.ROOT), title, author, format, filename,
                item.optInt("paragraph", 0), item.optInt("string", 0),
                item.optDouble("timestamp_position", 0), item.optDouble("timestamp_bookmarks", 0),
                item.optDouble("timestamp_citates", 0)));
        }
        return books;
    }

    /**
     * With no cached snapshot the request is unconditional, so the reply always carries the full
     * book list.
     */
    public Snapshot snapshot(String userId) throws IOException, JSONException {
        return snapshot(userId, null);
    }

    public Snapshot snapshot(String userId, Snapshot cachedSnapshot) throws IOException, JSONException {
        try (var request = DetailLog.begin(DetailLog.Op.SYNC)) {
            request.stage(DetailLog.Stage.SNAPSHOT);
            try {
                // Only a cached snapshot of the same account with a valid revision may be revalidated.
                boolean conditional = cachedSnapshot != null
                    && userId.equalsIgnoreCase(cachedSnapshot.account())
                    && cachedSnapshot.revision().matches("[a-f0-9]{64}");
                // download_policy=1 is sent in both cases, and if_revision is added only for a
                // conditional request.
                Map<String, String> fields = conditional
                    ? Map.of("user_id", userId, "if_revision", cachedSnapshot.revision(),
                        "download_policy", "1")
                    : Map.of("user_id", userId, "download_policy", "1");
                JSONObject reply = new JSONObject(http.text(url("manage/get_library_snapshot.php",
                    fields)));
                Object schema = reply.opt("schema");
                // schema is compared as a double, so both 1 and 1.0 pass. complete must be the
                // JSON boolean true, not the string "true". The account must match the requested
                // user, ignoring case.
                if (!Boolean.TRUE.equals(reply.opt("complete")) || !(schema instanceof Number n)
                    || n.doubleValue() != 1 || !userId.equalsIgnoreCase(reply.optString("account"))) {
                    throw new IOException("Cloud has not confirmed a complete account snapshot");
                }
                // A missing revision becomes "". The returned snapshot then cannot be used for a
                // conditional request, because "" fails the 64-hex pattern.
                String revision = reply.optString("revision", "");
                if (reply.has("revision") && (!(reply.opt("revision") instanceof String)
                        || !revision.matches("[a-f0-9]{64}"))) {
                    throw new IOException("Invalid cloud state revision");
                }
                // An "unchanged" reply is accepted only for a conditional request whose revision
                // echoes the cached one, with no books array and a count equal to the cached size.
                // The cached books are reused and the unchanged flag is set.
                if (Boolean.TRUE.equals(reply.opt("unchanged"))) {
                    Object count = reply.opt("count");
                    if (!conditional || !revision.equals(cachedSnapshot.revision())
                        || reply.has("books")
                        || !(count instanceof Number unchanged)
                        || unchanged.doubleValue() != cachedSnapshot.books().size()) {
                        throw new IOException("Unverified unchanged cloud snapshot");
                    }
                    request.success();
                    return new Snapshot(cachedSnapshot.books(), userId, revision, true);
                }
                JSONArray array = reply.getJSONArray("books");
                // get throws JSONException when count is missing, and a count that differs from
                // the array length means a truncated reply.
                Object count = reply.get("count");
                if (!(count instanceof Number n2) || n2.doubleValue() != array.length()) {
                    throw new IOException("Incomplete cloud snapshot");
                }
                // The TreeSet detects duplicate ids through add returning false, and it keeps the
                // ids sorted so the digest below does not depend on the server's array order.
                java.util.Set<String> identifiers = new java.util.TreeSet<>();
                List<RemoteBook> books = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Lowercasing before the pattern check lets uppercase ids pass and stores them
                    // in lowercase, which uploadConfirmed relies on when it checks membership.
                    String identifier = item.getString("book_md5").toLowerCase(Locale.ROOT);
                    if (!identifier.matches("[a-f0-9]{32}") || !identifiers.add(identifier)
                        || !userId.equalsIgnoreCase(item.getString("user_id"))) {
                        throw new IOException("Invalid cloud snapshot identity");
                    }
                    String filename = item.getString("filename");
                    if (filename.isBlank()) {
                        throw new IOException("Invalid cloud snapshot filename");
                    }
                    int extension = filename.lastIndexOf('.');
                    // With no dot the format is "". A trailing dot, as in "book.", also gives "".
                    String format = extension < 0 ? ""
                        : filename.substring(extension + 1).toLowerCase(Locale.ROOT);
                    books.add(new RemoteBook(identifier, string(item, "title"), string(item, "author"),
                        format, filename, item.optInt("paragraph", 0), item.optInt("string", 0),
                        item.optDouble("timestamp_position", 0), item.optDouble("timestamp_bookmarks", 0),
                        item.optDouble("timestamp_citates", 0),
                        item.optInt("download_book_limit", 0)));
                }
                try {
                    // The SHA-256 digest of the sorted ids joined by newlines, as lowercase hex,
                    // must equal ids_sha256. For ids a… and b… the hashed text is "a…\nb…".
                    // getString throws JSONException if the field is missing.
                    byte[] bytes = java.security.MessageDigest.getInstance("SHA-256").digest(
                        String.join("\n", identifiers).getBytes(StandardCharsets.UTF_8));
                    StringBuilder digest = new StringBuilder();
                    for (byte item : bytes) digest.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                    if (!digest.toString().equals(reply.getString("ids_sha256"))) {
                        throw new IOException("Cloud snapshot digest mismatch");
                    }
                } catch (java.security.NoSuchAlgorithmException exception) {
                    // Every Java platform is required to provide SHA-256, so its absence is
                    // treated as impossible.
                    throw new AssertionError(exception);
                }
                request.emit(DetailLog.Stage.RECEIPT,
                    java.util.Map.of(DetailLog.Field.COUNT, (long) books.size()));
                request.success();
                return new Snapshot(books, userId, revision, false);
            } catch (IOException | JSONException | RuntimeException exception) {
                request.fail(exception);
                throw exception;
            }
        }
    }

    /**
     * A legacy, unconditional position write. Only an empty or whitespace reply counts as success.
     * The zero argument is sent as the "string" field, and the numbers are sent in Java's default
     * toString form.
     */
    public void position(String userId, String book, int paragraph, int zero, double time)
            throws IOException {
        if (!http.text(url("manage/update_reading_position.php", Map.of(
            "user_id", userId, "book_md5", book, "paragraph", paragraph + "",
            "string", zero + "", "timestamp", time + ""))).trim().isEmpty()) {
            throw new IOException("Cloud position update failed");
        }
    }

    private static final String POSITION_ROUTE = "manage/update_reading_position.php";

    public record ReadingPosition(int paragraph, int line, double stamp) {}

    public record PositionUpdate(ReadingPosition position, boolean deferred) {}

    /**
     * This field set is the query string for both the read probe and the checked write. The write
     * sends its real values in the form body.
     */
    private static Map<String, String> positionFields(String userId, String book) {
        return Map.of("user_id", userId, "book_md5", book,
            "position_protocol", "1", "timestamp", "", "paragraph", "0", "string", "0");
    }

    /**
     * During the back-off window the probe is skipped and the position comes from the book list. A
     * "Need more fields" reply marks the server as legacy and starts a 60-second back-off. A valid
     * checked reply enables checked writes. The result may be null when the book is not listed or
     * the reply reports it as unavailable.
     */
    public ReadingPosition readingPosition(String userId, String book)
            throws IOException, JSONException {
        if (System.nanoTime() < positionProbeAfter) return legacyPosition(userId, book);
        String body = http.text(url(POSITION_ROUTE, positionFields(userId, book)));
        if (body.trim().equals("Need more fields")) {
            positionProtocol = "legacy:optional-position-protocol-unsupported";
            positionProbeAfter = System.nanoTime() + 60_000_000_000L;
            return legacyPosition(userId, book);
        }
        ReadingPosition position = positionReply(body, userId, book, true);
        positionProtocol = "checked:1";
        positionProbeAfter = 0;
        return position;
    }

    /**
     * Rejects negative counters, non-finite stamps, a negative expected stamp, and any stamp not
     * strictly newer than expectedStamp (expected 10.0 with stamp 10.0 fails). Unless the protocol
     * is "checked:1", including the initial "unknown", nothing is written: the server's current
     * legacy position is returned with deferred set to true.
     */
    public PositionUpdate positionChecked(String userId, String book,
            int paragraph, int line, double stamp, double expectedStamp)
            throws IOException, JSONException {
        if (paragraph < 0 || line < 0 || !Double.isFinite(stamp)
            || !Double.isFinite(expectedStamp)
            || stamp <= expectedStamp || expectedStamp < 0) {
            throw new IOException("Invalid cloud reading position");
        }
        if (!positionProtocol.equals("checked:1")) {
            return new PositionUpdate(legacyPosition(userId, book), true);
        }
        // expected_timestamp lets the server compare it with its stored stamp. The reply is the
        // position it now holds, checked by positionReply.
        String body = http.form(url(POSITION_ROUTE, positionFields(userId, book)), Map.of(
            "paragraph", paragraph + "", "string", line + "", "timestamp", stamp + "",
            "expected_timestamp", expectedStamp + ""));
        // A server that rejects the opt-in fields also switches reads to the legacy path until the
        // back-off expires, and this write is reported as deferred.
        if (body.trim().equals("Need more fields")) {
            // Mark servers that lack this opt-in protocol.
            positionProtocol = "legacy:optional-position-protocol-unsupported";
            positionProbeAfter = System.nanoTime() + 60_000_000_000L;
            return new PositionUpdate(legacyPosition(userId, book), true);
        }
        return new PositionUpdate(positionReply(body, userId, book, false), false);
    }

    // Fallback that reads the position from the user's book list.
    private ReadingPosition legacyPosition(String userId, String book)
            throws IOException, JSONException {
        JSONArray array = new JSONArray(http.text(url("manage/get_users_books.php",
            Map.of("user_id", userId))));
        ReadingPosition found = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (!book.equalsIgnoreCase(item.optString("book_md5"))) continue;
            if (found != null || !userId.equalsIgnoreCase(item.optString("user_id"))) {
                throw new IOException("Invalid legacy cloud position identity");
            }
            found = positionValues(item);
        }
        return found;
    }

    /**
     * schema must equal Integer 1, and both the account and the book must echo the request,
     * ignoring case. available=false means the book is not in the library: reads get null, while a
     * checked write throws because membership changed while it was being sent.
     */
    private static ReadingPosition positionReply(String body, String userId, String book,
            boolean reading) throws IOException, JSONException {
        JSONObject reply = new JSONObject(body);
        if (!Integer.valueOf(1).equals(reply.opt("schema"))
            || !userId.equalsIgnoreCase(reply.optString("account"))
            || !book.equalsIgnoreCase(reply.optString("book_md5"))) {
            throw new IOException("Invalid cloud position identity");
        }
        if (Boolean.FALSE.equals(reply.opt("available"))) {
            if (reading) return null;
            throw new IOException("Cloud position membership changed during upload");
        }
        return positionValues(reply);
    }

    /**
     * All three keys must be present, and an explicit JSON null counts as 0. The counters must be
     * finite, non-negative whole numbers no larger than Integer.MAX_VALUE, so 2.0 becomes 2 while
     * 3.5 or -1 is rejected. The stamp must be finite and non-negative.
     */
    private static ReadingPosition positionValues(JSONObject item)
            throws IOException, JSONException {
        if (!item.has("paragraph") || !item.has("string") || !item.has("timestamp_position")) {
            throw new IOException("Incomplete cloud reading position");
        }
        double paragraphValue = item.isNull("paragraph") ? 0 : item.getDouble("paragraph");
        double lineValue = item.isNull("string") ? 0 : item.getDouble("string");
        double stampValue = item.isNull("timestamp_position") ? 0 : item.getDouble("timestamp_position");
        if (!Double.isFinite(paragraphValue)
                || paragraphValue < 0 || paragraphValue > Integer.MAX_VALUE
                || paragraphValue != Math.floor(paragraphValue)
                || !Double.isFinite(lineValue)
                || lineValue < 0 || lineValue > Integer.MAX_VALUE
                || lineValue != Math.floor(lineValue)
                || !Double.isFinite(stampValue) || stampValue < 0) {
            throw new IOException("Invalid cloud reading position");
        }
        return new ReadingPosition((int) paragraphValue, (int) lineValue, stampValue);
    }

    /**
     * Unlike marksSource, this throws the decode failure, so callers get either decoded
     * annotations or an exception.
     */
    public Object marks(String userId, String book, boolean citates) throws IOException, JSONException {
        MarksSource source = marksSource(userId, book, citates);
        if (source.error() != null) throw source.error();
        return source.value();
    }
    /**
     * encoded is always the raw info text from the server. Exactly one of value and error is set,
     * depending on whether CloudArchive.decode succeeded.
     */
    public record MarksSource(String encoded, Object value, IOException error) {}
    /**
     * citates selects the quotes endpoint instead of bookmarks. An error key or a missing info
     * string fails immediately, while a decode failure is returned inside the record so the raw
     * text stays available.
     */
    public MarksSource marksSource(String userId, String book, boolean citates) throws IOException, JSONException {
        JSONObject reply = new JSONObject(http.text(url("manage/get_" + (citates ? "citates" : "bookmarks") + ".php",
            Map.of("user_id", userId, "book_md5", book))));
        if (reply.has("error")) throw new IOException("Cloud annotations unavailable");
        String info = reply.getString("info");
        try {
            return new MarksSource(info, CloudArchive.decode(info), null);
        } catch (IOException exception) {
            return new MarksSource(info, null, exception);
        }
    }
    /**
     * The value is encoded, decoded back and validated before anything is sent, so a value that
     * cannot round-trip is never uploaded. Success requires "Success" and no "Error" anywhere in
     * the reply. The stored text is then read back and must equal the sent encoding exactly.
     */
    public void marks(String userId, String book, boolean citates, Object value, double timestamp)
            throws IOException {
        String encoded = CloudArchive.encode(value);
        CloudAnnotations.requireValid(CloudArchive.decode(encoded), citates);
        String reply = http.form(url("manage/save_" + (citates ? "citates" : "bookmarks") + ".php",
            Map.of("user_id", userId, "book_md5", book, "timestamp", timestamp + "")),
            Map.of("info", encoded));
        if (!reply.contains("Success") || reply.contains("Error")) {
            throw new IOException("Cloud annotations update failed");
        }
        try {
            // The comparison uses the raw encoded text, so the receipt still works when the stored
            // value fails to decode.
            if (!encoded.equals(marksSource(userId, book, citates).encoded())) {
                throw new IOException("Cloud annotations receipt mismatch");
            }
        } catch (JSONException exception) {
            throw new IOException("Cloud annotations receipt mismatch", exception);
        }
    }

    public void download(String identifier, OutputStream output) throws IOException, JSONException {
        String link = new JSONObject(http.text(url("manage/get_book_url.php",
            Map.of("book_md5", identifier)))).getString("url");
        http.download(link, output);
    }

    /**
     * An empty user id makes downloadUrl omit user_id and download_policy.
     */
    public void download(String identifier, OutputStream output, Http.Progress progress)
            throws IOException, JSONException {
        download("", identifier, output, progress);
    }

    /**
     * A positive download_book_limit is checked before the error key, so a reply carrying both
     * throws DownloadBookLimit.
     */
    private String downloadUrl(String userId, String identifier)
            throws IOException, JSONException {
        Map<String, String> fields = userId.isEmpty()
            ? Map.of("book_md5", identifier)
            : Map.of("book_md5", identifier, "user_id", userId, "download_policy", "1");
        JSONObject reply = new JSONObject(http.text(
            url("manage/get_book_url.php", fields)));
        int limit = reply.optInt("download_book_limit");
        if (limit > 0) throw new DownloadBookLimit(limit);
        if (reply.has("error")) throw new IOException("Cloud book is unavailable");
        return reply.getString("url");
    }

    public void download(String userId, String identifier, OutputStream output,
            Http.Progress progress) throws IOException, JSONException {
        String link = downloadUrl(userId, identifier);
        try {
            http.download(link, output, progress);
        } catch (Http.Status status) {
            // After a 403 the link is requested again so that a download-limit reply surfaces as
            // DownloadBookLimit, or an error reply as IOException. If the second request returns a
            // link, the original status is rethrown.
            if (status.code == 403 && !userId.isEmpty()) {
                downloadUrl(userId, identifier);
            }
            throw status;
        }
    }

    /**
     * A missing key, a JSON null or a non-string value all become "".
     */
    private static String string(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String s ? s : "";
    }

    /**
     * Only a reply that is exactly "Success" after trimming counts; anything else throws.
     */
    public void delete(String userId, String identifier) throws IOException {
        if (!http.text(url("manage/unlink_book_from_user.php", Map.of(
            "user_id", userId, "book_md5", identifier))).trim().equals("Success")) {
            throw new IOException("Cloud deletion failed");
        }
    }

    /**
     * Uses title.format as the filename and ignores progress updates.
     */
    public void upload(String userId, String identifier, String title, String author,
            String format, File file) throws IOException, JSONException {
        upload(userId, identifier, title, author, format, title + "." + format,
            file, (sent, total) -> {});
    }

    public void upload(String userId, String identifier, String title, String author,
            String format, String filename, File file, Http.Progress progress)
            throws IOException, JSONException {
        upload(userId, identifier, title, author, format, filename, file,
            progress, () -> {});
    }

    /**
     * Order matters. First the local file is validated and its content id must match identifier. A
     * preflight snapshot then returns early, with no change and no call to started, if the book is
     * already in the account. Next come the allowance check, the existence probe and then either
     * linking the stored file or a multipart upload. A receipt snapshot must finally list the id,
     * and that snapshot is returned.
     */
    public Snapshot uploadConfirmed(String userId, String identifier, String title,
            String author, String format, String filename, File file,
            Http.Progress progress, UploadStart started) throws IOException, JSONException {
        try (var request = DetailLog.begin(DetailLog.Op.UPLOAD, identifier)) {
            try {
                request.stage(DetailLog.Stage.VALIDATE);
                request.emit(DetailLog.Stage.VALIDATE,
                    java.util.Map.of(DetailLog.Field.BYTES, file.length()));
                NativeBookPolicy.validate(file, format, filename);
                // The identifier sent to the server must be derived from this exact file. The
                // comparison ignores case.
                if (!CloudBookId.of(file).equalsIgnoreCase(identifier)) {
                    throw new IOException("Original book identity mismatch");
                }
                request.stage(DetailLog.Stage.PREFLIGHT);
                Snapshot before = snapshot(userId);
                if (before.ids().contains(identifier.toLowerCase(Locale.ROOT))) {
                    request.emit(DetailLog.Stage.RECEIPT,
                        java.util.Map.of(DetailLog.Field.MEMBERSHIP, 1L));
                    request.success();
                    return before;
                }
                // The allowance check runs before the existence probe, so a rejection costs no
                // mutation and never calls started.
                UploadRejected preflightRejection = uploadRejection(userId, file.length());
                if (preflightRejection != null) {
                    request.emit(DetailLog.Stage.PREFLIGHT,
                        java.util.Map.of(DetailLog.Field.ALLOWED, 0L));
                    throw preflightRejection;
                }
                String probe = http.text(url("manage/is_book_exist.php",
                    Map.of("book_md5", identifier))).trim();
                request.emit(DetailLog.Stage.PREFLIGHT, java.util.Map.of(
                    DetailLog.Field.ALLOWED, 1L, DetailLog.Field.OBJECT_EXISTS,
                    probe.equals("yes") ? 1L : probe.equals("no") ? 0L : -1L));
                try {
                    if (probe.equals("yes")) {
                        // The file is already stored in the cloud; only link it to this account.
                        started.run();
                        // Nothing is streamed on this path, so progress is completed by hand. The
                        // link reply is not inspected, because the receipt snapshot confirms
                        // membership.
                        progress.bodyComplete();
                        request.stage(DetailLog.Stage.MUTATION);
                        http.form(url("manage/link_book_to_user.php", Map.of("book_md5",
                            identifier, "user_id", userId, "paragraph", "0", "string", "0")),
                            Map.of("filename", filename));
                    } else if (probe.equals("no")) {
                        // A random boundary makes a collision with file bytes or field text very
                        // unlikely.
                        String boundary = "iBouquiniste" + UUID.randomUUID().toString().replace("-", "");
                        started.run();
                        request.stage(DetailLog.Stage.MUTATION);
                        String result = http.request(url("manage/add_new_book.php", Map.of(
                            "book_md5", identifier, "user_id", userId,
                            "format", format, "paragraph", "0", "string", "0")), "POST",
                            "multipart/form-data; boundary=" + boundary, output -> {
                                for (var field : Map.of("title", title, "author", author).entrySet()) {
                                    write(output, "--" + boundary
                                        + "\r\nContent-Disposition: form-data; name=\""
                                        + field.getKey() + "\"\r\n\r\n"
                                        + Base64.getEncoder().encodeToString(
                                            field.getValue().getBytes(StandardCharsets.UTF_8))
                                        + "\r\n");
                                }
                                write(output, "--" + boundary
                                    + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\""
                                    + filename.replaceAll("[\\p{Cntrl}\\\"\\\\/]", "_")
                                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                                try (InputStream input = new FileInputStream(file)) {
                                    Http.copy(input, output, 256L * 1024 * 1024,
                                        progress, file.length());
                                }
                                write(output, "\r\n--" + boundary + "--\r\n");
                                progress.bodyComplete();
                            }, 1024 * 1024);
                        // Only an exact "Success" counts. Any other text, including an empty
                        // reply, fails the upload.
                        if (!result.trim().equals("Success")) {
                            throw new IOException("Cloud upload failed");
                        }
                    } else {
                        throw new IOException("Unexpected cloud response");
                    }
                } catch (Http.Status status) {
                    // A 403 during the change triggers a new allowance query so that a quota
                    // rejection surfaces as UploadRejected. Otherwise the original status is
                    // rethrown.
                    if (status.code == 403) {
                        UploadRejected rejection = uploadRejection(userId, file.length());
                        if (rejection != null) throw rejection;
                    }
                    throw status;
                }
                request.stage(DetailLog.Stage.RECEIPT);
                Snapshot after = snapshot(userId);
                if (!after.ids().contains(identifier.toLowerCase(Locale.ROOT))) {
                    throw new IOException("Cloud has not confirmed uploaded book");
                }
                request.emit(DetailLog.Stage.RECEIPT,
                    java.util.Map.of(DetailLog.Field.MEMBERSHIP, 1L));
                request.success();
                return after;
            } catch (IOException | JSONException | RuntimeException exception) {
                request.fail(exception);
                throw exception;
            }
        }
    }

    private static void write(OutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the fields and then sets platform=Android, which replaces any platform value a caller
     * passed.
     */
    private static String url(String path, Map<String, String> fields) {
        Map<String, String> query = new LinkedHashMap<>(fields);
        query.put("platform", "Android");
        return BASE + path + "?" + Http.query(query);
    }

    /**
     * The size is sent in megabytes as a plain decimal: BigDecimal.valueOf(bytes, 6) scales by
     * 10^-6, so 1,500,000 bytes becomes "1.500000". The language comes from the default locale.
     */
    private UploadRejected uploadRejection(String userId, long bytes)
            throws IOException, JSONException {
        return uploadRejection(new JSONObject(http.text(url("settings/can_upload_book.php",
            Map.of("size", BigDecimal.valueOf(bytes, 6).toPlainString(),
                "user_id", userId,
                "lang", Locale.getDefault().getLanguage(), "upload_policy", "1")))));
    }
    /**
     * Queries with size 0 in batch mode. A book-count rejection becomes zero slots, with freeLimit
     * filled only for the free-plan variant. Other rejections throw. A missing or null
     * remaining_books means unlimited (Long.MAX_VALUE), and a negative value is rejected.
     */
    public UploadAllowance uploadAllowance(String userId) throws IOException, JSONException {
        JSONObject reply = new JSONObject(http.text(url("settings/can_upload_book.php", Map.of(
            "size", "0", "batch", "1", "user_id", userId,
            "lang", Locale.getDefault().getLanguage()))));
        UploadRejected rejection = uploadRejection(reply);
        if (rejection instanceof BookCountLimit limit) {
            return new UploadAllowance(0, limit instanceof FreeBookLimit ? limit.limit : 0);
        }
        if (rejection != null) throw rejection;
        long slots = reply.isNull("remaining_books") ? Long.MAX_VALUE : reply.getLong("remaining_books");
        if (slots < 0) throw new IOException("Invalid cloud upload allowance");
        return new UploadAllowance(slots, reply.optInt("base_book_limit"));
    }

    /**
     * Called right before the server-side change. An IOException thrown here aborts the upload
     * before that change.
     */
    public interface UploadStart { void run() throws IOException; }

    public static class UploadRejected extends IOException {
        public UploadRejected(String message) { super(message); }
    }

    public static final class DownloadBookLimit extends IOException {
        public final int limit;
        public DownloadBookLimit(int limit) {
            super("Cloud download allowance reached");
            this.limit = limit;
        }
    }

    /**
     * Subclass order matters for callers: a catch for BookCountLimit also catches FreeBookLimit,
     * and a catch for UploadRejected catches both.
     */
    public static class BookCountLimit extends UploadRejected {
        public final int limit;
        public BookCountLimit(int limit, String message) { super(message); this.limit = limit; }
    }

    public static final class FreeBookLimit extends BookCountLimit {
        public FreeBookLimit(int limit, String message) { super(limit, message); }
    }

    /**
     * Upload is allowed only when can_upload is exactly "yes". A positive free_book_limit takes
     * precedence over reason=book_count. Everything else becomes a plain UploadRejected with the
     * server's message or a default.
     */
    private UploadRejected uploadRejection(JSONObject reply) {
        if ("yes".equals(reply.optString("can_upload"))) return null;
        String message = reply.optString("message", "Cloud rejected upload");
        int freeLimit = reply.optInt("free_book_limit");
        if (freeLimit > 0) return new FreeBookLimit(freeLimit, message);
        if ("book_count".equals(reply.optString("reason"))) {
            return new BookCountLimit(reply.optInt("book_limit"), message);
        }
        return new UploadRejected(message);
    }
    /**
     * Same as uploadConfirmed but discards the confirming snapshot.
     */
    public void upload(String userId, String identifier, String title, String author,
            String format, String filename, File file, Http.Progress progress,
            UploadStart started) throws IOException, JSONException {
        uploadConfirmed(userId, identifier, title, author, format, filename, file,
            progress, started);
    }

    /**
     * Returns 32 lowercase hex characters. IllegalStateException is thrown only if the platform
     * has no MD5 provider.
     */
    private static String md5(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }

    /**
     * list and snapshot store md5 in lowercase. downloadBookLimit is filled only from snapshot
     * replies, and the shorter constructors set it and the position fields to 0.
     */
    public record RemoteBook(String md5, String title, String author, String format,
        String filename, int paragraph, int line, double positionStamp,
        double bookmarkStamp, double quoteStamp, int downloadBookLimit) {
        public RemoteBook(String md5, String title, String author, String format, String filename,
                int paragraph, int line, double positionStamp, double bookmarkStamp,
                double quoteStamp) {
            this(md5, title, author, format, filename, paragraph, line,
                positionStamp, bookmarkStamp, quoteStamp, 0);
        }
        public RemoteBook(String md5, String title, String author, String format, String filename) {
            this(md5, title, author, format, filename, 0, 0, 0, 0, 0);
        }
        public RemoteBook(String md5, String title, String author, String format) {
            this(md5, title, author, format, title + "." + format);
        }
        /**
         * When the title is blank or "Unknown", the filename minus its directories and last
         * extension is used instead: title "Unknown", filename "dir/My Book.epub", author "Ann"
         * gives Ann - "My Book". A leading dot, as in ".hidden", is kept. If both author and title
         * are blank, the result is "".
         */
        public String heading() {
            String title = this.title;
            if (title.isBlank() || title.equalsIgnoreCase("Unknown")) {
                title = filename;
                int slash = Math.max(title.lastIndexOf('/'), title.lastIndexOf('\\'));
                if (slash >= 0) title = title.substring(slash + 1);
                int dot = title.lastIndexOf('.');
                if (dot > 0) title = title.substring(0, dot);
            }
            String author = this.author.equalsIgnoreCase("Unknown") ? "" : this.author;
            return author + (!author.isBlank() && !title.isBlank() ? " - " : "")
                + (!title.isBlank() ? "\"" + title + "\"" : "");
        }
        /**
         * A case-insensitive substring search over title, author and filename joined by spaces. An
         * empty query matches every book, and a query containing a space can match across two
         * fields.
         */
        public boolean matches(String query) {
            return (title + " " + author + " " + filename)
                .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * slots is Long.MAX_VALUE when the server reports no remaining-book limit. freeLimit is the
     * free-plan cap or the base book limit, or 0 when neither is given.
     */
    public record UploadAllowance(long slots, int freeLimit) {}
    public record Snapshot(List<RemoteBook> books, String account, String revision,
            boolean unchanged) {
        /**
         * Has an empty account and revision, so it can never be used for a conditional snapshot
         * request.
         */
        public Snapshot(List<RemoteBook> books) { this(books, "", "", false); }
        /**
         * List.copyOf gives an unmodifiable copy and rejects null elements.
         */
        public Snapshot { books = List.copyOf(books); }
        /**
         * Builds a new set on every call. Callers lowercase their identifier before calling
         * contains, matching the lowercase ids stored by snapshot.
         */
        public java.util.Set<String> ids() {
            java.util.Set<String> result = new java.util.HashSet<>();
            for (RemoteBook book : books) result.add(book.md5());
            return result;
        }
    }
}
