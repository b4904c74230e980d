/*
 * Stands in for the cloud storage service at https://books-cloud.example/cloudstorage/ (the same
 * paths also answer on books.example) and for the pages the app opens in a browser: its terms,
 * the payment page on payments.example and the account pages on cloud-books.example.
 * Sign-in: registration, login, confirmation and password-reset mails, which go to an outbox the
 * tests read, with confirm.php and new_password.php to follow their links. Library: the snapshot
 * with its ids digest and a revision over every listed field, the object store keyed by
 * md5(base64(bytes)) with the exists probe, link, multipart upload, unlink, book URL and download
 * of the stored bytes. Reading positions with the compare-and-set of position protocol 1, and
 * bookmarks and quotes stored as sent. Billing answers unpaid: the free plan, no subscription, and
 * a payment page that changes nothing. All state is in memory; handle is synchronized.
 */
package stubs.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudService {
    static final String BASE = "https://books-cloud.example/cloudstorage/";
    /** The terms version registration must accept. */
    static final String TERMS_VERSION = "2026-10-29-v2";
    /** The free plan every account is on: 50 books, 256 MiB a file, no storage cap. */
    static final String PLAN = "android_free50";
    static final int BOOK_LIMIT = 50;
    static final long FILE_LIMIT = 256L * 1024 * 1024;

    private static final class Account {
        final String id;
        final String email;
        final String firstName;
        String passwordMd5;
        boolean confirmed;
        /** The books linked to the account by md5, in the order they were linked. */
        final Map<String, Book> library = new LinkedHashMap<>();

        Account(String id, String email, String firstName, String passwordMd5) {
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.passwordMd5 = passwordMd5;
        }
    }

    /** One book in an account's library, with its position and annotations as last sent. */
    private static final class Book {
        final String filename;
        final String title;
        final String author;
        int paragraph;
        int line;
        double positionStamp;
        double bookmarkStamp;
        double quoteStamp;
        String bookmarks;
        String quotes;

        Book(String filename, String title, String author) {
            this.filename = filename;
            this.title = title;
            this.author = author;
        }
    }

    /** Stored book bytes with the metadata of their first upload. */
    private record StoredObject(byte[] bytes, String format, String title, String author) {}

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, StoredObject> objects = new HashMap<>();
    /** Tokens of the links in confirmation and reset mails, to the account id. */
    private final Map<String, String> confirmations = new HashMap<>();
    private final Map<String, String> resets = new HashMap<>();
    private final List<Mail> outbox = new ArrayList<>();

    synchronized List<Mail> outbox() {
        return List.copyOf(outbox);
    }

    synchronized Reply handle(Call call) throws Exception {
        switch (call.host()) {
            case "payments.example":
                return call.path().startsWith("/payment/") ? Reply.html(page("Payment",
                    "Payments are not available here. Your account stays on the free plan."))
                    : Reply.missing();
            case "cloud-books.example":
                if (call.path().startsWith("/privacy/")) return Reply.html(page("Privacy",
                    "The stand-in keeps accounts, books, positions and notes in memory only."));
                if (call.path().startsWith("/account-deletion/")) return Reply.html(page(
                    "Account deletion", "Accounts of the stand-in end when it stops."));
                return Reply.missing();
            default:
                break;
        }
        if (call.path().startsWith("/terms/")) {
            return Reply.html(page("Terms", "Terms of service, version " + TERMS_VERSION
                + ("ru".equals(call.param("lang")) ? " (ru)." : " (en).")));
        }
        if (!call.path().startsWith("/cloudstorage/")) return Reply.missing();
        String route = call.path().substring("/cloudstorage/".length());
        if (route.startsWith("files/")) return file(route.substring("files/".length()));
        return switch (route) {
            case "register/add_new_user.php" -> register(call.form());
            case "register/login.php" -> login(call);
            case "register/send_confirm_email.php" -> sendConfirmation(call.param("email"));
            case "register/send_email_change_pass.php" -> sendReset(call.param("email"));
            case "register/confirm.php" -> confirm(call.param("token"));
            case "register/new_password.php" -> newPassword(call.all());
            case "manage/get_library_snapshot.php" -> snapshot(call);
            case "manage/get_users_books.php" -> usersBooks(call);
            case "manage/get_account_info.php" -> accountInfo(call);
            case "manage/calc_current_subscription.php" -> Reply.json(new JSONObject());
            case "settings/can_upload_book.php" -> canUpload(call);
            case "manage/is_book_exist.php" ->
                Reply.text(objects.containsKey(id(call.param("book_md5"))) ? "yes" : "no");
            case "manage/link_book_to_user.php" -> link(call);
            case "manage/add_new_book.php" -> add(call);
            case "manage/unlink_book_from_user.php" -> unlink(call);
            case "manage/get_book_url.php" -> bookUrl(call);
            case "manage/update_reading_position.php" -> position(call);
            case "manage/get_bookmarks.php" -> marks(call, false);
            case "manage/get_citates.php" -> marks(call, true);
            case "manage/save_bookmarks.php" -> saveMarks(call, false);
            case "manage/save_citates.php" -> saveMarks(call, true);
            default -> Reply.missing();
        };
    }

    private static String page(String title, String text) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title
            + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private static String id(String md5) {
        return md5.toLowerCase(Locale.ROOT);
    }

    private Reply register(Map<String, String> form) {
        String firstName = form.getOrDefault("first_name", "").trim();
        String email = form.getOrDefault("email", "").trim();
        String passwordMd5 = form.getOrDefault("password_md5", "");
        if (firstName.isEmpty() || email.isEmpty() || passwordMd5.isEmpty()) {
            return Reply.text("Error. Need more fields");
        }
        if (!"yes".equals(form.get("terms_accepted"))
                || !TERMS_VERSION.equals(form.get("terms_version"))) {
            return Reply.text("Terms acceptance required");
        }
        Account existing = byEmail.get(email.toLowerCase(Locale.ROOT));
        if (existing != null) {
            return Reply.text(existing.confirmed ? "User exist" : "User exist but not confirmed email");
        }
        // The client proposes the account id; another one is made when it is taken or missing.
        String id = form.getOrDefault("user_id", "");
        if (id.isEmpty() || byId.containsKey(id)) id = UUID.randomUUID().toString().replace("-", "");
        Account account = new Account(id, email, firstName, passwordMd5);
        byEmail.put(email.toLowerCase(Locale.ROOT), account);
        byId.put(id, account);
        mail(account, confirmations, "Confirm your e-mail", "register/confirm.php");
        return Reply.text("Success");
    }

    /** Puts a mail with a one-time link into the outbox; the token leads back to the account. */
    private void mail(Account account, Map<String, String> tokens, String subject, String path) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.id);
        outbox.add(new Mail(account.email, subject, BASE + path + "?token=" + token));
    }

    private Reply login(Call call) throws JSONException {
        Account account = byEmail.get(call.param("email").trim().toLowerCase(Locale.ROOT));
        if (account == null) return Reply.text("User not found");
        if (!account.passwordMd5.equalsIgnoreCase(call.param("password"))) {
            return Reply.text("Wrong password");
        }
        if (!account.confirmed) return Reply.text("Email not checked");
        return Reply.json(new JSONObject().put("user_id", account.id));
    }

    private Reply sendConfirmation(String email) {
        Account account = byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (account == null) return Reply.text("User not found");
        if (account.confirmed) return Reply.text("Email already confirmed");
        mail(account, confirmations, "Confirm your e-mail", "register/confirm.php");
        return Reply.text("");
    }

    private Reply sendReset(String email) {
        Account account = byEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (account == null) return Reply.text("User not found");
        mail(account, resets, "Change your password", "register/new_password.php");
        return Reply.text("");
    }

    private Reply confirm(String token) {
        String id = confirmations.remove(token);
        if (id == null) return Reply.text(404, "Unknown link");
        byId.get(id).confirmed = true;
        return Reply.html(page("E-mail confirmed", "You can sign in now."));
    }

    /** Without a password, a form asking for one; with it, the account's new password hash. */
    private Reply newPassword(Map<String, String> fields) throws Exception {
        String token = fields.getOrDefault("token", "");
        if (!resets.containsKey(token)) return Reply.text(404, "Unknown link");
        String password = fields.getOrDefault("password", "");
        if (password.isEmpty()) {
            return Reply.html("<!doctype html><html><head><meta charset=\"utf-8\"><title>New password"
                + "</title></head><body><form method=\"post\"><input type=\"hidden\" name=\"token\" value=\""
                + token + "\"><input type=\"password\" name=\"password\"><button>Save</button>"
                + "</form></body></html>");
        }
        byId.get(resets.remove(token)).passwordMd5 =
            StandIns.hex("MD5", password.getBytes(StandardCharsets.UTF_8));
        return Reply.html(page("Password changed", "You can sign in with the new password."));
    }

    private Account account(Call call) {
        return byId.get(call.param("user_id"));
    }

    private static Reply error(String message) throws JSONException {
        return Reply.json(new JSONObject().put("error", message));
    }

    private static JSONObject item(Account account, String md5, Book book) throws JSONException {
        return new JSONObject().put("book_md5", md5).put("user_id", account.id)
            .put("filename", book.filename).put("title", book.title).put("author", book.author)
            .put("paragraph", book.paragraph).put("string", book.line)
            .put("timestamp_position", book.positionStamp)
            .put("timestamp_bookmarks", book.bookmarkStamp)
            .put("timestamp_citates", book.quoteStamp).put("download_book_limit", 0);
    }

    private Reply snapshot(Call call) throws Exception {
        Account account = account(call);
        if (account == null) return error("User not found");
        JSONArray books = new JSONArray();
        for (Map.Entry<String, Book> book : account.library.entrySet()) {
            books.put(item(account, book.getKey(), book.getValue()));
        }
        // The revision covers every listed field, so any change to the listing changes it.
        String revision = StandIns.hex("SHA-256",
            (account.id + "\n" + books).getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject().put("schema", 1).put("complete", true)
            .put("account", account.id).put("revision", revision).put("count", books.length());
        if (revision.equals(call.param("if_revision"))) return Reply.json(reply.put("unchanged", true));
        String ids = String.join("\n", new TreeSet<>(account.library.keySet()));
        return Reply.json(reply.put("books", books)
            .put("ids_sha256", StandIns.hex("SHA-256", ids.getBytes(StandardCharsets.UTF_8))));
    }

    private Reply usersBooks(Call call) throws JSONException {
        Account account = account(call);
        if (account == null) return error("User not found");
        JSONArray books = new JSONArray();
        for (Map.Entry<String, Book> book : account.library.entrySet()) {
            books.put(item(account, book.getKey(), book.getValue())
                .put("format", objects.get(book.getKey()).format()));
        }
        return Reply.json(books);
    }

    private Reply accountInfo(Call call) throws JSONException {
        Account account = account(call);
        if (account == null) return error("User not found");
        return Reply.json(new JSONObject().put("schema", 1).put("email", account.email)
            .put("first_name", account.firstName).put("last_name", "")
            .put("server_time", Instant.now().getEpochSecond())
            .put("entitlement", new JSONObject().put("status", "known").put("plan", PLAN)
                .put("period", JSONObject.NULL).put("expires_at", JSONObject.NULL)
                .put("paid_through", JSONObject.NULL).put("book_limit", BOOK_LIMIT)
                .put("file_limit_bytes", FILE_LIMIT).put("storage_limit_bytes", JSONObject.NULL)));
    }

    private static JSONObject bookCountRefusal() throws JSONException {
        return new JSONObject().put("can_upload", "no").put("reason", "book_count")
            .put("book_limit", BOOK_LIMIT).put("free_book_limit", BOOK_LIMIT)
            .put("message", "The free plan holds " + BOOK_LIMIT + " books");
    }

    /** The batch variant answers the slots left; the other one checks one file of size MB. */
    private Reply canUpload(Call call) throws JSONException {
        Account account = account(call);
        if (account == null) {
            return Reply.json(new JSONObject().put("can_upload", "no").put("message", "User not found"));
        }
        int count = account.library.size();
        if ("1".equals(call.param("batch"))) {
            if (count >= BOOK_LIMIT) return Reply.json(bookCountRefusal());
            return Reply.json(new JSONObject().put("can_upload", "yes")
                .put("remaining_books", BOOK_LIMIT - count).put("base_book_limit", BOOK_LIMIT));
        }
        long bytes = new BigDecimal(call.param("size")).movePointRight(6).longValue();
        if (bytes > FILE_LIMIT) {
            return Reply.json(new JSONObject().put("can_upload", "no").put("reason", "file_size")
                .put("message", "The book is larger than the plan allows"));
        }
        if (count >= BOOK_LIMIT) return Reply.json(bookCountRefusal());
        return Reply.json(new JSONObject().put("can_upload", "yes"));
    }

    private Reply link(Call call) throws JSONException {
        Account account = account(call);
        String md5 = id(call.param("book_md5"));
        StoredObject object = objects.get(md5);
        if (account == null || object == null) return Reply.text("Error: unknown user or book");
        if (!account.library.containsKey(md5)) {
            if (account.library.size() >= BOOK_LIMIT) return Reply.text(403, "Book limit reached");
            account.library.put(md5, new Book(call.form().getOrDefault("filename", md5 + "."
                + object.format()), object.title(), object.author()));
        }
        return Reply.text("Success");
    }

    private Reply add(Call call) throws JSONException {
        Account account = account(call);
        if (account == null) return Reply.text("Error: user not found");
        String md5 = id(call.param("book_md5"));
        if (!account.library.containsKey(md5) && account.library.size() >= BOOK_LIMIT) {
            return Reply.text(403, "Book limit reached");
        }
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(call.contentType());
        if (!boundary.find()) return Reply.text("Error. Need more fields");
        Map<String, Part> parts = parts(call.body(), boundary.group(1));
        Part file = parts.get("userfile");
        if (file == null || !parts.containsKey("title") || !parts.containsKey("author")) {
            return Reply.text("Error. Need more fields");
        }
        if (file.content().length > FILE_LIMIT) return Reply.text(403, "File too large");
        String actual = StandIns.hex("MD5", Base64.getEncoder().encode(file.content()));
        if (!actual.equals(md5)) return Reply.text("Error: book_md5 does not match the file");
        String title = new String(Base64.getDecoder().decode(parts.get("title").text()),
            StandardCharsets.UTF_8);
        String author = new String(Base64.getDecoder().decode(parts.get("author").text()),
            StandardCharsets.UTF_8);
        objects.putIfAbsent(md5, new StoredObject(file.content(), call.param("format"), title, author));
        account.library.putIfAbsent(md5, new Book(file.filename(), title, author));
        return Reply.text("Success");
    }

    /** A multipart part: its file name when it has one, and its bytes. */
    private record Part(String filename, byte[] content) {
        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body on its boundary; part headers are UTF-8. */
    private static Map<String, Part> parts(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.UTF_8);
        // The first delimiter has no CR LF before it; searching from -2 lets one pattern find all.
        int at = find(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (at >= -2) {
            int start = at + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int next = find(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : "",
                    Arrays.copyOfRange(body, headersEnd + 4, next)));
            }
            at = next;
        }
        return parts;
    }

    private static int find(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The object itself stays stored, so the exists probe keeps answering yes for it. */
    private Reply unlink(Call call) {
        Account account = account(call);
        if (account == null || account.library.remove(id(call.param("book_md5"))) == null) {
            return Reply.text("Error: book not linked");
        }
        return Reply.text("Success");
    }

    private Reply bookUrl(Call call) throws JSONException {
        String md5 = id(call.param("book_md5"));
        if (!call.param("user_id").isEmpty()) {
            Account account = account(call);
            if (account == null || !account.library.containsKey(md5)) return error("Book not linked");
        }
        if (!objects.containsKey(md5)) return error("Book not stored");
        return Reply.json(new JSONObject().put("url", BASE + "files/" + md5)
            .put("download_book_limit", 0));
    }

    private Reply file(String md5) {
        StoredObject object = objects.get(id(md5));
        return object == null ? Reply.missing()
            : new Reply(200, "application/octet-stream", object.bytes());
    }

    /**
     * With position_protocol 1, a GET reads and a POST writes the body's position only when the
     * stored stamp equals its expected_timestamp; both answer the stored state afterwards. Without
     * the protocol it is the old unconditional write from the query, answered with an empty body.
     */
    private Reply position(Call call) throws JSONException {
        Account account = account(call);
        String md5 = call.param("book_md5");
        Book book = account == null ? null : account.library.get(id(md5));
        if (!call.query().containsKey("position_protocol")) {
            if (book == null) return Reply.text("Error: book not linked");
            book.paragraph = Integer.parseInt(call.param("paragraph"));
            book.line = Integer.parseInt(call.param("string"));
            book.positionStamp = Double.parseDouble(call.param("timestamp"));
            return Reply.text("");
        }
        JSONObject reply = new JSONObject().put("schema", 1).put("account", call.param("user_id"))
            .put("book_md5", md5);
        if (book == null) return Reply.json(reply.put("available", false));
        if (call.method().equals("POST")) {
            Map<String, String> form = call.form();
            try {
                int paragraph = Integer.parseInt(form.get("paragraph"));
                int line = Integer.parseInt(form.get("string"));
                double stamp = Double.parseDouble(form.get("timestamp"));
                double expected = Double.parseDouble(form.get("expected_timestamp"));
                if (book.positionStamp == expected) {
                    book.paragraph = paragraph;
                    book.line = line;
                    book.positionStamp = stamp;
                }
            } catch (NumberFormatException | NullPointerException missing) {
                return Reply.text("Need more fields");
            }
        }
        return Reply.json(reply.put("available", true).put("paragraph", book.paragraph)
            .put("string", book.line).put("timestamp_position", book.positionStamp));
    }

    private Reply marks(Call call, boolean quotes) throws JSONException {
        Account account = account(call);
        Book book = account == null ? null : account.library.get(id(call.param("book_md5")));
        String info = book == null ? null : quotes ? book.quotes : book.bookmarks;
        return info == null ? error("No data") : Reply.json(new JSONObject().put("info", info));
    }

    /** Stores info verbatim and the query's timestamp exactly as sent, as the cloud stamp. */
    private Reply saveMarks(Call call, boolean quotes) throws JSONException {
        Account account = account(call);
        Book book = account == null ? null : account.library.get(id(call.param("book_md5")));
        String info = call.form().get("info");
        if (book == null) return Reply.text("Error: book not linked");
        if (info == null || call.param("timestamp").isEmpty()) return Reply.text("Error. Need more fields");
        double stamp = Double.parseDouble(call.param("timestamp"));
        if (quotes) {
            book.quotes = info;
            book.quoteStamp = stamp;
        } else {
            book.bookmarks = info;
            book.bookmarkStamp = stamp;
        }
        return Reply.text("Success");
    }
}
