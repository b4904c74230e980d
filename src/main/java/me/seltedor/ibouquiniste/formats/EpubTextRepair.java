/*
 * Maps reading positions from an older copy of a book to a newer copy, chapter by chapter. The
 * constructor pairs each old chapter with the single new chapter that has the same source, then
 * decides how offsets carry over. If the texts are identical, offsets are kept as they are.
 * Otherwise the old text, with blanks stripped, must occur exactly once in the stripped new text,
 * and the original indices of the new text's non-blank characters are recorded. translate counts
 * non-blank characters before an old offset and looks up where that character sits in the new
 * text; unmatched chapters return the location unchanged.
 */
package me.seltedor.ibouquiniste.formats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;

public final class EpubTextRepair {
    private final List<Chapter> chapters = new ArrayList<>();

    public EpubTextRepair(me.seltedor.ibouquiniste.core.BookDocument oldDocument,
            me.seltedor.ibouquiniste.core.BookDocument newDocument) {
        for (var oldChapter : oldDocument.chapters) {
            // A source that appears in two or more new chapters resets the index to -1, so an
            // ambiguous pairing is treated like no pairing.
            int newIndex = -1;
            for (int i = 0; i < newDocument.chapters.size(); i++) {
                if (oldChapter.source().equals(newDocument.chapters.get(i).source())) {
                    if (newIndex >= 0) {
                        newIndex = -1;
                        break;
                    }
                    newIndex = i;
                }
            }
            if (newIndex < 0) {
                chapters.add(null);
                continue;
            }
            String oldText = oldChapter.text();
            String newText = newDocument.chapters.get(newIndex).text();
            if (oldText.equals(newText)) {
                chapters.add(new Chapter(newIndex, oldText, newText, -1, null));
                continue;
            }
            String marker = withoutWhitespace(oldText);
            StringBuilder condensed = new StringBuilder();
            // positions[k] becomes the index in newText of the k-th non-blank character; only the
            // first length slots are filled.
            int[] positions = new int[newText.length()];
            int length = 0;
            for (int i = 0; i < newText.length(); i++) {
                if (!blank(newText.charAt(i))) {
                    positions[length++] = i;
                    condensed.append(newText.charAt(i));
                }
            }
            // An old chapter with no non-blank text is never anchored, so it gets a null entry.
            int first = marker.isEmpty() ? -1 : condensed.indexOf(marker);
            // A second occurrence makes the anchor ambiguous, so the chapter is left unmapped.
            if (first < 0 || condensed.indexOf(marker, first + 1) >= 0)
                chapters.add(null);
            else
                chapters.add(new Chapter(newIndex, oldText, newText, first, Arrays.copyOf(positions, length)));
        }
    }

    public Location translate(Location old) {
        if (old.chapter() < 0 || old.chapter() >= chapters.size())
            return old;
        Chapter c = chapters.get(old.chapter());
        if (c == null)
            return old;
        // Offsets past the end of the old text are clamped to its length.
        int offset = Math.min(old.offset(), c.oldText.length());
        if (c.positions == null)
            return new Location(c.target, offset);
        int nonBlank = 0;
        for (int i = 0; i < offset; i++) {
            if (!blank(c.oldText.charAt(i)))
                nonBlank++;
        }
        // Example: old "a b", new "x a  b" gives condensed "xab", positions [0,2,5], base 1; old
        // offset 2 has one non-blank char before it, so index 2 maps to 5, the new 'b'.
        int index = c.base + nonBlank;
        int mapped = index < c.positions.length ? c.positions[index] : c.newText.length();
        // At the very end of the old text, map to just after the last matched character: in the
        // example offset 3 gives positions[1+2-1]+1 = 6.
        if (offset == c.oldText.length() && nonBlank > 0)
            mapped = c.positions[c.base + nonBlank - 1] + 1;
        return new Location(c.target, mapped);
    }

    /**
     * Counts both Java whitespace and Unicode space characters such as the no-break space as
     * blank.
     */
    private static boolean blank(char value) {
        return Character.isWhitespace(value) || Character.isSpaceChar(value);
    }

    private static String withoutWhitespace(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (!blank(value.charAt(i)))
                result.append(value.charAt(i));
        }
        return result.toString();
    }

    private record Chapter(int target, String oldText, String newText, int base, int[] positions) {
    }
}
