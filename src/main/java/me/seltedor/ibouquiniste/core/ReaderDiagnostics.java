/*
 * Callers install a Sink, then report lifecycle, rendering, import and cloud activity through
 * event or error. Both methods first write to DetailLog and then pass the same data to the sink,
 * if one is set. Events carry metric values and a null failure; errors carry an empty map and the
 * throwable.
 */
package me.seltedor.ibouquiniste.core;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/// Forwards reader events and errors to the detail log and to an optional installed sink.
public final class ReaderDiagnostics {
    /**
     * Volatile so a sink installed on one thread is seen by reporters on other threads; null means
     * nothing beyond the detail log receives reports.
     */
    private static volatile Sink sink;
    private ReaderDiagnostics() {}
    public static void install(Sink value) { sink = value; }
    public static void event(Event event) { event(event, Collections.emptyMap()); }
    /**
     * Map.of rejects a null key, so a null metric throws here.
     */
    public static void event(Event event, Metric key, long value) { event(event, Map.of(key, value)); }
    public static void event(Event event, Map<Metric, Long> fields) {
        if (DetailLog.enabled()) {
            // The event is logged by ordinal, so reordering Event changes the codes written to the
            // log. Each metric is copied into the DetailLog field with the same name.
            Map<DetailLog.Field, Long> logFields = new EnumMap<>(DetailLog.Field.class);
            logFields.put(DetailLog.Field.EVENT, (long) event.ordinal());
            fields.forEach((key, value) -> {
                try {
                    logFields.put(DetailLog.Field.valueOf(key.name()), value);
                } catch (IllegalArgumentException ignored) {
                    // Metrics without a matching log field are skipped.
                }
            });
            DetailLog.event(DetailLog.Op.UI, DetailLog.Stage.EVENT, logFields);
        }
        // Reads the field once, so a concurrent install between the null check and the call cannot
        // leave a null target.
        var target = sink;
        if (target != null) target.record(event, fields, null);
    }
    public static void error(Event event, Throwable failure) {
        // Cloud errors are logged under the sync operation and all others under UI.
        DetailLog.failure(event == Event.CLOUD_ERROR ? DetailLog.Op.SYNC : DetailLog.Op.UI, failure);
        var target = sink;
        if (target != null) target.record(event, Collections.emptyMap(), failure);
    }

    public interface Sink {
        void record(Event event, Map<Metric, Long> fields, Throwable failure);
    }

    public enum Event {
        START, ACTIVITY_CREATE, ACTIVITY_START, ACTIVITY_RESUME, ACTIVITY_PAUSE, ACTIVITY_STOP, ACTIVITY_DESTROY,
        SAVE_STATE, CONFIGURATION, MEMORY, UI_WORK_START, UI_WORK_END, UI_ERROR,
        BOOK_LOAD_START, BOOK_LOAD_END, IMPORT_START, IMPORT_END, DELETE_START, DELETE_END,
        RENDER_OPEN, RENDER_READY, RENDER_SIZE, RENDER_ERROR, TURN,
        CLOUD_START, CLOUD_END, CLOUD_ERROR, POSITION_REQUEST, NETWORK,
        MAIN_STALL, MAIN_RECOVERED, JAVA_CRASH, PREVIOUS_EXIT
    }

    public enum Metric {
        DURATION_MS, WIDTH, HEIGHT, DENSITY, ORIENTATION, ACTIVITY, RESTORED, COUNT, KIND, CACHE_HIT,
        DIRECTION, SDK, VERSION, FIRST_INSTALL_MS, LAST_UPDATE_MS, HEAP_BYTES, HEAP_LIMIT_BYTES,
        PSS_KB, REASON, STATUS, IMPORTANCE, TIMESTAMP_MS, SYNC_ENABLED, POSITIONS_ENABLED,
        VALIDATED, QUEUED, DROPPED, CONFIG_FLAGS
    }
}
