/*
 * Finds case-insensitive occurrences of a query in the chapters' plain text, either as bare
 * locations or as a limited list of hits with surrounding snippets.
 */
package me.seltedor.ibouquiniste.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class BookSearch {
    public static List<Location> locations(BookDocument document, String query, BooleanSupplier cancelled) {
        var result = new ArrayList<Location>();
        if (query == null || query.isBlank()) return result;
        for (int chapter = 0; chapter < document.chapters.size(); chapter++) {
            var text = document.chapters.get(chapter).text();
            for (int offset = 0; offset <= text.length() - query.length(); offset++) {
                // Cancellation is polled every 1024 offsets and after each chapter; a cancelled
                // search returns an empty list, not partial results.
                if ((offset & 1023) == 0 && cancelled.getAsBoolean()) return List.of();
                if (text.regionMatches(true, offset, query, 0, query.length())) {
                    result.add(new Location(chapter, offset));
                    // Jumping past the match keeps hits from overlapping: "aa" in "aaaa" matches
                    // at 0 and 2 only.
                    offset += query.length() - 1;
                }
            }
            if (cancelled.getAsBoolean()) return List.of();
        }
        return result;
    }

    public static List<Hit> find(BookDocument document, String query, int limit) {
        var result = new ArrayList<Hit>();
        if (query == null || query.isBlank() || limit <= 0) return result;
        for (int chapter = 0; chapter < document.chapters.size(); chapter++) {
            var text = document.chapters.get(chapter).text();
            for (int offset = 0; offset <= text.length() - query.length(); offset++)
                if (text.regionMatches(true, offset, query, 0, query.length())) {
                    result.add(new Hit(new Location(chapter, offset), text
                            .substring(Math.max(0, offset - 35), Math.min(text.length(), offset + query.length() + 75))
                            .replace('\n', ' ')));
                    if (result.size() >= limit) return result;
                    offset += query.length() - 1;
                }
        }
        return result;
    }

    public record Hit(Location location, String snippet) {}
}
