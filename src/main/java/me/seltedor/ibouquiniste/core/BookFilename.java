/*
 * Moves copy-number suffixes that follow a known book extension in front of it, so "Book.fb2 (1)
 * (2)" becomes "Book (1) (2).fb2" and still ends in its extension.
 */
package me.seltedor.ibouquiniste.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BookFilename {
    private static final Pattern COPIES = Pattern.compile("(?i)^(.*)(\\.(?:fb2|epub|zip|txt|html|htm|pdf|cbz|cbr|mobi|prc|pdb|djvu|djv))((?:\\s+\\([0-9]+\\))+)$");

    private BookFilename() {}

    public static String forImport(String name) {
        var matcher = COPIES.matcher(name);
        if (!matcher.matches()) return name;
        return matcher.group(1) + matcher.group(3) + matcher.group(2);
    }
}
