/*
 * Keeps per-book, per-job retry state in a private SharedPreferences file, as one JSON record per
 * key. failure records an attempt and when the job may run again; eligible is checked before
 * running; clear drops a record. The remaining methods list a book's records in order to prune,
 * reset or hurry them. Every non-private method is synchronized on the instance and writes with
 * commit, so the stored state is updated before it returns.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.network.CloudClient;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudRetry {
    private final SharedPreferences preferences;

    CloudRetry(Context context) {
        preferences = context.getSharedPreferences("cloud_retry", Context.MODE_PRIVATE);
    }

    /**
     * The book id is upper-cased with Locale.ROOT and the job key is kept as given; for example,
     * book "ab12" with job "upload:x" gives "AB12:upload:x".
     */
    private String key(String bookId, String jobKey) {
        return bookId.toUpperCase(Locale.ROOT) + ":" + jobKey;
    }

    /**
     * A missing key or corrupt JSON both yield an empty record, so opt reads return 0, false or an
     * empty string.
     */
    private JSONObject record(String bookId, String jobKey) {
        try {
            return new JSONObject(preferences.getString(key(bookId, jobKey), "{}"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * A record with no stored time has an after of 0, so eligible returns true for any
     * non-negative now.
     */
    synchronized boolean eligible(String bookId, String jobKey, long now) {
        JSONObject object = record(bookId, jobKey);
        // Lift a stale hold but keep the attempt history.
        if (object.optBoolean("blocked")) {
            try {
                object.put("blocked", false);
                preferences.edit()
                        .putString(key(bookId, jobKey), object.toString())
                        .commit();
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        // Log only while the job is held back.
        if (DetailLog.enabled() && (object.optBoolean("blocked")
                || now < object.optLong("after")))
            log(jobKey, object);
        // The hold was just lifted on this same object, so only the after time decides the result
        // here.
        return !object.optBoolean("blocked") && now >= object.optLong("after");
    }

    private boolean transfer(String jobKey) {
        return jobKey.startsWith("upload:") || jobKey.startsWith("download:");
    }

    /**
     * The record is rebuilt from scratch on each failure, keeping only the attempt count from the
     * previous one.
     */
    synchronized void failure(String bookId, String jobKey, Exception failure,
                              String safeMessage, long now) {
        JSONObject previous = record(bookId, jobKey);
        int attempts = previous.optInt("attempts");
        try {
            // Position jobs retry after a fixed minute; others back off exponentially up to 30 minutes.
            boolean position = jobKey.startsWith("position:");
            // For example, 0 attempts give 1 minute, 2 give 4 minutes and 4 give 16 minutes; at 5
            // or more, 32 minutes is capped to 30.
            long delay = position
                    ? 60_000L
                    : Math.min(1_800_000L, (1L << Math.min(attempts, 5)) * 60_000L);
            JSONObject object = new JSONObject()
                    .put("attempts", attempts + 1)
                    .put("blocked", false)
                    .put("after", now + delay)
                    .put("free_book_limit",
                            failure instanceof CloudClient.FreeBookLimit)
                    .put("reason", DetailLog.reason(failure).ordinal())
                    .put("message", safeMessage);
            preferences.edit()
                    .putString(key(bookId, jobKey), object.toString())
                    .commit();
            try (DetailLog.Span span = DetailLog.begin(DetailLog.job(jobKey), jobKey)) {
                span.job(jobKey);
                span.stage(DetailLog.Stage.BACKOFF);
                span.fail(failure);
            }
            log(jobKey, object);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Removing the record resets the attempt count, so the next failure starts again at the
     * shortest delay.
     */
    synchronized void clear(String bookId, String jobKey) {
        preferences.edit().remove(key(bookId, jobKey)).commit();
    }

    synchronized String message(String bookId, String jobKey) {
        return record(bookId, jobKey).optString("message");
    }

    private void log(String jobKey, JSONObject object) {
        if (DetailLog.enabled()) {
            try (DetailLog.Span span = DetailLog.begin(DetailLog.job(jobKey), jobKey)) {
                span.job(jobKey);
                span.emit(DetailLog.Stage.BACKOFF, java.util.Map.of(
                        DetailLog.Field.ATTEMPTS,
                        object.optLong("attempts"),
                        DetailLog.Field.BLOCKED,
                        object.optBoolean("blocked") ? 1L : 0L,
                        DetailLog.Field.RETRY_AT_MS, object.optLong("after"),
                        DetailLog.Field.REASON, object.optLong("reason",
                                DetailLog.Reason.UNKNOWN.ordinal())));
                span.success();
            }
        }
    }

    /**
     * The prefix is the book key with an empty job key, for example "AB12:". The method scans all
     * stored keys and maps each job key to its last message.
     */
    synchronized Map<String, String> failures(String bookId) {
        String prefix = key(bookId, "");
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                String jobKey = key.substring(prefix.length());
                result.put(jobKey, record(bookId, jobKey).optString("message"));
            }
        }
        return result;
    }

    /**
     * Job keys are matched exactly; any stored job not in activeJobs loses its record.
     */
    synchronized void retain(String bookId, Set<String> activeJobs) {
        for (String jobKey : failures(bookId).keySet()) {
            if (!activeJobs.contains(jobKey)) clear(bookId, jobKey);
        }
    }

    /**
     * failures returns a fresh map, so clearing records inside the loop does not disturb the
     * iteration.
     */
    synchronized void clearBookLimits(String bookId) {
        Map<String, String> failures = failures(bookId);
        for (String jobKey : failures.keySet())
            if (record(bookId, jobKey).optBoolean("free_book_limit"))
                clear(bookId, jobKey);
    }

    synchronized void resetDirection(String bookId, String prefix) {
        Map<String, String> failures = failures(bookId);
        for (String jobKey : failures.keySet())
            if (jobKey.startsWith(prefix)) clear(bookId, jobKey);
    }

    synchronized void reconnectTransfers(String bookId) {
        Map<String, String> failures = failures(bookId);
        for (String jobKey : failures.keySet()) {
            if (!jobKey.startsWith("upload:") && !jobKey.startsWith("download:")) continue;
            JSONObject object = record(bookId, jobKey);
            // Keep the attempt count but make the transfer due now, unless it is blocked
            // or failed for an invalid book or identity mismatch.
            if (object.optBoolean("blocked")
                    || object.optLong("reason", -1L)
                    == DetailLog.Reason.INVALID_BOOK.ordinal()
                    || object.optLong("reason", -1L)
                    == DetailLog.Reason.IDENTITY_MISMATCH.ordinal()) continue;
            try {
                // An after of 0 makes the job eligible at once while keeping its attempts, so a
                // further failure still backs off from the accumulated count.
                object.put("after", 0);
                preferences.edit()
                        .putString(key(bookId, jobKey), object.toString())
                        .commit();
                log(jobKey, object);
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
