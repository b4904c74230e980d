/*
 * File helpers shared by import, parsing and export: reads and copies of streams and ZIP entries
 * under a size cap, checks of names inside archives, file extensions, cache file keys, digests in
 * lowercase hex, decoding of text files, and removal of temporary files. A cap that is passed
 * throws an IOException and never truncates, so a cut-short book cannot pass the later checks.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipFile;

public final class SafeFiles {
    private SafeFiles() {}

    /**
     * Reads the whole stream into memory; exactly limit bytes are accepted, one more is an
     * IOException.
     */
    public static byte[] read(InputStream in, long limit) throws IOException {
        var out = new ByteArrayOutputStream();
        copy(in, out, limit);
        return out.toByteArray();
    }

    /**
     * Copies in to out byte for byte and closes neither. The cap is checked before each chunk is
     * written, so no byte past limit reaches out.
     */
    public static void copy(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            if (total + count > limit) throw new IOException("File exceeds the safe size limit");
            out.write(buffer, 0, count);
            total += count;
        }
    }

    /**
     * Bytes of the named ZIP entry. A missing entry is an IOException; the declared size is checked
     * first and the read is capped again, because a declared size may be unknown or false.
     */
    public static byte[] entry(ZipFile zip, String name, long limit) throws IOException {
        var entry = zip.getEntry(name);
        if (entry == null) throw new IOException("Missing archive entry: " + name);
        if (entry.getSize() > limit) throw new IOException("File exceeds the safe size limit");
        try (var in = zip.getInputStream(entry)) {
            return read(in, limit);
        }
    }

    /**
     * Returns an archive entry name unchanged when it is safe: not empty, without control
     * characters, not starting with / or \ or a drive letter, and with no .. segment between
     * either separator. Backslashes as separators are allowed, because RAR archives made on
     * Windows store them.
     */
    public static String safeEntry(String name) throws IOException {
        if (name.isEmpty() || name.chars().anyMatch(Character::isISOControl)
                || name.startsWith("/") || name.startsWith("\\") || name.matches("^[A-Za-z]:.*")
                || Arrays.asList(name.split("[/\\\\]")).contains(".."))
            throw new IOException("Unsafe archive entry name");
        return name;
    }

    /**
     * Lower-case text after the last dot of the last path segment, without the dot; "" when there
     * is none. "Moby Dick.FB2" gives "fb2" and "dir.v2/page" gives "".
     */
    public static String extension(String name) {
        String last = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Flat file-name and URL-safe key for a resource name: the hex SHA-256 of its UTF-8 bytes, so
     * equal names share a key and distinct names do not collide.
     */
    public static String key(String name) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /** Lowercase hex digest of the file's bytes, for example with "SHA-256" or "MD5". */
    public static String digest(File file, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        try (var in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /** Two lowercase hex digits per byte, without separators. */
    public static String hex(byte[] bytes) {
        var hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Text of a book file. A byte-order mark (UTF-8, UTF-16BE, UTF-16LE) picks the charset and is
     * dropped; otherwise the bytes are strict UTF-8, and anything else is read as windows-1251.
     * Control characters are kept.
     */
    public static String decode(byte[] bytes) {
        if (starts(bytes, 0xef, 0xbb, 0xbf)) return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        if (starts(bytes, 0xfe, 0xff)) return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        if (starts(bytes, 0xff, 0xfe)) return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException notUtf8) {
            return new String(bytes, Charset.forName("windows-1251"));
        }
    }

    /** Whether the bytes begin with the given unsigned byte values, such as a byte-order mark. */
    static boolean starts(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) if ((bytes[i] & 255) != prefix[i]) return false;
        return true;
    }

    /**
     * Deletes a temporary file; a file that is already gone counts as removed, and a failed delete
     * is an IOException.
     */
    public static void removeTemporary(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
