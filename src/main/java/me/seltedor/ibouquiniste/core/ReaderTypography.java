/*
 * Scales the reader's base font size for each semantic text role using two fixed size tables, and
 * derives the page-number size.
 */
package me.seltedor.ibouquiniste.core;

import java.util.Arrays;

/** Relative text sizes for the semantic roles of book text. */
public final class ReaderTypography {
    public static final String REVISION = "ios-roles-4";

    public static final String[] ROLES = {"text", "title", "subtitle", "annotation", "poem",
            "empty-line", "epigraph", "text-author", "note-text", "cite"};

    /**
     * Scales the text size by the role's size relative to body text. Text is
     * the reference role, so it keeps the given size; unknown roles do too.
     */
    public static int size(String role, int textSize, boolean matchIosBuild32) {
        final int index = Arrays.asList(ROLES).indexOf(role);
        if (index < 0) return textSize;
        // Entries line up with ROLES by index, e.g. title at textSize 20 gives 20*16/14 = 22.86,
        // truncated to 22, or 20*18/16 = 22.5, truncated to 22 with the second table.
        final int[] build16 = {14, 16, 15, 12, 13, 12, 13, 13, 12, 14};
        final int[] build32 = {16, 18, 17, 13, 15, 13, 15, 15, 14, 16};
        final int reference = matchIosBuild32 ? 16 : 14;
        return (int) ((double) textSize * (matchIosBuild32 ? build32 : build16)[index] / reference);
    }

    /** Page numbers use 80% of the paragraph size. */
    public static int pageNumberSize(int fontSizePx) {
        // Truncates, e.g. 22 gives 17.
        return (int) (fontSizePx * 0.8);
    }

    private ReaderTypography() {}
}
