/*
 * Cuts chapter text into chunks for a speech engine. Each call resumes from a Location and returns
 * a chunk that carries the Location to resume from next, so callers feed each chunk's next back as
 * the following call's at. next skips spaces and decorations (lone punctuation tokens, repeated
 * marks, stray symbols) and turns each into a pause. It then cuts the chunk at the length limit, a
 * space, a sentence end past 200 chars, the next decoration or a listed precise offset. word,
 * space and decorationEnd classify code points, and range trims a span to its spoken letters.
 */
package me.seltedor.ibouquiniste.core;

import java.text.BreakIterator;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/** Splits chapter text into chunks for speech synthesis. */
public final class SpeechText {
    /** One contiguous piece of source text to synthesize. */
    public static final class Chunk {
        private final Location at;
        private final String text;
        private final Location next;
        /**
         * True when the chunk ends at or before the end of its first word plus that word's
         * attached punctuation.
         */
        private final boolean singleWord;
        private final int pauseBeforeMillis;

        public Chunk(Location at, String text, Location next, boolean singleWord, int pauseBeforeMillis) {
            this.at = at;
            this.text = text;
            this.next = next;
            this.singleWord = singleWord;
            this.pauseBeforeMillis = pauseBeforeMillis;
        }

        public Location at() { return at; }
        public String text() { return text; }
        public Location next() { return next; }
        public boolean singleWord() { return singleWord; }

