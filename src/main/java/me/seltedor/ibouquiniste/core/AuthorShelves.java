/*
 * Files books onto shelves by author, turning each raw author string into a key so that variants
 * of one name share a shelf. key smooths out Unicode and whitespace differences and lowercases the
 * text. It then treats two full-name words as unordered, moves the surname first in three-word
 * names with a Cyrillic patronymic, and keeps anything else literal. group buckets books by key in
 * first-seen order, labels each shelf from its earliest-added book, and sorts shelves by the
 * locale's collation.
 */
package me.seltedor.ibouquiniste.core;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;

public final class AuthorShelves {
    /**
     * Covers Unicode separators such as the no-break space, which \s alone does not match.
     */
    private static final Pattern SPACE = Pattern.compile("[\\s\\p{Z}]+");
    private static final Pattern NAME = Pattern.compile("\\p{L}[\\p{L}\\p{M}]*(?:['’-]\\p{L}[\\p{L}\\p{M}]*)*");
    private static final Set<String> CONNECTORS = Set.of("and", "et", "und", "de", "del", "van", "von", "da", "di", "du", "la", "le", "el");

    private AuthorShelves() {}

    public static String key(String raw) {
        // NFC comes first so composed and decomposed accents compare equal, and runs of whitespace
        // collapse to one space.
        var author = SPACE.matcher(Normalizer.normalize(raw, Normalizer.Form.NFC)).replaceAll(" ").trim().toLowerCase(Locale.ROOT);
        if (author.isEmpty()) return "unknown:";
        var parts = author.split(" ");
        if (parts.length == 2 && fullNames(parts)) {
            // Word order is ignored, so "Tolstoy Leo" and "Leo Tolstoy" both give "pair:leo
            // tolstoy".
            if (parts[0].compareTo(parts[1]) > 0) return "pair:" + parts[1] + " " + parts[0];
            return "pair:" + author;
        }
        if (parts.length == 3 && fullNames(parts)) {
            // A given name, patronymic, surname order is rotated to put the surname first, so
            // "иван петрович сидоров" and "сидоров иван петрович" both key as "patronymic:сидоров
            // иван петрович".
            if (patronymic(parts[1]) && !patronymic(parts[0]) && !patronymic(parts[2]))
                return "patronymic:" + parts[2] + " " + parts[0] + " " + parts[1];
            if (patronymic(parts[2]) && !patronymic(parts[0]) && !patronymic(parts[1]))
                return "patronymic:" + author;
        }
        return "literal:" + author;
    }

    /**
     * A word counts as a full name only if it is made of letters (with marks, or inner apostrophes
     * or hyphens), is not a connector such as "von", and has at least two letters; "J" or "de"
     * therefore forces a literal key.
     */
    private static boolean fullNames(String[] parts) {
        return Arrays.stream(parts).allMatch(part -> NAME.matcher(part).matches()
                && !CONNECTORS.contains(part)
                && part.codePoints().filter(Character::isLetter).count() >= 2);
    }

    private static boolean patronymic(String part) {
        return part.length() > 4 && (part.endsWith("ович") || part.endsWith("евич")
                || part.endsWith("овна") || part.endsWith("евна"));
    }

    public static <T> List<Shelf<T>> group(List<T> books, Function<T, String> author,
                                           ToLongFunction<T> added, String unknown, Locale locale) {
        var groups = new LinkedHashMap<String, List<T>>();
        for (var book : books) groups.computeIfAbsent(key(author.apply(book)), ignored -> new ArrayList<>()).add(book);
        var shelves = new ArrayList<Shelf<T>>();
        groups.forEach((key, values) -> {
            var first = Collections.min(values, Comparator.comparingLong(added));
            shelves.add(new Shelf<>(key, key.equals("unknown:") ? unknown : author.apply(first), List.copyOf(values)));
        });
        var collator = Collator.getInstance(locale);
        // Shelves with equal labels are ordered by key, so the result does not depend on input
        // order.
        shelves.sort(Comparator.comparing(Shelf<T>::label, collator).thenComparing(Shelf::key));
        return List.copyOf(shelves);
    }

    public record Shelf<T>(String key, String label, List<T> books) {}
}
