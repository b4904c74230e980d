/*
 * Settings screen that turns diagnostics on or off and, while enabled and resumed, refreshes the
 * delivery status every two seconds. The switch stores the setting and calls showData, which shows
 * or hides the data area and restarts the refresh loop. onResume, onPause and onDestroy start and
 * stop that loop. Each refresh asks Diagnostics for a Status and, when it is available,
 * DiagnosticJournal for detail text. The callbacks recheck the state before touching views,
 * because they can arrive after a pause or after diagnostics are turned off.
 */
package me.seltedor.ibouquiniste;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public final class DiagnosticsActivity extends UiActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView detailStatus;
    private LinearLayout data;
    private boolean resumed;
    /**
     * Reposts itself every two seconds while the screen is alive, resumed and enabled; the early
     * return ends the loop.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!alive || !resumed || !DiagnosticJournal.enabled(DiagnosticsActivity.this))
                return;
            Diagnostics.get(DiagnosticsActivity.this).status(data -> {
                if (!alive || !resumed
                        || !DiagnosticJournal.enabled(DiagnosticsActivity.this)) return;
                // A receipt time of 0 shows the "never" text; any other value is formatted in the
                // device's locale.
                String received = data.received() == 0
                        ? getString(R.string.diag_never)
                        : DateFormat.getDateTimeInstance().format(
                                new Date(data.received()));
                status.setText(getString(R.string.diag_status, data.queued(),
                        data.dropped(), received, data.state(), data.installation(),
                        data.batch()));
            });
            if (detailStatus != null)
                DiagnosticJournal.status(DiagnosticsActivity.this, value -> {
                    if (alive && resumed
                            && DiagnosticJournal.enabled(DiagnosticsActivity.this))
                        detailStatus.setText(value);
                });
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle(R.string.diagnostics);
        LinearLayout root = column();
        Switch enabled = new Switch(this);
        enabled.setText(R.string.diag_auto_enabled);
        enabled.setChecked(DiagnosticJournal.enabled(this));
        root.addView(enabled);
        data = new LinearLayout(this); data.setOrientation(LinearLayout.VERTICAL);
        status = label("", 16); data.addView(status);
        if (DiagnosticJournal.available()) {
            detailStatus = label("", 16); data.addView(detailStatus);
        }
        root.addView(data);
        enabled.setOnCheckedChangeListener((button, value) -> {
            DiagnosticJournal.enabled(this, value);
            showData();
        });
        showData();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.addView(root); mount(scroll);
    }

    private void showData() {
        // Removing any pending refresh first keeps at most one loop running, since both the switch
        // and onResume call this.
        handler.removeCallbacks(refresh);
        boolean active = DiagnosticJournal.enabled(this);
        data.setVisibility(active ? android.view.View.VISIBLE : android.view.View.GONE);
        if (!active) {
            status.setText("");
            if (detailStatus != null) detailStatus.setText("");
        } else if (resumed) {
            handler.post(refresh);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        showData();
    }

    @Override
    protected void onPause() {
        resumed = false;
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }
}
