/*
 * Part of the stand-in servers (see StandIns): one HTTP request as a stand-in sees it, with the
 * host taken from the Host header, the query and a form body decoded with form semantics (the app
 * encodes with URLEncoder and sends its query parameters in random order), and the raw body bytes.
 */
package stubs.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

record Call(String method, String host, String path, Map<String, String> query,
        String contentType, byte[] body) {

    /** Decodes "a=1&b=x+y" into a map; a later repeat of a name wins. */
    static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The query parameter, or "" when it is missing. */
    String param(String name) {
        return query.getOrDefault(name, "");
    }

    /** The body as form fields when it was sent as a form, otherwise none. */
    Map<String, String> form() {
        return contentType.startsWith("application/x-www-form-urlencoded")
            ? fields(new String(body, StandardCharsets.UTF_8)) : Map.of();
    }

    /** The query and the form body together, a body field replacing a query field of its name. */
    Map<String, String> all() {
        Map<String, String> fields = new LinkedHashMap<>(query);
        fields.putAll(form());
        return fields;
    }
}
