/*
 * Shows cloud storage and download limit dialogs and opens the payment page in a browser. The
 * signed-in account is read from PrivateToken each time, and a failed read counts as signed out,
 * so every action checks that the account it was started for is still current. At most one notice
 * is shown at a time, and the storage notice remembers the account and limit it last showed so it
 * is not repeated. After the payment page has been opened, returned refreshes sync for that
 * account.
 */
package me.seltedor.ibouquiniste;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import me.seltedor.ibouquiniste.library.PrivateToken;

// Shows storage and download limit notices and opens the payment page.
final class CloudPayments {
    private AlertDialog notice;
    private String notifiedAccount = "";
    private int notifiedLimit;
    // Account that opened the payment page, checked again when the user returns.
    private String returningAccount = "";

    /**
     * Any failure gives an empty account, which open treats as signed out and which never equals a
     * real account.
     */
    private String account(Activity activity) {
        try { return new PrivateToken(activity).load(); }
        catch (Exception ignored) { return ""; }
    }

    void open(Activity activity) {
        String account = account(activity);
        if (account.isEmpty()) return;
        // Only the first locale counts: "ru" is passed through and every other language becomes
        // "en".
        String requested = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        Uri uri = Uri.parse("https://payments.example/payment/").buildUpon()
                .appendQueryParameter("lang", requested.equals("ru") ? "ru" : "en").build();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            // Set only after the browser launched, so returned does nothing when no activity could
            // open the page.
            returningAccount = account;
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, R.string.website_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }

    void showLimit(Activity activity, String account, int books, boolean onlyWhenChanged) {
        // Only the storage notice is also suppressed by AppVersionGate.
        if (activity.isFinishing() || activity.isDestroyed() || AppVersionGate.blocked(activity) || !account.equals(account(activity))) return;
        if (notice != null && notice.isShowing()) return;
        // Example: with 100 already shown for this account, another call with 100 is skipped,
        // while 120 or a different account shows the dialog.
        if (onlyWhenChanged && account.equals(notifiedAccount) && books == notifiedLimit) return;
        notifiedAccount = account;
        notifiedLimit = books;
        limitDialog(activity, account, books, R.string.cloud_free_limit_message,
                R.string.cloud_expand_storage);
    }

    void showDownloadLimit(Activity activity, String account, int allowed) {
        if (activity.isFinishing() || activity.isDestroyed() || !account.equals(account(activity))) return;
        // Download limit notices skip the repeat check and show whenever no other notice is open.
        if (notice != null && notice.isShowing()) return;
        limitDialog(activity, account, allowed, R.string.cloud_download_limit_message,
                R.string.cloud_renew);
    }

    private void limitDialog(Activity activity, String account, int countValue, int messageRes, int actionRes) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.cloud_free_limit_title)
                .setMessage(activity.getString(messageRes, countValue))
                .setPositiveButton(actionRes, (d, button) -> {
                    // The account is checked again at click time, because the user may have signed
                    // out while the dialog was open.
                    if (account.equals(account(activity))) open(activity);
                })
                .setNegativeButton(R.string.cloud_free_limit_close, null)
                .create();
        dialog.setOwnerActivity(activity);
        notice = dialog;
        // Only clears the field if no newer dialog has replaced this one.
        dialog.setOnDismissListener(d -> { if (notice == dialog) notice = null; });
        dialog.show();
        CloudAuthUi.style(dialog);
    }

    void bookCount(String account, int count) {
        // Falling below the notified limit lets the notice show again.
        if (count < notifiedLimit) clearNotice(account);
    }

    void clearNotice(String account) {
        // Emptying notifiedAccount makes the next onlyWhenChanged check fail, so the same limit
        // can be shown again.
        if (account.equals(notifiedAccount)) notifiedAccount = "";
    }

    // Refreshes only if the account that opened the payment page is still signed in.
    void returned(Activity activity) {
        if (returningAccount.isEmpty()) return;
        String account = returningAccount;
        // Cleared before the checks, so one return from the payment page triggers at most one
        // refresh.
        returningAccount = "";
        if (!account.equals(account(activity))) return;
        CloudSync.get(activity).refreshAfterPayment(account);
        if (activity instanceof CloudActivity cloud) cloud.refreshPaymentSettings();
    }

    void destroyed(Activity activity) {
        // Only a dialog owned by the activity being destroyed is dismissed.
        if (notice != null && notice.getOwnerActivity() == activity) notice.dismiss();
    }
}
