/*
 * Drives CloudClient over HTTPS against the stand-in cloud service: registration, confirmation
 * through the outbox and sign-in with the session kept by PrivateToken; a book uploaded and
 * downloaded back; a reading position and a bookmark stored and read back.
 */
package me.seltedor.ibouquiniste.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.seltedor.ibouquiniste.CloudAccounts;
import me.seltedor.ibouquiniste.core.CloudBookId;
import me.seltedor.ibouquiniste.library.PrivateToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    private final CloudClient client = new CloudClient(new Http());

    @Before public void standIns() throws Exception {
        StandIns.start();
        AndroidKeyStoreProvider.install();
    }

    /** Signing in fails for the given reason. */
    private void refused(CloudClient.LoginFailure reason, String email, String password) throws Exception {
        try {
            client.login(email, password, UUID.randomUUID().toString());
            fail("Signed in");
        } catch (CloudClient.LoginException exception) {
            assertEquals(reason, exception.reason);
        }
    }

    /** Uploads the text book for the account and returns its cloud id. */
    private String uploaded(String user, File file) throws Exception {
        String id = CloudBookId.of(file);
        client.upload(user, id, "Harbour Notes", "Ann Lee", "txt", file);
        return id;
    }

    /** A text book with content of its own, so no other test has stored its bytes. */
    private static File book() throws Exception {
        File file = File.createTempFile("book", ".txt");
        Files.writeString(file.toPath(), "Harbour Notes\n\nThe tide came in at " + UUID.randomUUID() + ".\n");
        return file;
    }

    @Test public void registerConfirmAndSignIn() throws Exception {
        String email = "new-" + UUID.randomUUID() + "@example.org";
        assertEquals(CloudClient.RegistrationResult.CREATED,
            client.register("Ann", email, "long password", "en", CloudClient.TERMS_VERSION));
        refused(CloudClient.LoginFailure.EMAIL_UNCONFIRMED, email, "long password");
        assertEquals(CloudClient.RegistrationResult.EMAIL_UNCONFIRMED,
            client.register("Ann", email, "long password", "en", CloudClient.TERMS_VERSION));
        CloudAccounts.confirm(email);
        refused(CloudClient.LoginFailure.INCORRECT_CREDENTIALS, email, "other password");
        String user = client.login(email, "long password", UUID.randomUUID().toString());

        PrivateToken token = new PrivateToken(RuntimeEnvironment.getApplication());
        token.save(user);
        assertEquals(user, token.load());
        assertTrue(client.accountMetadata(user).freePlan());
    }

    /** The second account uploads the same bytes, which the cloud already holds, so they are linked. */
    @Test public void uploadAndDownload() throws Exception {
        String user = CloudAccounts.signedIn();
        File file = book();
        String id = uploaded(user, file);
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        client.download(user, id, downloaded, (done, total) -> {});
        assertArrayEquals(Files.readAllBytes(file.toPath()), downloaded.toByteArray());

        String other = CloudAccounts.signedIn();
        uploaded(other, file);
        assertEquals(List.of("Harbour Notes.txt"),
            client.snapshot(other).books().stream().map(CloudClient.RemoteBook::filename).toList());
    }

    /** A write whose expected stamp is no longer the cloud's is not stored. */
    @Test public void positionAndBookmark() throws Exception {
        String user = CloudAccounts.signedIn();
        String id = uploaded(user, book());
        assertEquals(new CloudClient.ReadingPosition(0, 0, 0), client.readingPosition(user, id));
        double stamp = 1.730000000123E9;
        CloudClient.ReadingPosition stored = new CloudClient.ReadingPosition(12, 3, stamp);
        assertEquals(stored, client.positionChecked(user, id, 12, 3, stamp, 0).position());
        assertEquals(stored, client.positionChecked(user, id, 40, 0, stamp + 5, 0).position());
        assertEquals(stored, client.readingPosition(user, id));

        client.marks(user, id, false, Map.of("Positions", List.of(Map.of("Paragraph", 12, "String", 3)),
            "Titles", List.of("Low tide")), stamp);
        assertEquals(List.of("Low tide"), ((Map<?, ?>) client.marks(user, id, false)).get("Titles"));
        CloudClient.RemoteBook listed = client.snapshot(user).books().get(0);
        assertEquals(stamp, listed.bookmarkStamp(), 0);
        assertEquals(stamp, listed.positionStamp(), 0);
        assertFalse(client.positionChecked(user, id, 13, 0, stamp + 1, stamp).deferred());
    }
}
