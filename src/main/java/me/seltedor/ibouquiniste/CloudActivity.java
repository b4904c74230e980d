/*
 * Runs the cloud library screen: with no saved account it builds a sign-in form offering
 * registration, password reset and email confirmation, and once a user is known it shows a modal
 * shelf with a books tab and a settings tab. Book rows merge the remote list held by CloudCatalog
 * with a local snapshot read on a worker thread. Transfers run in the application-wide
 * CloudTransfers, and this activity listens between onStart and onStop. The counters refreshEpoch
 * and settingsEpoch, together with the user and stopped checks, drop background results that
 * arrive after the account, tab or lifecycle state has changed. A main-looper handler debounces
 * local refreshes and schedules account metadata polling.
 */
package me.seltedor.ibouquiniste;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.seltedor.ibouquiniste.cloudui.CloudLibraryView;
import me.seltedor.ibouquiniste.core.DetailLog;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.PrivateToken;
import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

public final class CloudActivity extends UiActivity {
    /**
     * Each activity instance gets its own client; the catalog below is shared.
     */
    private CloudClient cloud = new CloudClient(new Http());
    private CloudCatalog catalog = CloudCatalog.shared();
    private PrivateToken token;
    private CloudRegistrationDialog registration;
    private CloudLibraryView booksView;
    private LinearLayout content;
    /**
     * user holds the account id from a successful login or the saved token, and an empty value
     * means signed out, which most paths check with isBlank; refreshingAccount records which
     * account the in-flight refresh belongs to.
     */
    private String user = "", refreshingAccount = "";
    /**
     * started follows onStart/onStop so the transfer listener can be attached late; signingIn
     * blocks repeated sign-in and the other auth buttons; rendered lets display skip an unchanged
     * snapshot; stopped makes callbacks that land after onStop do nothing.
     */
    private boolean started, signingIn, rendered, refreshing, stopped;
    /**
     * pendingUpload is a book id from the "upload" extra, with -1 meaning none, and is used once
     * after the first successful refresh; each epoch is incremented to invalidate results already
     * in flight.
     */
    private long pendingUpload = -1, refreshEpoch, settingsEpoch;
    /**
     * remoteBooks is compared by identity in display and cloudChanged; localBooks is keyed by md5.
     */
    private List<CloudClient.RemoteBook> remoteBooks = Collections.emptyList();
    private Map<String, BookStore.Book> localBooks = Collections.emptyMap();
    /**
     * Re-posts itself through the handler while the settings tab is open; stopAccountRefresh
     * cancels it and clears it to null.
     */
    private Runnable accountRefresh;
    private final android.os.Handler updates = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Held as a single instance so removeCallbacks can cancel a post that is still pending.
     */
    private final Runnable localRefresh = this::refreshLocal;
    private final CloudTransfers.Listener transfersView = new CloudTransfers.Listener() {
        @Override
        public void progress(String md5, me.seltedor.ibouquiniste.cloudui.TransferProgress progress) {
            booksView.progress(md5, progress);
        }

        @Override
        public void completed() {
            // Removing before posting collapses a burst of completions into one local refresh, 50
            // ms after the last one.
            updates.removeCallbacks(localRefresh);
            updates.postDelayed(localRefresh, 50);
        }

        @Override
        public void failed(Exception error) {
            // Download and free-book limit errors open the matching payment screen with the
            // server's limit; all other errors go to error, which ignores Http.Cancelled.
            if (error instanceof CloudClient.DownloadBookLimit limit) {
                ((ReaderApplication) getApplication()).cloudPayments
                        .showDownloadLimit(CloudActivity.this, user, limit.limit);
            } else if (error instanceof CloudClient.FreeBookLimit limit) {
                ((ReaderApplication) getApplication()).cloudPayments
                        .showLimit(CloudActivity.this, user, limit.limit, false);
            } else CloudActivity.this.error(error);
        }
    };
    private CloudTransfers transfers() { return ((ReaderApplication) getApplication()).cloudTransfers; }
    /**
     * Re-reads only the local books against the cached remote list, with no network call; nothing
     * happens without a cache. On completion it takes the cache again, so the displayed pair uses
     * the remote list as it stands at that moment, and it is skipped if the activity stopped or
     * the account changed meanwhile.
     */
    private void refreshLocal() {
        if (alive && !stopped && !user.isBlank() && booksView != null) {
            var current = user;
            workSilently(() -> {
                var remote = catalog.cached(current);
                return remote == null ? null : snapshot(current, remote);
            }, snapshot -> { if (snapshot != null && !stopped && current.equals(user)) {
                var remote = catalog.cached(current);
                if (remote != null) display(new Snapshot(remote, snapshot.local()));
            }});
        }
    }
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        token = new PrivateToken(this);
        pendingUpload = getIntent().getLongExtra("upload", -1);
        try {
            // If loading throws, the token is cleared and user stays empty, so the sign-in form is
            // shown.
            user = token.load();
        } catch (Exception e) { token.clear(); }
        if (user.isBlank()) login(); else library();
        overridePendingTransition(R.anim.ui_fade_in, R.anim.ui_hold);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.ui_hold, R.anim.ui_fade_out);
    }

    private void login() {
        var page = CloudAuthUi.column(this);
        CloudAuthUi.loginBanner(page);
        var email = CloudAuthUi.field(page, R.string.email, "login-email",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        var secret = CloudAuthUi.field(page, R.string.password, "login-password",
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CloudAuthUi.secret(secret, View.AUTOFILL_HINT_PASSWORD);
        var message = CloudAuthUi.status(page, "login-status");
        // The button starts with an empty action because the login runnable below refers to it;
        // the real click listener is set after the runnable exists.
        var signIn = CloudAuthUi.button(page, R.string.sign_in, () -> { });
        Runnable login = () -> {
            if (signingIn) return;
            var address = email.getText().toString().trim();
            var password = secret.getText().toString();
            // Input is validated locally, so a malformed address or an empty password never
            // reaches the network.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                CloudAuthUi.status(message, getString(R.string.auth_email_invalid));
                email.requestFocus();
                return;
            }
            if (password.isEmpty()) {
                CloudAuthUi.status(message, getString(R.string.auth_password_required));
                secret.requestFocus();
                return;
            }
            // Fields are disabled while the request runs and re-enabled in the callback, whatever
            // the outcome.
            signingIn = true;
            signIn.setEnabled(false);
            email.setEnabled(false); secret.setEnabled(false);
            CloudAuthUi.status(message, getString(R.string.auth_signing_in));
            workSilently(() -> {
                try {
                    // The token is saved on the worker before returning, so a successful sign-in
                    // survives even if the screen goes away. LoginException keeps its reason, I/O
                    // and JSON errors map to UNAVAILABLE, and failures carry an empty id.
                    var userToken = cloud.login(address, password, deviceId());
                    token.save(userToken);
                    return new LoginOutcome(userToken, null);
                } catch (CloudClient.LoginException failure) {
                    return new LoginOutcome("", failure.reason);
                } catch (IOException | org.json.JSONException failure) {
                    return new LoginOutcome("", CloudClient.LoginFailure.UNAVAILABLE);
                }
            }, outcome -> {
                signingIn = false;
                signIn.setEnabled(true);
                email.setEnabled(true); secret.setEnabled(true);
                // A null failure means success: the password field is cleared and the library
                // replaces the form.
                if (outcome.failure() == null) {
                    secret.setText("");
                    user = outcome.id();
                    library();
                } else {
                    // The inline status is hidden because a dialog now carries the message.
                    message.setVisibility(View.GONE);
                    if (outcome.failure() == CloudClient.LoginFailure.EMAIL_UNCONFIRMED) {
                        confirmationNeeded(address);
                    } else {
                        // Any failure other than incorrect credentials, including UNAVAILABLE,
                        // shows the generic unavailable text.
                        authMessage(R.string.auth_sign_in_title, getString(outcome.failure()
                                == CloudClient.LoginFailure.INCORRECT_CREDENTIALS
                                ? R.string.auth_incorrect_credentials
                                : R.string.auth_unavailable));
                    }
                }
            });
        };
        signIn.setOnClickListener(view -> login.run());
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        secret.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only the Done action submits; returning false for other actions leaves their default
        // handling in place.
        secret.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            login.run();
            return true;
        });
        // The auxiliary buttons do nothing while a sign-in is in progress.
        CloudAuthUi.button(page, R.string.register, () -> {
            if (!signingIn) register(email, secret);
        });
        CloudAuthUi.button(page, R.string.forgot_password, () -> {
            if (!signingIn) mailAction(email.getText().toString().trim(), false);
        });
        CloudAuthUi.button(page, R.string.confirm_email, () -> {
            if (!signingIn) mailAction(email.getText().toString().trim(), true);
        });
        CloudAuthUi.text(page, R.string.cloud_scope, 16, false);
        CloudAuthUi.button(page, R.string.privacy_policy,
                () -> openAccountPage("privacy/android/"));
        mount(CloudAuthUi.page(this, page));
    }
    /**
     * Styling is applied after show, once the dialog's views exist; the same order is used for
     * every dialog here.
     */
    private void authMessage(int title, String body) {
        var dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        CloudAuthUi.style(dialog);
    }
    private void confirmationNeeded(String address) {
        var dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.auth_confirm_title)
                .setMessage(getString(R.string.auth_confirm_needed, address))
                .setPositiveButton(R.string.confirm_email,
                        (value, which) -> requestMail(address, true))
                .setNegativeButton(R.string.auth_back_to_sign_in, null).create();
        dialog.show();
        CloudAuthUi.style(dialog);
    }
    /**
     * Opens a page of the service's website in a browser, and shows a message when no app can
     * handle the link.
     */
    private void openAccountPage(String path) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://cloud-books.example/" + path)));
        } catch (android.content.ActivityNotFoundException error) {
            message(getString(R.string.website_unavailable));
        }
    }
    /**
     * The id is generated once, stored in this activity's private preferences and reused for every
     * later login.
     */
    private String deviceId() {
        var preferences = getPreferences(MODE_PRIVATE);
        var value = preferences.getString("device", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("device", value).apply();
        }
        return value;
    }
    /**
     * The address is checked before any dialog appears; confirming the dialog sends the
     * confirmation or reset mail.
     */
    private void mailAction(String address, boolean confirmation) {
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            authMessage(R.string.email, getString(R.string.auth_email_invalid));
            return;
        }
        var dialog = new AlertDialog.Builder(this)
                .setTitle(confirmation ? R.string.auth_confirm_title : R.string.forgot_password)
                .setMessage(getString(confirmation ? R.string.auth_confirm_needed
                        : R.string.auth_reset_prompt, address))
                .setPositiveButton(confirmation ? R.string.confirm_email : R.string.forgot_password,
                        (value, which) -> requestMail(address, confirmation))
                .setNegativeButton(R.string.cancel, null).create();
        dialog.show();
        CloudAuthUi.style(dialog);
    }
    /**
     * A reset request carries the device's primary locale language. An IOException maps to
     * UNAVAILABLE, and any result other than REQUESTED shows the unavailable message for the
     * address.
     */
    private void requestMail(String address, boolean confirmation) {
        workSilently(() -> {
            try {
                return confirmation ? cloud.confirmEmail(address) :
                        cloud.resetPassword(address, getResources().getConfiguration()
                                .getLocales().get(0).getLanguage());
            } catch (IOException error) {
                return CloudClient.ConfirmationResult.UNAVAILABLE;
            }
        }, result -> authMessage(confirmation ? R.string.auth_confirm_title
                        : R.string.forgot_password, getString(result
                        == CloudClient.ConfirmationResult.REQUESTED
                        ? (confirmation ? R.string.auth_confirm_requested
                        : R.string.auth_reset_requested) : R.string.auth_mail_unavailable,
                address)));
    }
    /**
     * Only one registration dialog exists at a time, prefilled with the typed email. Its first
     * callback registers on a worker and hands the result to the dialog's consumer, with
     * IOException mapped to UNKNOWN. The second runs when an account is created: it fills the
     * email, clears the password and offers a confirmation mail.
     */
    private void register(EditText email, EditText secret) {
        if (registration == null || !registration.isShowing()) {
            registration = new CloudRegistrationDialog(this, email.getText().toString(),
                    (payment, result) -> workSilently(() -> {
                        try {
                            return cloud.register(payment.first(), payment.email(), payment.password(),
                                    getResources().getConfiguration().getLocales().get(0).getLanguage(),
                                    payment.termsVersion());
                        } catch (IOException failure) {
                            return CloudClient.RegistrationResult.UNKNOWN;
                        }
                    }, result),
                    address -> {
                        email.setText(address);
                        secret.setText("");
                        var dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.registration_created)
                                .setMessage(getString(R.string.registration_success, address))
                                .setPositiveButton(R.string.auth_back_to_sign_in, null)
                                .setNeutralButton(R.string.confirm_email,
                                        (value, which) -> requestMail(address, true)).create();
                        dialog.show();
                        CloudAuthUi.style(dialog);
                    });
            registration.show();
        }
    }
    /**
     * Resetting both lists and rendered guarantees that the first display after switching account
     * draws, even when the new data looks the same.
     */
    private void library() {
        libraryWindow();
        remoteBooks = Collections.emptyList();
        localBooks = Collections.emptyMap();
        rendered = false;
        var shelf = column();
        shelf.setPadding(dp(10), dp(10), dp(10), dp(10));
        shelf.setBackground(CloudLibraryView.border(0xFFFFFFFF, 0xFF332010, dp(10)));
        // A clickable shelf consumes its own taps, so only taps outside it reach the page listener
        // that finishes the activity.
        shelf.setClickable(true);
        // Margins are recomputed on every measure from the current size. Tablets (smallest width
        // of at least 600dp) get 50dp horizontal and 30dp vertical in landscape, or 30dp and 50dp
        // in portrait; phones get 10dp and 30dp. For example, a 1200x800 tablet gets 50dp side
        // margins and 30dp top and bottom margins.
        var page = new FrameLayout(this) {
            @Override
            protected void onMeasure(int wSpec, int hSpec) {
                int width = View.MeasureSpec.getSize(wSpec);
                int height = View.MeasureSpec.getSize(hSpec);
                var params = (LayoutParams) shelf.getLayoutParams();
                var tablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
                int horizontal = tablet ? width > height ? 50 : 30 : 10;
                int vertical = tablet && width <= height ? 50 : 30;
                params.setMargins(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
                super.onMeasure(wSpec, hSpec);
            }
        };
        page.addView(shelf, new FrameLayout.LayoutParams(-1, -1));
        page.setOnClickListener(view -> finish());
        shelf.addView(CloudLibraryView.segments(this,
                new String[]{getString(R.string.cloud_books), getString(R.string.cloud_settings)},
                getColor(R.color.subscription_accent), index -> {
                    if (index == 0) showBooks(); else showSettings();
                }), new LinearLayout.LayoutParams(-1, dp(25)));
        content = column();
        // Zero height with weight 1 lets the content fill whatever space is left below the segment
        // bar.
        var contentParams = new LinearLayout.LayoutParams(-1, 0, 1);
        contentParams.topMargin = dp(5);
        shelf.addView(content, contentParams);
        booksView = new CloudLibraryView(this, new CloudLibraryView.Actions() {
            @Override
            public void transfer(boolean upload, String md5) { startTransfer(upload, md5); }

            @Override
            public void open(String md5) {
                // A book opens only when a local copy exists.
                var book = localBooks.get(md5);
                if (book != null) startActivity(new Intent(CloudActivity.this, ReaderActivity.class)
                        .putExtra("book", book.id()));
            }

            @Override
            public void delete(String md5) { confirmDelete(md5); }
        });
        // A cached list is shown at once and its local half is re-read in the background; refresh
        // then fetches the remote list.
        var cached = catalog.cached(user);
        if (cached != null) {
            display(new Snapshot(cached, catalog.local(user)));
            refreshLocal();
        }
        // library can run after onStart (for example from the login callback), so the listener is
        // attached here in that case; otherwise onStart attaches it.
        if (started) transfers().attach(user, transfersView);
        showBooks();
        mount(page);
        page.setBackgroundColor(0x66000000);
        refresh();
    }
    private void libraryWindow() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getWindow().getDecorView();
            getWindow().setDecorFitsSystemWindows(false);
            var controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        android.view.WindowInsetsController
                                .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(android.view.WindowInsets.Type.systemBars());
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    @Override
    protected void onResume() { super.onResume(); if (booksView != null) libraryWindow(); cloudChanged(-1, false); }
    /**
     * Skips when a refresh for the same account is already running, when nobody is signed in, or
     * before the library exists. The full loading state appears only when nothing is cached.
     */
    private void refresh() {
        if (refreshing && refreshingAccount.equals(user) || user.isBlank() ||
                booksView == null) return;
        var current = user;
        refreshingAccount = current;
        // Results of older refreshes are ignored once the epoch moves on.
        var epoch = ++refreshEpoch;
        refreshing = true;
        booksView.loading(catalog.cached(current) == null);
        // On failure, the UI update runs only if this is still the latest refresh for the same
        // account. An error is shown only when nothing is cached or an upload is waiting. The null
        // return makes the success callback ignore the attempt.
        workSilently(() -> {
            try {
                return snapshot(current, catalog.refresh(current, cloud));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (epoch != refreshEpoch || !current.equals(refreshingAccount))
                        return;
                    refreshing = false;
                    if (alive && !stopped && current.equals(user)) {
                        booksView.loading(false);
                        if (catalog.cached(current) == null || pendingUpload >= 0) error(error);
                    }
                });
                return null;
            }
        }, snapshot -> {
            // A stale epoch or a changed account drops the result without clearing the refreshing
            // flag, which belongs to the newer refresh.
            if (snapshot == null || epoch != refreshEpoch || !user.equals(current)) return;
            refreshing = false;
            booksView.loading(false);
            display(snapshot);
            // The pending upload is used once. Its id is resolved to a book on a worker, then
            // matched by id against the local map to find the md5; if no local book matches,
            // nothing starts.
            if (pendingUpload >= 0) {
                var id = pendingUpload;
                pendingUpload = -1;
                workSilently(() -> { try (var library = new BookStore(this)) {
                    return library.nativeForUpload(id).id(); } }, bookId -> {
                    if (epoch != refreshEpoch || !user.equals(current)) return;
                    for (var entry : localBooks.entrySet()) if (entry.getValue().id() == bookId) {
                        startTransfer(true, entry.getKey());
                        break;
                    }
                });
            }
        });
    }
    /**
     * Reads the local side from disk, so callers run it off the main thread.
     */
    private Snapshot snapshot(String account, List<CloudClient.RemoteBook> remote)
            throws IOException {
        return new Snapshot(remote, catalog.readLocal(this, account));
    }
    /**
     * Redraw is skipped when the remote list is the same instance and the local map is equal.
     * Cloud rows are flagged when a local copy exists, and local rows are turned into RemoteBook
     * rows flagged when they are in the cloud. For example, remote {a, b} with local {b, c} gives
     * cloud rows a (not local) and b (local), and local rows b (in cloud) and c (not).
     */
    private void display(Snapshot snapshot) {
        if (rendered && remoteBooks == snapshot.remote() && localBooks.equals(snapshot.local()))
            return;
        rendered = true;
        remoteBooks = snapshot.remote();
        localBooks = snapshot.local();
        var cloud = new HashSet<String>();
        var cloudBooks = new ArrayList<CloudLibraryView.Item>();
        // This local variable shadows the field, so the field is reached as this.localBooks below.
        var localBooks = new ArrayList<CloudLibraryView.Item>();
        for (var book : remoteBooks) {
            cloud.add(book.md5());
            cloudBooks.add(new CloudLibraryView.Item(book, this.localBooks.containsKey(book.md5())));
        }
        for (var entry : this.localBooks.entrySet()) {
            var book = entry.getValue();
            localBooks.add(new CloudLibraryView.Item(new CloudClient.RemoteBook(entry.getKey(),
                    book.title(), book.author(), book.format(), book.filename()),
                    cloud.contains(entry.getKey())));
        }
        booksView.books(cloudBooks, localBooks);
    }
    /**
     * Stops metadata polling and bumps settingsEpoch, so metadata still in flight is dropped when
     * the books tab returns.
     */
    private void showBooks() {
        stopAccountRefresh();
        ++settingsEpoch;
        UiMotion.change(content);
        content.removeAllViews();
        content.addView(booksView, new LinearLayout.LayoutParams(-1, -1));
    }
    /**
     * Rebuilds the settings tab only while its polling is active, meaning that tab is open and the
     * activity has not stopped.
     */
    void refreshPaymentSettings() { if (accountRefresh != null && !stopped) showSettings(); }
    private void showSettings() {
        DetailLog.action(DetailLog.Action.CLOUD_SETTINGS, 0);
        booksView.hideKeyboard();
        UiMotion.change(content);
        content.removeAllViews();
        var epoch = ++settingsEpoch;
        var expected = user;
        var account = new CloudAccountView(this,
                () -> ((ReaderApplication) getApplication()).cloudPayments.open(this));
        var scroll = new ScrollView(this);
        scroll.setTag("cloud-subscription-scroll");
        scroll.setFillViewport(true);
        scroll.addView(account);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        stopAccountRefresh();
        // Fetches account metadata on a worker, then shows the account as unavailable if the saved
        // token no longer matches the expected user, without rescheduling. Otherwise it shows the
        // metadata and polls again after 60 seconds on failure, or after the server's
        // refreshAfterMillis.
        accountRefresh = () -> {
            if (epoch != settingsEpoch || !expected.equals(user) || stopped) return;
            workSilently(() -> {
                try { return cloud.accountMetadata(expected); }
                catch (Exception error) { return null; }
            }, metadata -> {
                if (epoch != settingsEpoch || !expected.equals(user) || stopped) return;
                try { if (!expected.equals(token.load())) {
                    account.unavailable();
                    return;
                } } catch (Exception error) { account.unavailable(); return; }
                if (metadata == null) account.unavailable(); else account.show(metadata);
                updates.postDelayed(accountRefresh, metadata == null ? 60_000L
                        : metadata.refreshAfterMillis());
            });
        };
        // The first fetch runs immediately; later ones come from the handler.
        accountRefresh.run();
        var sync = CloudSync.get(this);
        var offerBooks = (Switch) account.findViewById(R.id.cloud_sync_books);
        var sendPositions = (Switch) account.findViewById(R.id.cloud_sync_reading);
        bindSyncOption(offerBooks, sync, "sync");
        bindSyncOption(sendPositions, sync, "positions");
        ((TextView) account.findViewById(R.id.cloud_sync_status)).setText(sync.displayStatus());
        var syncErrors = (TextView) account.findViewById(R.id.cloud_sync_errors);
        syncErrors.setText(sync.currentErrors());
        syncErrors.setVisibility(syncErrors.length() == 0 ? View.GONE : View.VISIBLE);
        account.findViewById(R.id.cloud_privacy).setOnClickListener(view -> {
            DetailLog.action(DetailLog.Action.CONTROL, R.string.privacy_policy);
            openAccountPage("privacy/android/");
        });
        account.findViewById(R.id.cloud_delete_link).setOnClickListener(view ->
                openAccountPage("account-deletion/"));
        // Sign-out detaches and cancels transfers, cancels sync, clears the token and cached
        // catalog, cancels scheduled work, invalidates settings callbacks and empties user, so any
        // late refresh result fails its account check before the form is rebuilt.
        account.findViewById(R.id.cloud_logout).setOnClickListener(view -> {
            DetailLog.action(DetailLog.Action.CONTROL, R.string.sign_out);
            transfers().detach(transfersView);
            transfers().cancelAll();
            sync.cancel();
            token.clear();
            catalog.clear();
            updates.removeCallbacks(localRefresh);
            stopAccountRefresh();
            ++settingsEpoch;
            user = "";
            login();
        });
    }
    /**
     * The switch starts from the stored value for key and writes every change straight back.
     */
    private void bindSyncOption(Switch option, CloudSync sync, String key) {
        option.setChecked(sync.enabled(key));
        option.setOnCheckedChangeListener((view, checked) -> sync.enabled(key, checked));
    }
    /**
     * A product id with three dot-separated parts and the expected first part is shown as a
     * localized plan; for example, a middle part of cloudsize50gb with month gives the monthly
     * text of the 50 storage plan. An unknown middle part falls back to the whole id, an unknown
     * period leaves the plan text unwrapped, and any other shape returns the id unchanged.
     */
    private String planName(CloudClient.Subscription subscription) {
        if (subscription.free()) return getString(R.string.cloud_plan_free);
        var parts = subscription.productId().split("\\.");
        if (parts.length != 3 || !parts[0].equals("ibouquiniste")) return subscription.productId();
        var plan = switch (parts[1]) {
            case "cloudsize50gb" -> getString(R.string.cloud_plan_storage, 50);
            case "cloudsize100gb" -> getString(R.string.cloud_plan_storage, 100);
            case "cloudbookslimit1500" -> getString(R.string.cloud_plan_books, 1500);
            case "cloudbookslimit3000" -> getString(R.string.cloud_plan_books, 3000);
            case "cloudbookslimit5000" -> getString(R.string.cloud_plan_books, 5000);
            default -> subscription.productId();
        };
        return switch (parts[2]) {
            case "month" -> getString(R.string.cloud_plan_month, plan);
            case "year" -> getString(R.string.cloud_plan_year, plan);
            default -> plan;
        };
    }
    /**
     * Only books in the remote list can be deleted. The owner is captured so a later account
     * switch is detected: the deletion holds the per-md5 transfer lock, the catalog is then
     * re-confirmed with a check that aborts with InterruptedIOException once the saved token
     * belongs to someone else, and the result is displayed only if the owner is still the current
     * user.
     */
    private void confirmDelete(String md5) {
        var book = remoteBooks.stream().filter(candidate -> candidate.md5().equals(md5)).findFirst()
                .orElse(null);
        if (book == null) return;
        var owner = user;
        new AlertDialog.Builder(this).setTitle(R.string.delete_cloud)
                .setMessage(book.filename() + "\n\n" + getString(R.string.cloud_delete_warning))
                .setPositiveButton(R.string.delete, (value, which) -> work(() -> {
                    synchronized (CloudSync.get(this).transferLock(md5)) {
                        CloudSync.get(this).deleteCloudNow(owner, md5, cloud);
                    }
                    return snapshot(owner, catalog.confirm(owner, cloud, () -> {
                        if (!owner.equals(token.load())) throw new java.io.InterruptedIOException();
                    }).books());
                }, snapshot -> { if (owner.equals(user)) display(snapshot); }))
                .setNegativeButton(R.string.cancel, null).show();
    }
    private void startTransfer(boolean upload, String md5) {
        // Tapping a book with an active transfer cancels it, since cancel returns true; only
        // otherwise may a new transfer start.
        if (!transfers().cancel(user, md5)) {
            var local = this.localBooks.get(md5);
            var remote = remoteBooks.stream().filter(candidate -> candidate.md5().equals(md5))
                    .findFirst().orElse(null);
            // An upload needs a local-only book, a download a cloud-only one.
            if (upload ? local != null && remote == null : remote != null && local == null)
                transfers().start(user, md5, local, remote, cloud, catalog);
        }
    }
    @Override
    public void cloudChanged(long remoteVersion, boolean follow) {
        // The status and error texts are found by tag, so this does nothing while the books tab is
        // showing. A reported remote version (0 or more) or a cache that differs from the
        // displayed list schedules a debounced local refresh after 100 ms.
        if (!alive || content == null) return;
        var status = content.findViewWithTag("cloud-sync-status");
        if (status instanceof TextView text) text.setText(CloudSync.get(this).displayStatus());
        var errors = content.findViewWithTag("cloud-sync-errors");
        if (errors instanceof TextView text) {
            text.setText(CloudSync.get(this).currentErrors());
            text.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
        }
        if (!user.isBlank() && booksView != null && (remoteVersion >= 0
                || catalog.cached(user) != null && catalog.cached(user) != remoteBooks)) {
            updates.removeCallbacks(localRefresh);
            updates.postDelayed(localRefresh, 100);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (!user.isBlank() && booksView != null) transfers().attach(user, transfersView);
        // After a stop, the state is brought back: local and remote data are refreshed, and the
        // settings tab is rebuilt if it was open, because onStop cancelled its polling.
        if (stopped) {
            stopped = false;
            refreshLocal();
            refresh();
            if (content != null && content.findViewWithTag("cloud-account") != null) showSettings();
        }
    }

    private void stopAccountRefresh() {
        if (accountRefresh != null) updates.removeCallbacks(accountRefresh);
        accountRefresh = null;
    }
    @Override
    protected void onStop() {
        stopAccountRefresh();
        stopped = true;
        // Bumping both epochs makes results still in flight be ignored, and clearing refreshing
        // lets refresh run again after restart even though the dropped refresh never finished.
        ++refreshEpoch;
        ++settingsEpoch;
        refreshing = false;
        updates.removeCallbacks(localRefresh);
        started = false;
        transfers().detach(transfersView);
        if (booksView != null) {
            booksView.clearProgress();
            booksView.loading(false);
        }
        super.onStop();
    }
    @Override
    protected void error(Exception error) {
        // Cancelled HTTP calls are expected when transfers or requests stop, so they are not
        // reported.
        if (!(error instanceof Http.Cancelled)) super.error(error);
    }
    @Override
    protected void onDestroy() {
        stopAccountRefresh();
        if (registration != null) registration.dismiss();
        updates.removeCallbacks(localRefresh);
        transfers().detach(transfersView);
        super.onDestroy();
    }
    /**
     * id is empty on failure; failure is null on success.
     */
    private record LoginOutcome(String id, CloudClient.LoginFailure failure) {}
    /**
     * Pairs a remote list with the local books of the same account, keyed by md5.
     */
    private record Snapshot(List<CloudClient.RemoteBook> remote,
                            Map<String, BookStore.Book> local) {
    }
}