        /** Silence before this chunk, in milliseconds. */
        public int pauseBeforeMillis() { return pauseBeforeMillis; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Chunk)) return false;
            Chunk chunk = (Chunk) o;
            return singleWord == chunk.singleWord && pauseBeforeMillis == chunk.pauseBeforeMillis
                    && Objects.equals(at, chunk.at) && Objects.equals(text, chunk.text)
                    && Objects.equals(next, chunk.next);
        }

        @Override
        public int hashCode() {
            return Objects.hash(singleWord, pauseBeforeMillis, at, text, next);
        }

        @Override
        public String toString() {
            return "Chunk[at=" + at + ", text=" + text + ", next=" + next + ", singleWord=" + singleWord
                    + ", pauseBeforeMillis=" + pauseBeforeMillis + "]";
        }
    }

    private SpeechText() {}

    /**
     * Counts combining marks as word characters, so letters written with combining accents stay
     * inside one word.
     */
    private static boolean word(int codePoint) {
        final int type = Character.getType(codePoint);
        return Character.isLetterOrDigit(codePoint) ||
                type == Character.COMBINING_SPACING_MARK ||
                type == Character.NON_SPACING_MARK ||
                type == Character.ENCLOSING_MARK;
    }

    private static boolean space(int codePoint) {
        // Also counts no-break spaces, which isWhitespace alone rejects.
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }

    /**
     * Returns the end of a decoration at start, or start when none begins there. A symbol outside
     * the marker list is one code point, and a run of two or more equal markers such as ... or --
     * is taken whole. Otherwise a whole token after a space or the text start counts only if it
     * has no letter or digit, e.g. the lone dash in " — Yes".
     */
    private static int decorationEnd(String text, int start) {
        final int first = text.codePointAt(start);
        final int firstCount = Character.charCount(first);
        final String markers = ".,;:!?\"'\u2019\u2018\u201c\u201d\u00ab\u00bb()[]{}-\u2010\u2011\u2013\u2014";
        if (!space(first) && !word(first) && markers.indexOf(first) < 0) return start + firstCount;
        if (!space(first) && !word(first)) {
            int end = start + firstCount;
            while (end < text.length() && text.codePointAt(end) == first) end += Character.charCount(first);
            if (end - start > Character.charCount(first)) return end;
        }
        // Inside a token, e.g. the comma in "word,", nothing is a decoration.
        if (start != 0 && !space(text.codePointBefore(start))) return start;
        int end = start;
        boolean hasWord = false;
        while (end < text.length() && !space(text.codePointAt(end))) {
            hasWord |= Character.isLetterOrDigit(text.codePointAt(end));
            end += Character.charCount(text.codePointAt(end));
        }
        return hasWord ? start : end;
    }

    /**
     * Trims non-word characters from both ends of the range and returns the
     * trimmed range, or null when it holds no letter or digit.
     */
    public static int[] range(String text, int start, int end) {
        if (start < 0 || end <= start || end > text.length()) return null;
        // Widens the range so it never splits a surrogate pair.
        if (start > 0 && Character.isLowSurrogate(text.charAt(start))
                && Character.isHighSurrogate(text.charAt(start - 1))) start--;
        if (end < text.length() && Character.isLowSurrogate(text.charAt(end))
                && Character.isHighSurrogate(text.charAt(end - 1))) end++;
        // E.g. «Hi!» over its whole length gives [1, 3].
        int spokenStart = start;
        while (spokenStart < end && !word(text.codePointAt(spokenStart))) {
            spokenStart += Character.charCount(text.codePointAt(spokenStart));
        }
        int spokenEnd = end;
        while (spokenEnd > spokenStart && !word(text.codePointBefore(spokenEnd))) {
            spokenEnd -= Character.charCount(text.codePointBefore(spokenEnd));
        }
        for (int i = spokenStart; i < spokenEnd; i += Character.charCount(text.codePointAt(i))) {
            if (Character.isLetterOrDigit(text.codePointAt(i))) return new int[] {spokenStart, spokenEnd};
        }
        return null;
    }

    /** Builds the next chunk or null when the whole book has been consumed. */
    public static Chunk next(BookDocument document, Location at, int limit, boolean singleWord) {
        // Chapter index -1 never matches, so no precise offsets apply.
        return next(document, at, limit, singleWord, -1, new int[0]);
    }

    /**
     * Builds the next chunk; in {@code preciseChapter}, chunks also stop at the
     * sorted offsets listed in {@code preciseStarts}.
     */
    public static Chunk next(BookDocument document, Location at, int limit, boolean singleWord,
                             int preciseChapter, int[] preciseStarts) {
        // At least two chars are needed so any code point, including a surrogate pair, fits in a
        // chunk.
        if (limit < 2) throw new IllegalArgumentException("Speech limit must fit a code point");
        int c = at.chapter();
        int from = at.offset();
        int pauseBefore = 0;
        while (c < document.chapters.size()) {
            final String text = document.chapters.get(c).text();
            int start = Math.min(from, text.length());
            if (start > 0 && start < text.length() && Character.isLowSurrogate(text.charAt(start))
                    && Character.isHighSurrogate(text.charAt(start - 1))) start--;
            while (start < text.length()) {
                if (space(text.codePointAt(start))) {
                    start += Character.charCount(text.codePointAt(start));
                    continue;
                }
                final int decorationEnd = decorationEnd(text, start);
                if (decorationEnd == start) break;
                start = decorationEnd;
                // Every skipped decoration sets a 400 ms pause, which survives a move to the next
                // chapter because pauseBefore is not reset there.
                pauseBefore = 400;
            }
            if (start == text.length()) {
                c++;
                from = 0;
                continue;
            }

            int wordStart = start;
            while (wordStart < text.length() && !word(text.codePointAt(wordStart))) {
                wordStart += Character.charCount(text.codePointAt(wordStart));
            }
            final BreakIterator words = BreakIterator.getWordInstance(Locale.ROOT);
            words.setText(text);
            // currentWord becomes the first word boundary after wordStart, found by the
            // Locale.ROOT word iterator.
            int currentWord = wordStart == text.length() ? text.length() : words.following(wordStart);

            /* A dot ends the spoken word unless it sits between two digits. */
            for (int i = wordStart; i < currentWord; i += Character.charCount(text.codePointAt(i))) {
                // E.g. 3.14 stays one word, while "e.g" is cut before its first dot.
                if (text.charAt(i) == '.' && (i <= wordStart || i + 1 >= text.length() ||
                        !Character.isDigit(text.codePointBefore(i)) ||
                        !Character.isDigit(text.codePointAt(i + 1)))) {
                    currentWord = i;
                    break;
                }
            }

            /* Keep sentence and word punctuation aligned with the spoken word. */
            while (currentWord < text.length() && !space(text.codePointAt(currentWord)) &&
                    !word(text.codePointAt(currentWord)) && decorationEnd(text, currentWord) == currentWord) {
                // E.g. "Hello," takes its comma, while a repeated "..." stays outside as a
                // decoration.
                currentWord += Character.charCount(text.codePointAt(currentWord));
            }

            // The long sum keeps a huge limit such as Integer.MAX_VALUE from overflowing.
            int end = (int) Math.min(text.length(), (long) start + limit);
            if (end < text.length() && Character.isLowSurrogate(text.charAt(end))
                    && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            if (singleWord) {
                end = Math.min(end, currentWord);
            } else if (end < text.length() && !space(text.codePointAt(end))) {
                // Backs up to just after the last space in the span so no word is split; with no
                // space after start, the hard cut stays.
                for (int i = end; i > start; i--) {
                    if (space(text.charAt(i - 1))) { end = i; break; }
                }
            }
            if (!singleWord) {
                final String boundaries = ".!?。\n";
                // Only sentence ends more than 200 chars after start are used, so short chunks are
                // not split at every sentence; the mark must be followed by a space or the text
                // end.
                for (int i = end - 1; i > start + 200; i--) {
                    if (boundaries.indexOf(text.charAt(i)) >= 0 && (i + 1 == text.length() || space(text.codePointAt(i + 1)))) {
                        end = i + 1;
                        break;
                    }
                }
            }
            // Stops before the first decoration inside the span so the next call skips it as a
            // pause; at i == start decorationEnd returns start, as the skip loop above ensured.
            for (int i = start; i < end; i += Character.charCount(text.codePointAt(i))) {
                if (decorationEnd(text, i) > i) {
                    end = i;
                    break;
                }
            }
            if (c == preciseChapter) {
                // preciseStarts must be sorted for binarySearch. A hit means the chunk begins at a
                // listed offset, which earns at least a 200 ms pause unless at offset 0, and the
                // cap becomes the following offset. A miss yields the insertion point, the first
                // listed offset after start.
                int pauseAfter = Arrays.binarySearch(preciseStarts, start);
                if (pauseAfter >= 0) {
                    if (start > 0) pauseBefore = Math.max(pauseBefore, 200);
                    pauseAfter++;
                } else pauseAfter = -pauseAfter - 1;
                if (pauseAfter < preciseStarts.length && preciseStarts[pauseAfter] > start) {
                    end = Math.min(end, preciseStarts[pauseAfter]);
                }
            }
            while (end > start && space(text.codePointBefore(end))) {
                end -= Character.charCount(text.codePointBefore(end));
            }
            /*
             * Pure punctuation is not sent as a spoken word; it becomes a pause
             * and the search goes on in the same chapter after it.
             */
            if (range(text.substring(start, end), 0, end - start) == null) {
                pauseBefore = 400;
                from = end;
                continue;
            }
            // next points at end, past the trimmed spaces; e.g. "Hello, world. Next" with
            // singleWord gives text "Hello," with next offset 6, flagged as a single word.
            return new Chunk(new Location(c, start), text.substring(start, end), new Location(c, end), end <= currentWord, pauseBefore);
        }
        // Reached only after the last chapter is exhausted.
        return null;
    }
}
