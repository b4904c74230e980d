/*
 * Runs the diagnostics delivery job against the stand-in endpoint: a queued event goes out as one
 * batch, the receipt is accepted, and the queue is empty afterwards.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsDeliveryTest {
    @Test public void batchDeliveredAndAcknowledged() throws Exception {
        StandIns.start();
        Context context = RuntimeEnvironment.getApplication();
        // Reporting is switched on through the support-options preference before the job runs.
        context.getSharedPreferences("support-options", Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", true).commit();
        Start.validatedNetwork(context);

        Diagnostics diagnostics = Diagnostics.get(context);
        // One START event with an SDK metric and no error goes straight into the store, so the
        // batch holds just that record.
        diagnostics.store.append(Diagnostics.eventBody(ReaderDiagnostics.Event.START,
            Map.of(ReaderDiagnostics.Metric.SDK, 35L), null));
        AtomicReference<Boolean> more = new AtomicReference<>();
        // The callback reports whether more remains; while it is still null, the job has not
        // finished.
        diagnostics.runJob(more::set);
        // Polls every 20 ms for up to 20 seconds, idling the main looper so work posted there can
        // run.
        for (long end = System.currentTimeMillis() + 20_000; more.get() == null
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // false means nothing remains, and the "received" status with an empty queue shows the
        // receipt was accepted.
        assertEquals(false, more.get());
        assertEquals("received", diagnostics.store.value("status", ""));
        assertEquals(0, diagnostics.store.queued());
    }
}
