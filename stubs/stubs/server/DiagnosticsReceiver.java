/*
 * Stands in for the diagnostics endpoint at https://reader.example/cloudstorage/manage/
 * android_diagnostics.php: stores each posted batch under its batch id (a resent batch is kept
 * once) and answers the receipt the app checks: ok, protocol 1, the batch id, the SHA-256 of the
 * exact body bytes and the number of events.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class DiagnosticsReceiver {
    /** Batch id to the body as received. */
    private final Map<String, String> batches = new ConcurrentHashMap<>();

    Reply handle(Call call) throws JSONException {
        if (!call.method().equals("POST")
                || !call.path().equals("/cloudstorage/manage/android_diagnostics.php")) {
            return Reply.missing();
        }
        String body = new String(call.body(), StandardCharsets.UTF_8);
        JSONObject batch;
        try {
            batch = new JSONObject(body);
        } catch (JSONException malformed) {
            return Reply.text(400, "Malformed batch");
        }
        String id = batch.getString("batch");
        batches.putIfAbsent(id, body);
        return Reply.json(new JSONObject().put("ok", true).put("protocol", 1).put("batch", id)
            .put("sha256", StandIns.hex("SHA-256", call.body()))
            .put("count", batch.getJSONArray("events").length()));
    }
}
