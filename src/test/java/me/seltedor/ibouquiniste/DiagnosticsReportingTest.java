/*
 * The diagnostics screen's switch turns reporting on (the start record is queued and the status
 * shows it) and off (the status area hides and later events are not recorded); a record of an
 * error thrown by the app keeps the app's own frames by name.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsReportingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule public final FreshSingletons fresh = new FreshSingletons();

    @Test public void switchTurnsReportingOnAndOff() throws Exception {
        // The switch, the data area (the second child of the switch's parent) and its status text
        // are found by layout position, not by id.
        View root = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get().getWindow().getDecorView();
        Switch toggle = Views.first(root, Switch.class);
        View data = ((ViewGroup) toggle.getParent()).getChildAt(1);
        TextView status = (TextView) ((ViewGroup) data).getChildAt(0);
        // With reporting off, the data area starts hidden.
        assertEquals(View.GONE, data.getVisibility());

        toggle.performClick();
        assertTrue(DiagnosticJournal.enabled(context));
        // Waits up to 20 seconds for the status to begin with "Queued: 1", the start record queued
        // when reporting turned on, idling the looper each round so the update can land.
        for (long end = System.currentTimeMillis() + 20_000; !status.getText().toString().startsWith("Queued: 1\n"); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, data.getVisibility());

        toggle.performClick();
        assertEquals(false, DiagnosticJournal.enabled(context));
        assertEquals(View.GONE, data.getVisibility());
        // With reporting off, this START event is not recorded: the queue still holds only the one
        // record from before.
        ReaderDiagnostics.event(ReaderDiagnostics.Event.START);
        assertEquals(1, Diagnostics.get(context).store.queued());
    }

    @Test public void appFrameKeepsItsName() throws Exception {
        // Parsing "[]" throws from inside MinimumVersionClient.parse, so the error's top frame is
        // in app code.
        IOException error = assertThrows(IOException.class, () -> MinimumVersionClient.parse("[]", "com.example.reader"));
        JSONObject record = Diagnostics.eventBody(ReaderDiagnostics.Event.JAVA_CRASH, Map.of(), error);
        assertEquals("java.io.IOException", record.getString("error"));
        String top = record.getJSONArray("stack").getString(0);
        // The first stack entry keeps the class and method by name, followed by a colon.
        assertTrue(top, top.startsWith("me.seltedor.ibouquiniste.MinimumVersionClient.parse:"));
    }
}
