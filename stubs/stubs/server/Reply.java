/*
 * Part of the stand-in servers (see StandIns): the status, content type and body bytes a stand-in
 * answers with. Bodies are never compressed and always carry their length.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

record Reply(int status, String type, byte[] body) {

    static Reply text(String text) {
        return text(200, text);
    }

    static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(JSONObject json) {
        return new Reply(200, "application/json; charset=utf-8",
            json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(JSONArray json) {
        return new Reply(200, "application/json; charset=utf-8",
            json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** 404 for a path or host no stand-in serves. */
    static Reply missing() {
        return text(404, "Not found");
    }
}
