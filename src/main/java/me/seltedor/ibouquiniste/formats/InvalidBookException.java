/*
 * Signals that a book file fails validation; as an IOException it follows normal I/O error paths.
 */
package me.seltedor.ibouquiniste.formats;

import java.io.IOException;

public final class InvalidBookException extends IOException {
    public InvalidBookException(String message) {
        super(message);
    }

    public InvalidBookException(String message, Throwable cause) {
        super(message, cause);
    }
}
