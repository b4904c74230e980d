/*
 * Shows at most one dismissible dialog offering an optional update, and wires the store and APK
 * buttons that the required-update screen reuses. showIfAvailable drops a shown dialog when the
 * gate stops offering an update or offers a different latest code. It then shows a new dialog only
 * over a live, focused activity that is not UpdateRequiredActivity. owner, optional and offered
 * describe the dialog on screen; the dismiss listener and dismiss() clear them, and paused() drops
 * the dialog when its activity pauses. Declining, cancelling or opening a link all call gate.skip
 * with the offered code.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

final class UpdatePrompt {
    /**
     * The activity, dialog and offered latest code are set together before show and cleared
     * together, so owner is non-null only while optional is.
     */
    private Activity owner;
    private AlertDialog optional;
    private int offered;

    void showIfAvailable(Activity activity, AppVersionGate gate) {
        if (optional != null) {
            // A dialog for an older latest code is dismissed here, so that the newer offer can be
            // shown later in this same call.
            if (!gate.offerAvailable() || offered != gate.policy().latest()) dismiss();
        }
        if (optional != null) return;
        if (!gate.offerAvailable()
                || activity instanceof UpdateRequiredActivity
                || activity.isFinishing()
                || activity.isDestroyed()
                || !activity.hasWindowFocus()) return;
        UpdatePolicy policy = gate.policy();
        // The code is captured once, so every listener skips the version that was actually shown,
        // even if the gate's policy changes later.
        int latest = policy.latest();

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.optional_update_title)
                .setMessage(R.string.optional_update_message)
                .setPositiveButton(R.string.update_google_play, null)
                .setNegativeButton(R.string.update_apk, null)
                .setNeutralButton(R.string.update_later, (ignored, which) -> gate.skip(latest))
                .create();
        dialog.setOnCancelListener(ignored -> gate.skip(latest));

        owner = activity;
        offered = latest;
        optional = dialog;
        dialog.setOnDismissListener(ignored -> {
            // The identity check keeps a late dismiss of a replaced dialog from clearing the
            // fields of the newer one.
            if (optional == dialog) {
                optional = null;
                owner = null;
            }
        });
        dialog.show();
        bindLinks(activity, dialog, policy, () -> {
            gate.skip(latest);
            dialog.dismiss();
        });
    }

    void paused(Activity activity) {
        if (activity == owner) dismiss();
    }

    private void dismiss() {
        AlertDialog dialog = optional;
        // The fields are cleared before dismissing, so the dismiss listener no longer sees its
        // dialog as current and leaves the fields alone.
        optional = null;
        owner = null;
        dialog.dismiss();
    }

    static void bindLinks(Activity activity, AlertDialog dialog, UpdatePolicy policy, Runnable afterOpen) {
        bind(activity, dialog, DialogInterface.BUTTON_POSITIVE, policy.playUrl(), afterOpen);
        bind(activity, dialog, DialogInterface.BUTTON_NEGATIVE,
                installedFromPlay(activity) ? "" : policy.apkUrl(), afterOpen);
    }

    private static boolean installedFromPlay(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            // The installer is looked up through getInstallSourceInfo from API 30 and through the
            // older getInstallerPackageName below that.
            String installer = Build.VERSION.SDK_INT >= 30
                    ? packageManager.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(activity.getPackageName());
            return "com.android.vending".equals(installer);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException notPresent) {
            return false;
        }
    }

    private static void bind(Activity activity, AlertDialog dialog, int which, String url, Runnable afterOpen) {
        Button button = dialog.getButton(which);
        // An empty url, as minimumOnly produces for both links, hides the button instead of
        // binding a link that cannot open.
        button.setVisibility(url.isEmpty() ? View.GONE : View.VISIBLE);
        button.setOnClickListener(ignored -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // afterOpen runs only when startActivity succeeds; when no app handles the link, a
                // toast appears and the dialog stays open.
                afterOpen.run();
            } catch (ActivityNotFoundException unclaimed) {
                Toast.makeText(activity, R.string.required_update_open_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
