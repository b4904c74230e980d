/*
 * Accounts on the stand-in cloud for the cloud tests: a fresh address registered through
 * CloudClient, its confirmation mail followed from the stand-in's outbox, and signing in.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.UUID;

import me.seltedor.ibouquiniste.network.CloudClient;
import me.seltedor.ibouquiniste.network.Http;

import stubs.server.Mail;
import stubs.server.StandIns;

public final class CloudAccounts {
    public static final String PASSWORD = "long password";

    private CloudAccounts() {}

    /** A fresh address, registered with PASSWORD but not confirmed. */
    public static String registered() throws Exception {
        String email = "reader-" + UUID.randomUUID() + "@example.org";
        assertEquals(CloudClient.RegistrationResult.CREATED, new CloudClient(new Http())
            .register("Ann", email, PASSWORD, "en", CloudClient.TERMS_VERSION));
        return email;
    }

    /** The newest mail to the address. */
    public static Mail mail(String email) {
        List<Mail> outbox = StandIns.outbox();
        for (int i = outbox.size() - 1; i >= 0; i--) if (outbox.get(i).to().equals(email)) return outbox.get(i);
        fail("No mail to " + email);
        return null;
    }

    /** Follows the newest mail's link, as a reader clicking it. */
    public static void confirm(String email) throws Exception {
        new Http().text(mail(email).link());
    }

    /** Registers and confirms a fresh address; returns its email. */
    public static String confirmed() throws Exception {
        String email = registered();
        confirm(email);
        return email;
    }

    /** The user id of a fresh, confirmed account. */
    public static String signedIn() throws Exception {
        return new CloudClient(new Http()).login(confirmed(), PASSWORD, UUID.randomUUID().toString());
    }
}
