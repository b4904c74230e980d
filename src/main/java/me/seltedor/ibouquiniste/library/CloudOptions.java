/*
 * Wraps the cloud_options preferences as a single sync flag that enabled() reads, migrating older
 * separate upload and download flags into it on first construction.
 */
package me.seltedor.ibouquiniste.library;

import android.content.Context;
import android.content.SharedPreferences;

/** Durable cloud preferences. Upload and download capabilities share one consent switch. */
public final class CloudOptions {
    private static final Object LOCK = new Object();

    public final SharedPreferences preferences;

    public CloudOptions(Context context) {
        preferences = context.getSharedPreferences("cloud_options", Context.MODE_PRIVATE);
        // The static lock stops two instances built at once from both migrating, and commit()
        // writes synchronously so a failure throws; upload true with download false gives sync
        // false.
        synchronized (LOCK) {
            if (!preferences.contains("sync")) {
                var enabled = preferences.getBoolean("upload", false)
                        && preferences.getBoolean("download", false);
                if (!preferences.edit().putBoolean("sync", enabled).remove("upload")
                        .remove("download").commit()) {
                    throw new IllegalStateException("Cannot save cloud settings migration");
                }
            }
        }
    }

    public boolean enabled() {
        return preferences.getBoolean("sync", false);
    }
}
