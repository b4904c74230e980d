/*
 * Validates decoded cloud annotation collections and turns them into indexed entries, recording
 * each rejected row as an issue instead of failing outright. parse handles two shapes: a plain
 * list of citation strings, or a map holding parallel Positions and Titles lists where one index
 * pairs a position map with its title. requireValid and sameRecords both build on parse and treat
 * any rejected row or a wrong outer shape as failure, so a collection is only accepted whole.
 */
package me.seltedor.ibouquiniste.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudAnnotations {
    /**
     * collectionValid is false only when the outer shape is wrong; per-row problems go into issues
     * while the shape stays valid, and rejected counts them.
     */
    public record Parsed(
            List<Entry> entries,
            List<Issue> issues,
            boolean collectionValid
    ) {
        public boolean collectionValid() {
            return collectionValid;
        }

        public int rejected() {
            return issues.size();
        }
    }

    /**
     * index is the row's position in the source list; point is empty for citations and otherwise
     * an unmodifiable copy of the position map, holding string keys only.
     */
    public record Entry(
            int index,
            Map<String, Object> point,
            String text
    ) {
    }

    // kind: 1 = position without title (or title without position), 2 = invalid position, 3 = non-string citation
    public record Issue(
            int index,
            long kind,
            Long paragraph,
            Long line
    ) {
    }

    private CloudAnnotations() {
    }

    public static Parsed parse(Object value, boolean citations) {
        List<Entry> entries = new ArrayList<>();
        List<Issue> issues = new ArrayList<>();
        if (citations) {
            if (!(value instanceof List<?> rows)) return new Parsed(List.of(), List.of(), false);
            // Every non-string row is reported as kind 3 while the list as a whole stays valid, so
            // an empty list gives a valid result with nothing in it.
            for (int index = 0; index < rows.size(); index++)
                if (rows.get(index) instanceof String text) entries.add(new Entry(index, Map.of(), text));
                else issues.add(new Issue(index, 3, null, null));
            return new Parsed(List.copyOf(entries), List.copyOf(issues), true);
        }
        // An empty map stands for a collection with no bookmarks and is valid, but a non-empty one
        // must carry both lists.
        if (!(value instanceof Map<?, ?> object)) return new Parsed(List.of(), List.of(), false);
        if (object.isEmpty()) return new Parsed(List.of(), List.of(), true);
        if (!(object.get("Positions") instanceof List<?> positions) || !(object.get("Titles") instanceof List<?> titles))
            return new Parsed(List.of(), List.of(), false);
        // Indexes present in only one list get kind 1; with 3 positions and 5 titles, indexes 3
        // and 4 are reported, and these issues come before those of the paired rows.
        for (int index = Math.min(positions.size(), titles.size());
             index < Math.max(positions.size(), titles.size());
             index++)
            issues.add(new Issue(index, 1, null, null));
        for (int index = 0; index < Math.min(positions.size(), titles.size()); index++) {
            // A pair is kept only when the title is a string and both Paragraph and String pass
            // coordinate; a position map that also has any non-string key is still rejected as
            // kind 2.
            if (titles.get(index) instanceof String text && positions.get(index) instanceof Map<?, ?> rawPoint
                && coordinate(rawPoint.get("Paragraph")) && coordinate(rawPoint.get("String"))) {
                var point = new LinkedHashMap<String, Object>();
                boolean keys = true;
                for (var entry : rawPoint.entrySet()) {
                    if (entry.getKey() instanceof String key) point.put(key, entry.getValue());
                    else keys = false;
                }
                if (keys) entries.add(new Entry(index, Collections.unmodifiableMap(point), text));
                else issues.add(new Issue(index, 2, null, null));
            } else {
                // Rejected pairs report whatever Paragraph and String numbers the position held,
                // or null where the position is not a map or the value is unusable.
                Object rawPoint = positions.get(index);
                var values = rawPoint instanceof Map<?, ?> map ? map : Map.<Object, Object>of();
                issues.add(new Issue(index, 2, number(values.get("Paragraph")), number(values.get("String"))));
            }
        }
        return new Parsed(List.copyOf(entries), List.copyOf(issues), true);
    }

    /**
     * Converts a number to Long for issue reports, truncating any fraction so 3.7 gives 3;
     * non-numbers, NaN, infinities and magnitudes above 9e18, which keeps the result inside the
     * long range, give null.
     */
    private static Long number(Object value) {
        return value instanceof Number number && Double.isFinite(number.doubleValue())
               && Math.abs(number.doubleValue()) <= 9_000_000_000_000_000D
               ? Long.valueOf(number.longValue())
               : null;
    }

    /**
     * Accepts a whole, non-negative number no larger than Integer.MAX_VALUE, whatever its boxed
     * type: 2 and 2.0 pass, 2.5 and -1 fail.
     */
    private static boolean coordinate(Object value) {
        return value instanceof Number number && Double.isFinite(number.doubleValue()) &&
               number.doubleValue() >= 0 &&
               number.doubleValue() <= Integer.MAX_VALUE &&
               number.doubleValue() == Math.rint(number.doubleValue());
    }

    public static void requireValid(Object value, boolean citations) throws IOException {
        var parsed = parse(value, citations);
        if (!parsed.collectionValid() || parsed.rejected() != 0)
            throw new IOException(citations ? "Invalid iOS citations collection" : "Invalid iOS bookmarks collection");
    }

    /**
     * Compares two collections row by row in order, by text and for bookmarks also by Paragraph
     * and String; both must parse without rejections and have the same number of entries.
     */
    public static boolean sameRecords(Object first, Object second, boolean citations) {
        var firstParsed = parse(first, citations);
        var secondParsed = parse(second, citations);
        if (!firstParsed.collectionValid() || !secondParsed.collectionValid() || firstParsed.rejected() != 0 ||
            secondParsed.rejected() != 0 ||
            firstParsed.entries().size() != secondParsed.entries().size()) return false;
        for (int i = 0; i < firstParsed.entries().size(); i++) {
            var left = firstParsed.entries().get(i);
            var right = secondParsed.entries().get(i);
            if (!left.text().equals(right.text())) return false;
            // The Number casts hold because parse only keeps points whose coordinates passed
            // coordinate, and comparing longValue makes 2 and 2.0 equal.
            if (!citations && (((Number) left.point().get("Paragraph")).longValue() !=
                               ((Number) right.point().get("Paragraph")).longValue() ||
                               ((Number) left.point().get("String")).longValue() !=
                               ((Number) right.point().get("String")).longValue())) return false;
        }
        return true;
    }
}
