/*
 * Encrypts a cloud session string with an AES-GCM key held in the Android Keystore and keeps the
 * result in the cloud_secret preferences. key() creates that key on first use, and both save and
 * load fetch it on every call. The stored value is the Base64 IV, a colon, then the Base64
 * ciphertext, which load splits apart again. An empty stored value stands for no session.
 */
package me.seltedor.ibouquiniste.library;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the cloud session with a non-exportable Android Keystore AES-GCM key. */
public final class PrivateToken {
    private static final String ALIAS = "ibouquiniste.cloud.v1";
    private final Context context;

    public PrivateToken(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The keystore must be loaded, here with null parameters, before aliases can be queried; the
     * key is generated only when the alias is missing, so later calls reuse the same key.
     */
    private SecretKey key() throws Exception {
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            var generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    public void save(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The IV is read from the cipher after init because the cipher chose it, and it is stored
        // alongside the ciphertext since decryption needs the same IV.
        var encrypted = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        if (!context.getSharedPreferences("cloud_secret", Context.MODE_PRIVATE).edit()
                .putString("token", encrypted).commit()) {
            throw new IOException("Cannot save cloud session");
        }
    }

    public String load() throws Exception {
        var encrypted = context.getSharedPreferences("cloud_secret", Context.MODE_PRIVATE)
                .getString("token", "");
        // With no saved token, or after clear(), this returns an empty string without touching the
        // keystore.
        if (encrypted.isEmpty()) return "";
        var parts = encrypted.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    public void clear() {
        context.getSharedPreferences("cloud_secret", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
