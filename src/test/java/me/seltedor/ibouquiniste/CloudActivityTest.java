/*
 * Drives the cloud screen under ReaderApplication against the stand-in cloud: signing in (an
 * unconfirmed address, a wrong password, then the shelf), registration, the password reset and
 * confirmation mails, a library book uploaded from the library's menu intent, a cloud book
 * downloaded from the shelf, a local copy opened, a cloud book deleted, the sync switch uploading
 * the library, the account card with its links, and signing out.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import me.seltedor.ibouquiniste.core.CloudBookId;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.library.CloudOptions;
import me.seltedor.ibouquiniste.library.PrivateToken;
import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StandIns;

/**
 * ReaderApplication is the application here, so starting CloudActivity can create the CloudSync
 * and Diagnostics singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
public class CloudActivityTest {
    /**
     * Dropping the singletons before and after each test keeps one test's application context out
     * of the next, since statics survive in the sandbox.
     */
    @Rule public final FreshSingletons singletons = new FreshSingletons();
    private final Context context = RuntimeEnvironment.getApplication();
    private final CloudClient client = new CloudClient(new Http());
    /**
     * Set by launch and left null when a test never launches the screen, which close checks.
     */
    private ActivityController<CloudActivity> screen;

    @Before public void standIns() throws Exception {
        StandIns.start();
        AndroidKeyStoreProvider.install();
    }

    @After public void close() throws Exception {
        // Takes the activity through pause, stop and destroy, so its work ends with the test.
        if (screen != null) screen.pause().stop().destroy();
    }

    private View decor() { return screen.get().getWindow().getDecorView(); }

    /** Clicks the view labelled label, then lets the main looper run what the click posted. */
    private void click(int label) throws Exception {
        // The label is resolved through the context, so the lookup matches the running locale's
        // string for that resource.
        MainLooper.await(() -> Views.text(decor(), context.getString(label))).performClick();
        // Idling the main looper runs the handlers the click queued before the next step looks at
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with the tag, or with the id below, once it shows. */
    private <T extends View> T tagged(String tag) throws Exception {
        return MainLooper.await(() -> decor().findViewWithTag(tag));
    }

    private <T extends View> T view(int id) throws Exception {
        return MainLooper.await(() -> decor().findViewById(id));
    }

    /** The showing dialog whose message is message. */
    private static AlertDialog dialog(String message) throws Exception {
        // Only the latest dialog is checked, and only while it shows with exactly this message;
        // otherwise the lambda gives null and the wait goes on.
        return MainLooper.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a null message into "null" rather than throwing.
            return latest != null && latest.isShowing()
                && message.equals(String.valueOf(shadowOf(latest).getMessage())) ? latest : null;
        });
    }

    /** Launches the cloud screen by its intent, as the library's toolbar and book menu do. */
    private void launch(Intent intent) {
        // setup carries the activity through create, start and resume, and the screen can read the
        // intent's extras.
        screen = Robolectric.buildActivity(CloudActivity.class, intent).setup();
    }

    /** Types text into the field with the tag under root. */
    private static void type(View root, String tag, String text) {
        ((EditText) root.findViewWithTag(tag)).setText(text);
    }

    /** Types into the sign-in form and presses Sign in. */
    private void signIn(String email, String password) throws Exception {
        type(decor(), "login-email", email);
        type(decor(), "login-password", password);
        click(R.string.sign_in);
    }

    /** A signed-in account, as the saved token of an earlier sign-in. */
    private String account() throws Exception {
        // The returned user id, saved as the token, makes the launched screen open already signed
        // in.
        String user = CloudAccounts.signedIn();
        new PrivateToken(context).save(user);
        return user;
    }

    /** A text book of its own content, imported into the library. */
    private BookStore.Book localBook(String title) throws Exception {
        try (BookStore store = new BookStore(context)) {
            // The random UUID gives each imported book text of its own.
            return store.importBook(new ByteArrayInputStream((title + "\n\nThe tide came in at "
                + UUID.randomUUID() + ".\n").getBytes(StandardCharsets.UTF_8)), title + ".txt").book();
        }
    }

    /** A text book that only the cloud holds; returns its cloud id. */
    private String cloudBook(String user, String title) throws Exception {
        File file = File.createTempFile("book", ".txt");
        Files.writeString(file.toPath(), title + "\n\nThe lamps were lit at " + UUID.randomUUID() + ".\n");
        // The cloud id comes from the file itself, so the test knows the row tags before the
        // screen shows them.
        String id = CloudBookId.of(file);
        client.upload(user, id, title, "Ann Lee", "txt", file);
        return id;
    }

    /** Whether the stand-in lists the book in the account's library. */
    private boolean listed(String user, String id) throws Exception {
        return client.snapshot(user).ids().contains(id);
    }

    @Test public void signInAsksForConfirmationThenOpensShelf() throws Exception {
        String email = CloudAccounts.registered();
        launch(new Intent());
        signIn(email, CloudAccounts.PASSWORD);
        // Counting mails before pressing the dialog's button lets the test check that exactly one
        // new mail is sent.
        int mails = StandIns.outbox().size();
        // An unconfirmed address gets the confirm-needed dialog, and its positive button asks for
        // another confirmation mail.
        dialog(context.getString(R.string.auth_confirm_needed, email))
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(context.getString(R.string.auth_confirm_requested, email));
        assertEquals(mails + 1, StandIns.outbox().size());
        // Follows the newest mail's link, which is the one just requested.
        CloudAccounts.confirm(email);

        signIn(email, "other password");
        // Dismissing the wrong-password dialog lets the form be used again.
        dialog(context.getString(R.string.auth_incorrect_credentials)).dismiss();
        signIn(email, CloudAccounts.PASSWORD);
        // The shelf's list shows only after the correct password.
        tagged("cloud-list");
        // The token must equal what login returns even for another device id, "probe".
        assertEquals(client.login(email, CloudAccounts.PASSWORD, "probe"), new PrivateToken(context).load());
    }

    @Test public void registrationCreatesAccount() throws Exception {
        String email = "new-" + UUID.randomUUID() + "@example.org";
        launch(new Intent());
        type(decor(), "login-email", email);
        // Register is pressed with only the e-mail typed, and the success message later names that
        // address.
        click(R.string.register);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View fields = form.getWindow().getDecorView();
        type(fields, "registration-first", "Ann");
        type(fields, "registration-password", "short");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A short password is refused inside the form: the status line shows the message and the
        // dialog stays open.
        assertEquals(context.getString(R.string.registration_password_short),
            ((TextView) fields.findViewWithTag("registration-status")).getText().toString());
        type(fields, "registration-password", CloudAccounts.PASSWORD);
        type(fields, "registration-confirmation", CloudAccounts.PASSWORD);
        ((CheckBox) fields.findViewWithTag("registration-agreement")).setChecked(true);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Success shows a dialog naming the address and closes the form.
        dialog(context.getString(R.string.registration_success, email));
        assertFalse(form.isShowing());
        CloudAccounts.confirm(email);
        client.login(email, CloudAccounts.PASSWORD, "probe");
    }

    @Test public void passwordResetAndConfirmationMails() throws Exception {
        String email = CloudAccounts.confirmed();
        launch(new Intent());
        click(R.string.forgot_password);
        // With the e-mail field empty, Forgot password stops at the invalid-address dialog.
        dialog(context.getString(R.string.auth_email_invalid)).dismiss();
        type(decor(), "login-email", email);
        click(R.string.forgot_password);
        dialog(context.getString(R.string.auth_reset_prompt, email))
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(context.getString(R.string.auth_reset_requested, email)).dismiss();
        // The newest mail to the address is the reset mail, identified by its subject.
        assertEquals("Change your password", CloudAccounts.mail(email).subject());

        String unknown = "nobody-" + UUID.randomUUID() + "@example.org";
        type(decor(), "login-email", unknown);
        click(R.string.confirm_email);
        // For an address that was never registered, asking for a confirmation mail ends in the
        // mail-unavailable dialog.
        dialog(context.getString(R.string.auth_confirm_needed, unknown))
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(context.getString(R.string.auth_mail_unavailable, unknown));
    }

    /** The library's upload intent, then a download from the shelf and the local copy opened. */
    @Test public void shelfUploadsDownloadsAndOpens() throws Exception {
        String user = account();
        BookStore.Book local = localBook("Harbour Notes");
        String remote = cloudBook(user, "Winter Lamps");
        // The "upload" extra carries the local book's id, as the library's book menu sends it.
        launch(new Intent().putExtra("upload", local.id()));
        String uploaded;
        try (BookStore store = new BookStore(context)) { uploaded = store.cloudId(local); }
        // The upload runs in the background, so the test polls until the account lists the book's
        // cloud id.
        MainLooper.await(() -> listed(user, uploaded));

        // The transfer button on the cloud-only book's row starts its download.
        tagged("cloud-transfer-" + remote).performClick();
        // A BookStore is opened and closed on each try, until a book with that cloud id exists.
        BookStore.Book downloaded = MainLooper.await(() -> {
            try (BookStore store = new BookStore(context)) { return store.findCloudId(remote); }
        });
        assertEquals("Winter Lamps", downloaded.title());

        // The transfer button turns invisible once the book is local, and the test waits for that
        // before clicking the row.
        MainLooper.await(() -> decor().findViewWithTag("cloud-transfer-" + remote).getVisibility() == View.INVISIBLE);
        tagged("cloud-row-" + remote).performClick();
        Intent reader = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader gets the downloaded book's local id, not its cloud id, in the "book" extra.
        assertEquals(downloaded.id(), reader.getLongExtra("book", -1));
    }

    @Test public void longPressDeletesFromCloud() throws Exception {
        String user = account();
        String remote = cloudBook(user, "Winter Lamps");
        launch(new Intent());
        tagged("cloud-row-" + remote).performLongClick();
        // The long press opens a confirmation, and its positive button deletes the book on the
        // cloud; the row then leaves the shelf.
        MainLooper.await(() -> ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.await(() -> !listed(user, remote));
        MainLooper.await(() -> decor().findViewWithTag("cloud-row-" + remote) == null);
    }

    @Test public void syncSwitchUploadsLibrary() throws Exception {
        String user = account();
        BookStore.Book local = localBook("Harbour Notes");
        launch(new Intent());
        Start.validatedNetwork(context);
        click(R.string.cloud_settings);
        view(R.id.cloud_sync_books).performClick();
        // Turning the books switch on stores the sync option at once, before any upload finishes.
        assertTrue(new CloudOptions(context).enabled());
        String id;
        try (BookStore store = new BookStore(context)) { id = store.cloudId(local); }
        MainLooper.await(() -> listed(user, id));
        TextView status = tagged("cloud-sync-status");
        // The test waits for the listing first, then for the status text to read complete.
        MainLooper.await(() -> status.getText().toString().equals(context.getString(R.string.cloud_sync_complete)));
    }

    @Test public void accountCardLinksAndSignOut() throws Exception {
        String user = account();
        String email = client.accountMetadata(user).email();
        launch(new Intent());
        click(R.string.cloud_settings);
        TextView identity = view(R.id.cloud_identity);
        MainLooper.await(() -> identity.getText().toString().equals(email));
        // A fresh account shows the free plan.
        assertEquals(context.getString(R.string.cloud_plan_free),
            this.<TextView>view(R.id.cloud_plan_name).getText().toString());
        // The reading-position switch is turned on here, so the last line can check that its
        // preference outlives sign-out.
        view(R.id.cloud_sync_reading).performClick();
        int[] links = {R.id.cloud_upgrade, R.id.cloud_privacy, R.id.cloud_delete_link};
        String[] pages = {"https://payments.example/payment/?lang=en",
            "https://cloud-books.example/privacy/android/", "https://cloud-books.example/account-deletion/"};
        for (int i = 0; i < links.length; i++) {
            view(links[i]).performClick();
            // Each link starts an activity whose data is the page address at the same index in
            // pages.
            assertEquals(pages[i], shadowOf(screen.get()).getNextStartedActivity().getData().toString());
        }

        view(R.id.cloud_logout).performClick();
        // Sign-out leaves an empty token, and the sign-in form shows again.
        assertEquals("", new PrivateToken(context).load());
        tagged("login-email");
        assertTrue(new CloudOptions(context).preferences.getBoolean("positions", false));
    }
}
