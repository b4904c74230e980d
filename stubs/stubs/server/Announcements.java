/*
 * Stands in for the announcement channel at https://books.example/announcements/android/: holds
 * HTML files by language, answers index.php?language= with the manifest of the newest one for
 * that language, its sha256 computed from the file's bytes, or available false when it has none,
 * and serves the files themselves under content/.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class Announcements {
    /** One held announcement: its id, title and file name. */
    private record Notice(long id, String title, String file) {}

    private final Map<String, Notice> newest = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts with a welcome page in each language the app asks for. */
    Announcements() {
        publish("en", 1, "Welcome", "welcome-en.html", "<h1>Welcome</h1><p>Your library, "
            + "reading positions and notes now follow you between devices.</p>");
        publish("ru", 1, "Добро пожаловать", "welcome-ru.html", "<h1>Добро пожаловать</h1>"
            + "<p>Библиотека, позиции чтения и заметки теперь переходят между устройствами.</p>");
    }

    /** Holds the file and makes it the language's announcement when its id is the newest. */
    void publish(String language, long id, String title, String file, String html) {
        files.put(file, html.getBytes(StandardCharsets.UTF_8));
        newest.merge(language, new Notice(id, title, file),
            (old, notice) -> notice.id() > old.id() ? notice : old);
    }

    Reply handle(Call call) throws JSONException {
        String path = call.path();
        if (path.equals("/announcements/android/index.php")) {
            JSONObject manifest = new JSONObject().put("schema", 1).put("platform", "android");
            Notice notice = newest.get(call.param("language"));
            if (notice == null) return Reply.json(manifest.put("available", false));
            return Reply.json(manifest.put("available", true).put("id", notice.id())
                .put("title", notice.title()).put("file_name", notice.file())
                .put("sha256", StandIns.hex("SHA-256", files.get(notice.file()))));
        }
        String prefix = "/announcements/android/content/";
        byte[] file = path.startsWith(prefix) ? files.get(path.substring(prefix.length())) : null;
        return file == null ? Reply.missing() : new Reply(200, "text/html; charset=utf-8", file);
    }
}
