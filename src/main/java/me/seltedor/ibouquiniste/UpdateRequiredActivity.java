/*
 * Blocking screen shown while the gate reports the app blocked: a plain colored background under a
 * non-cancelable dialog with the store link, the APK link and a retry button. render decides what
 * is shown. It runs on create, on every resume, and whenever the gate notifies the observer
 * registered between onStart and onStop. It finishes the activity once the gate is no longer
 * blocked. Back is ignored while blocked.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public final class UpdateRequiredActivity extends Activity {
    private AppVersionGate gate;
    private AlertDialog dialog;
    /**
     * Set by the first retry tap and never reset, so check status appears only after the user has
     * retried at least once.
     */
    private boolean manual;
    /**
     * Kept in a field so that remove() gets the same object observe() registered; a new method
     * reference would be a different object.
     */
    private final Runnable changed = this::render;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gate = AppVersionGate.get(this);
        FrameLayout background = new FrameLayout(this);
        background.setBackgroundColor(Color.rgb(244, 236, 217));
        setContentView(background);
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // gate is null when AppVersionGate.get returned null, and in that case onCreate's render
        // has already finished the activity.
        if (gate != null) gate.observe(changed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        render();
    }

    @Override
    protected void onStop() {
        if (gate != null) gate.remove(changed);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }

    private void render() {
        // Finishing comes before the lifecycle check, so an unblocked or missing gate closes the
        // screen even before any dialog exists.
        if (gate == null || !gate.blocked()) {
            finish();
            return;
        }
        if (isFinishing() || isDestroyed()) return;

        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.required_update_title)
                    .setMessage(R.string.required_update_message)
                    .setPositiveButton(R.string.update_google_play, null)
                    .setNegativeButton(R.string.update_apk, null)
                    .setNeutralButton(R.string.required_update_retry, null)
                    .create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The listener is set on the shown button, which replaces the default handler, so the
            // dialog stays open after a retry tap.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(ignored -> {
                manual = true;
                gate.refresh();
                render();
            });
        }

        // Links are rebound on every render so the buttons follow the current policy; the empty
        // afterOpen keeps the dialog up after a link opens.
        UpdatePrompt.bindLinks(this, dialog, gate.policy(), () -> { });
        // The message is rebuilt from the base string each time, so status lines never pile up
        // across renders.
        String message = getString(R.string.required_update_message);
        if (manual && gate.checking()) message += "\n\n" + getString(R.string.required_update_checking);
        else if (manual && gate.failed()) message += "\n\n" + getString(R.string.required_update_offline);
        dialog.setMessage(message);
        // Retry stays disabled while a check is running, so refresh() is not started again
        // mid-check.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!gate.checking());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (gate != null && gate.blocked()) return;
        super.onBackPressed();
    }
}
