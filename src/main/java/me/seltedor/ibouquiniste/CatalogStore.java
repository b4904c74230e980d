/*
 * Keeps the user's list of OPDS catalogs as a JSON array in SharedPreferences, along with a schema
 * number and the set of built-in ids the user has removed. The constructor loads and validates the
 * list. On a schema upgrade it drops retired built-ins, adds current defaults and saves at once.
 * save and delete then change the in-memory array, record suppressed built-ins and call persist,
 * which writes all three keys in one commit. A read failure becomes an IOException before anything
 * is written.
 */
package me.seltedor.ibouquiniste;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable catalog settings, including retirement of legacy defaults. */
final class CatalogStore {
    /**
     * Stored under "catalog_schema"; migration runs when the stored number is lower, and persist
     * stamps this value so it runs once.
     */
    static final int VERSION = 1;
    /**
     * Parsed fresh at each use, so the entries merged into the list are never shared with later
     * comparisons.
     */
    static final String DEFAULTS = """
        [{"name":"Project Gutenberg","url":"https://www.gutenberg.org/ebooks/search.opds/","origin":"builtin","builtin_id":"gutenberg","language":"mixed"},
         {"name":"Библиотека Анархизма","url":"https://ru.anarchistlibraries.net/opds","origin":"builtin","builtin_id":"anarchism-ru","language":"ru"},
         {"name":"The Anarchist Library","url":"https://theanarchistlibrary.org/opds","origin":"builtin","builtin_id":"anarchism-en","language":"en"}]
        """;
    /**
     * entries is the live array that entries() hands out; deleted holds builtin_id values that
     * must not be re-added by a migration.
     */
    private final SharedPreferences prefs; private final Set<String> deleted; private JSONArray entries;
    CatalogStore(SharedPreferences prefs) throws IOException {
        // Copied into a new HashSet because Android forbids modifying the set returned by
        // getStringSet.
        this.prefs = prefs; deleted = new HashSet<>(prefs.getStringSet("catalog_deleted_builtins", Collections.emptySet()));
        try {
            entries = new JSONArray(prefs.getString("catalogs", "[]"));
            // Any entry without a name or url fails the whole load instead of being skipped.
            for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.getJSONObject(i); if (!e.has("name") || !e.has("url")) throw new JSONException("Invalid catalog"); }
            if (prefs.getInt("catalog_schema", 0) < VERSION) {
                JSONArray kept = new JSONArray();
                // Exact matches of retired built-ins are dropped; other entries are kept, and
                // older ones without an origin are tagged "unknown".
                for (int i = 0; i < entries.length(); i++) { JSONObject e = entries.getJSONObject(i); if (!verifiedRetiredBuiltin(e)) { if (!e.has("origin")) e.put("origin", "unknown"); kept.put(e); } }
                entries = kept;
                JSONArray add = new JSONArray(DEFAULTS); JSONArray merged = new JSONArray();
                // A default is added unless the user suppressed its id or a kept entry already has
                // the same canonical URL.
                for (int i = 0; i < add.length(); i++) { JSONObject e = add.getJSONObject(i); if (!deleted.contains(e.getString("builtin_id")) && !hasUrl(e.getString("url"))) merged.put(e); }
                // Defaults come first in the merged order, followed by the surviving entries in
                // their previous order.
                for (int i = 0; i < entries.length(); i++) merged.put(entries.get(i)); entries = merged; persist();
            }
        } catch (JSONException error) { throw new IOException("Saved catalogs could not be read; the original list is preserved", error); }
    }
    JSONArray entries() { return entries; }
    void save(int index, String name, String url) throws IOException {
        try {
            // An edit works on a copy made by a toString round trip, so the stored object stays
            // unchanged until index is replaced.
            JSONObject e = index < 0 ? new JSONObject() : new JSONObject(entries.getJSONObject(index).toString());
            // The old entry is suppressed before it is overwritten, so renaming or repointing a
            // built-in stops it from returning at the next migration.
            if (index >= 0) suppress(entries.getJSONObject(index));
            // Edited or new entries become "user" entries; builtin_id and language are removed
            // because they described the default.
            e.put("name", name).put("url", url).put("origin", "user"); e.remove("builtin_id"); e.remove("language");
            if (index < 0) entries.put(e); else entries.put(index, e); persist();
        } catch (JSONException error) { throw new IOException(error); }
    }
    /**
     * suppress reads the entry before remove, because afterwards the index points at a different
     * entry.
     */
    void delete(int index) throws IOException { suppress(entries.optJSONObject(index)); entries.remove(index); persist(); }
    private void suppress(JSONObject e) {
        if (e == null) return;
        String id = e.optString("builtin_id"); if (!id.isEmpty()) deleted.add(id);
        try {
            JSONArray add = new JSONArray(DEFAULTS);
            // Also suppresses any default whose canonical URL matches this entry, even if the
            // entry carries no builtin_id.
            for (int i = 0; i < add.length(); i++) { JSONObject b = add.getJSONObject(i); if (canonical(b.getString("url")).equals(canonical(e.optString("url")))) deleted.add(b.getString("builtin_id")); }
        } catch (JSONException error) { throw new AssertionError(error); }
    }
    /**
     * Linear scan of the current list by canonical URL.
     */
    private boolean hasUrl(String url) { for (int i = 0; i < entries.length(); i++) if (canonical(url).equals(canonical(entries.optJSONObject(i).optString("url")))) return true; return false; }
    /**
     * Drops scheme, user info and fragment, lowercases the host, keeps an explicit port, strips
     * trailing slashes and keeps the query; host "Host", port 8080, path "/a//", query "q=1" gives
     * "host:8080/a?q=1". Values with no host, or that URI.create rejects, are compared unchanged.
     */
    static String canonical(String value) { try { URI u = URI.create(value); return u.getHost() == null ? value : u.getHost().toLowerCase(Locale.ROOT) + (u.getPort() < 0 ? "" : ":" + u.getPort()) + u.getRawPath().replaceAll("/+$", "") + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()); } catch (IllegalArgumentException ignored) { return value; } }
    /**
     * Requires origin "builtin" plus an exact id, name and url match, so copies the user edited
     * (origin "user") are never dropped.
     */
    private static boolean verifiedRetiredBuiltin(JSONObject e) {
        if (!"builtin".equals(e.optString("origin"))) return false;
        String id = e.optString("builtin_id"), name = e.optString("name"), url = e.optString("url");
        return switch (id) {
            case "coollib" -> name.equals("КулЛиб - Классная библиотека!") && url.equals("https://coollib.net/opds");
            case "zone4iphone" -> name.equals("zone4iPhone") && url.equals("https://www.zone4iphone.ru/catalog.php");
            case "internet-archive" -> name.equals("Internet Archive") && url.equals("https://bookserver.archive.org/catalog/");
            case "feedbooks" -> name.equals("FeedBooks") && url.equals("https://catalog.feedbooks.com/catalog/index.atom");
            default -> false;
        };
    }
    /**
     * commit writes synchronously and reports failure by returning false, which is turned into an
     * IOException.
     */
    private void persist() throws IOException { if (!prefs.edit().putString("catalogs", entries.toString()).putInt("catalog_schema", VERSION).putStringSet("catalog_deleted_builtins", deleted).commit()) throw new IOException("Catalog changes could not be saved"); }
}
