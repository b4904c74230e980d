/*
 * Keeps only the support option, as a flag in the "support-options" preferences; every other
 * diagnostic call is a stub that does nothing, answers empty or false, or fails the export.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.net.Uri;

import java.util.function.Consumer;

/** Detailed diagnostics are excluded; only the support option is stored. */
final class DiagnosticJournal {
    static boolean available() { return false; }
    static boolean enabled(Context context) {
        return context.getSharedPreferences("support-options", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }
    /**
     * commit writes synchronously so a failed save throws; enabling also starts Diagnostics and
     * requests an upload.
     */
    static void enabled(Context context, boolean enabled) {
        if (!context.getSharedPreferences("support-options", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).commit())
            throw new IllegalStateException("Cannot save diagnostic option");
        if (enabled) { Diagnostics.start(context); Diagnostics.get(context).requestUpload(); }
    }
    static void status(Context context, Consumer<String> callback) { callback.accept(""); }
    static void start(Context context) {}
    static void runJob(Context context, Consumer<Boolean> callback) { callback.accept(false); }
    static void flush() {}
    static void requestUpload() {}
    static void retry() {}
    /**
     * Export always fails through the callback rather than by throwing.
     */
    static void export(Context context, Uri target, Consumer<Exception> callback) {
        callback.accept(new IllegalStateException("Detailed diagnostics excluded"));
    }
}
