/*
 * Fetches the newest Android announcement in two steps. It first requests a small JSON manifest
 * for the chosen language and validates its fields strictly. If the manifest's id is newer than
 * the caller's seen id, it downloads the named HTML file and checks the file's SHA-256 against the
 * manifest. Nothing available or already seen returns null, and invalid data throws. By default
 * all requests go through ScopedHttp, which refuses URLs outside the announcement paths.
 */
package me.seltedor.ibouquiniste;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import me.seltedor.ibouquiniste.network.Http;

import org.json.JSONObject;
import org.json.JSONTokener;

final class AnnouncementClient implements ServerAnnouncements.Source {
    static final String ROOT = "https://books.example/announcements/android/";
    static final String CONTENT = ROOT + "content/";
    static final int HTML_LIMIT = 256 * 1024;
    private final Http http;

    AnnouncementClient() {
        this(new ScopedHttp());
    }

    AnnouncementClient(Http http) {
        this.http = http;
    }

    @Override
    public Message latest(String language, long seenId) throws Exception {
        // Any language other than "ru", including null, falls back to "en", so only two fixed
        // query values are ever sent.
        String safeLanguage = "ru".equals(language) ? "ru" : "en";
        String json = http.request(ROOT + "index.php?language=" + safeLanguage, "GET", null, null, 8192);
        Manifest manifest = parse(json);
        // Equal ids count as seen: with seenId 5 and manifest id 5 this returns null without
        // fetching the HTML.
        if (manifest == null || manifest.id() <= seenId) { return null; }
        // The hash is appended as a query so each distinct content gets a distinct URL, and the
        // body is capped at HTML_LIMIT, 256 KiB.
        String html = http.request(
                CONTENT + manifest.file() + "?v=" + manifest.sha256(),
                "GET", null, null, HTML_LIMIT);
        // A blank body, or one whose hex digest differs from the manifest's sha256, is rejected
        // rather than returned.
        if (html.isBlank() || !digest(html).equals(manifest.sha256())) {
            throw new IOException("Invalid announcement document");
        }
        return new Message(manifest.id(), manifest.title(), html);
    }

    @Override
    public void cancel() { http.cancelRequests(); }

    static Manifest parse(String text) throws Exception {
        if (text == null || text.length() > 8192) {
            throw new IOException("Invalid announcement manifest");
        }
        JSONTokener t = new JSONTokener(text);
        Object value = t.nextValue();
        // nextClean returning 0 means the input ended, so any text after the object makes the
        // manifest invalid.
        if (!(value instanceof JSONObject) || t.nextClean() != 0) {
            throw new IOException("Wrong announcement channel");
        }
        JSONObject o = (JSONObject) value;
        // opt returns the raw parsed value, so schema must be exactly Integer 1; a string "1" or
        // 1.0 fails.
        if (!Integer.valueOf(1).equals(o.opt("schema")) || !"android".equals(o.opt("platform"))
                || !(o.opt("available") instanceof Boolean)) {
            throw new IOException("Wrong announcement channel");
        }
        // When available is false, null is returned before the other fields are checked.
        if (!o.getBoolean("available")) { return null; }
        Object id = o.opt("id");
        Object title = o.opt("title");
        Object file = o.opt("file_name");
        Object sha = o.opt("sha256");
        // The file name allows only letters, digits, underscores and hyphens, up to 96 characters
        // before ".html", so it cannot hold slashes or extra dots that change the content path.
        if (!(id instanceof Integer || id instanceof Long) || ((Number) id).longValue() <= 0
                || !(title instanceof String) || ((String) title).isBlank()
                || ((String) title).length() > 160 || !(file instanceof String)
                || !((String) file).matches("[A-Za-z0-9][A-Za-z0-9_-]{0,95}\\.html")
                || !(sha instanceof String) || !((String) sha).matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid announcement metadata");
        }
        return new Manifest(((Number) id).longValue(), (String) title, (String) file, (String) sha);
    }

    static String digest(String html) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(html.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(64);
        // Masking with 0xff turns each signed byte into 0 to 255, so it prints as two lowercase
        // hex digits, matching the manifest's format.
        for (byte b : bytes) { hex.append(String.format(Locale.ROOT, "%02x", b & 0xff)); }
        return hex.toString();
    }

    static boolean ownUrl(String url, boolean imagesOnly) {
        try {
            URI u = new URI(url);
            // Only https to books.example on the default port passes, with no user info and no
            // fragment.
            if (!"https".equals(u.getScheme()) || !"books.example".equals(u.getHost())
                    || u.getUserInfo() != null || u.getPort() != -1 || u.getFragment() != null) {
                return false;
            }
            String path = u.getRawPath();
            // With imagesOnly, only image files under content match; otherwise the index and HTML
            // files also match.
            return imagesOnly
                    ? path.matches("/announcements/android/content/[A-Za-z0-9][A-Za-z0-9_-]{0,95}\\.(png|jpg|jpeg|webp|gif)")
                    : path.equals("/announcements/android/index.php")
                    || path.matches("/announcements/android/content/[A-Za-z0-9][A-Za-z0-9_-]{0,95}\\.(html|png|jpg|jpeg|webp|gif)");
        } catch (Exception e) { return false; }
    }

    // Only allows requests to the announcement channel, without caching.
    static final class ScopedHttp extends Http {
        ScopedHttp() { super(3000, 4000); }
        @Override protected HttpURLConnection createConnection(URL url) throws IOException {
            // Every connection is checked before it opens, with imagesOnly false, so both the
            // manifest and HTML requests pass.
            if (!ownUrl(url.toString(), false)) {
                throw new IOException("Outside Android announcement channel");
            }
            HttpURLConnection c = super.createConnection(url);
            // Turning caching off makes each request reach the server instead of being answered
            // from a cached response.
            c.setUseCaches(false);
            return c;
        }
    }

    record Manifest(long id, String title, String file, String sha256) {}

    record Message(long id, String title, String html) {}
}
