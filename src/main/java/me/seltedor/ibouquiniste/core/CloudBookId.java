/*
 * Computes a content identifier for a book as a lowercase hexadecimal MD5 string. Data streams
 * through Accumulator, which callers can also feed in chunks directly; finish must be called once
 * after the last update.
 */
package me.seltedor.ibouquiniste.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

public final class CloudBookId {
    private CloudBookId() {}

    public static String of(File file) throws IOException {
        try (var input = new FileInputStream(file)) {return of(input);}
    }

    public static String of(InputStream input) throws IOException {
        var accumulator = new Accumulator();
        var buffer = new byte[32768];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Interruption is checked between 32 KiB reads and surfaces as InterruptedIOException.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            accumulator.update(buffer, 0, count);
        }
        return accumulator.finish();
    }

    public static final class Accumulator {
        private final MessageDigest digest;
        private final OutputStream encoded;

        public Accumulator() {
            try {digest = MessageDigest.getInstance("MD5");}
            catch (NoSuchAlgorithmException error) {throw new IllegalStateException(error);}
            var discard = new OutputStream() {
                @Override
                public void write(int value) {}
                @Override
                public void write(byte[] value, int offset, int count) {}
            };
            // The digest sees the Base64 encoding of the input rather than its raw bytes, and the
            // encoded text itself is thrown away.
            encoded = Base64.getEncoder().wrap(new DigestOutputStream(discard, digest));
        }

        public void update(byte[] buffer, int offset, int length) throws IOException {
            encoded.write(buffer, offset, length);
        }

        public String finish() throws IOException {
            // Closing the encoder writes its final partial group and padding into the digest, so
            // it must happen before digest().
            encoded.close();
            var result = new StringBuilder();
            // The 16 digest bytes become 32 hex digits; masking with 0xff stops negative bytes
            // from sign-extending.
            for (var part : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return result.toString();
        }
    }
}
