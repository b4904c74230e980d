/*
 * Applies book stylesheets by copying a small whitelist of typographic and page-break declarations
 * into each element's style attribute. apply strips comments and at-rules and matches each rule's
 * selectors with jsoup. Each declaration block is parsed once per specificity through parse and
 * safe, and the results are merged per element with a rank that follows the CSS cascade. The
 * elements' own style attributes are then merged at a higher rank and replaced. merge skips
 * properties owned by sections whose data-ibq-role is anything but "text".
 */
package me.seltedor.ibouquiniste.formats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Inlines a whitelisted subset of EPUB stylesheet declarations into style attributes. */
final class EpubStyles {
    /**
     * Cache key: a block's text and the specificity it is parsed with, since each declaration's
     * rank depends on both.
     */
    private record Rule(String source, int specificity) {}
    /**
     * One whitelisted property after shorthand expansion, with its cascade rank.
     */
    private record Declaration(String key, String value, int rank) {}
    /**
     * A selector followed by a block with no nested braces; withoutAtRules removes at-rule blocks
     * before this runs.
     */
    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");
    private static final Pattern IMPORTANT = Pattern.compile("\\s*!important$");
    /**
     * An optional minus, a number such as 12, 1.5 or .5, and an optional unit among em, rem, px,
     * pt and %; unitless numbers pass.
     */
    private static final Pattern LENGTH = Pattern.compile("-?(?:\\d+(?:\\.\\d+)?|\\.\\d+)(?:em|rem|px|pt|%)?");
    private static final Pattern UNIT = Pattern.compile("[a-z%]+$");
    /**
     * Properties merge drops on an element that itself carries a non-text role.
     */
    private static final Set<String> ROLE_PROPERTIES = Set.of(
            "font-size", "font-weight", "font-style", "text-align", "text-indent",
            "margin", "margin-top", "margin-right", "margin-bottom", "margin-left");

    static void apply(Document doc, List<String> sheets) {
        // Identity keys keep apart elements that compare equal by content; each inner map keeps
        // properties in first-seen order.
        Map<Element, Map<String, Value>> styles = new IdentityHashMap<>();
        Map<Rule, List<Declaration>> parsed = new HashMap<>();
        // Caps rules read across all sheets: find runs before the decrement, so the 4097th rule
        // ends the loop and each later sheet stops at its first rule.
        int budget = 4096;
        for (String sheet : sheets) {
            // The non-greedy DOTALL pattern ends each comment at its first closing marker.
            sheet = sheet.replaceAll("(?s)/\\*.*?\\*/", "");
            Matcher rule = RULE.matcher(withoutAtRules(sheet));
            while (rule.find() && --budget >= 0) {
                String selector = rule.group(1).trim();
                if (selector.contains("@") || selector.length() > 2_048) continue;
                for (String one : selector.split("\\s*,\\s*")) {
                    if (one.contains(":")) continue; // pseudo-class and pseudo-element selectors are skipped
                    int specificity = specificity(one);
                    // Identical blocks at the same specificity are parsed once and share one
                    // declaration list.
                    List<Declaration> declarations = parsed.computeIfAbsent(
                            new Rule(rule.group(2), specificity),
                            key -> parse(key.source(), key.specificity()));
                    try {
                        for (Element target : doc.select(one)) {
                            merge(styles, target, declarations);
                        }
                    } catch (IllegalArgumentException | IllegalStateException ignored) {
                        // Do not let malformed third-party CSS reject an otherwise readable book.
                    }
                }
            }
        }
        // Inline styles run after every sheet at specificity 100000, so they beat selector rules
        // unless those are !important. The attribute is removed in every case, so only whitelisted
        // declarations come back.
        for (Element e : doc.getAllElements()) {
            String inline = e.attr("style");
            e.removeAttr("style");
            if (!inline.isEmpty()) {
                merge(styles, e, parsed.computeIfAbsent(new Rule(inline, 100_000),
                        key -> parse(key.source(), key.specificity())));
            }
        }
        for (Map.Entry<Element, Map<String, Value>> entry : styles.entrySet()) {
            StringBuilder css = new StringBuilder();
            // A property replaced by a later winner keeps the position it was first given.
            entry.getValue().forEach((key, value) ->
                    css.append(key).append(':').append(value.value()).append(';'));
            if (!css.isEmpty()) entry.getKey().attr("style", css.toString());
        }
    }

    /** Drops at-rules (with their blocks) found outside rule blocks, leaving quoted strings intact. */
    private static String withoutAtRules(String css) {
        StringBuilder result = new StringBuilder();
        char string = 0;
        int blocks = 0;
        for (int i = 0; i < css.length(); i++) {
            char c = css.charAt(i);
            if (string != 0) {
                result.append(c);
                if (c == '\\' && i + 1 < css.length()) result.append(css.charAt(++i));
                else if (c == string) string = 0;
                continue;
            }
            // Quote tracking keeps an "@" inside a string from being taken as an at-rule.
            if (c == '\'' || c == '"') { string = c; result.append(c); }
            else if (c == '@' && blocks == 0) {
                int nested = 0;
                char quote = 0;
                while (++i < css.length()) {
                    char current = css.charAt(i);
                    if (quote != 0) {
                        // Inside a quote, a backslash skips the escaped char, so an escaped quote
                        // doesn't end the string.
                        if (current == '\\') { i++; continue; }
                        if (current == quote) quote = 0;
                    }
                    else if (current == '\'' || current == '"') quote = current;
                    else if (current == '{') nested++;
                    else if (current == '}' && --nested <= 0 || current == ';' && nested == 0) break;
                }
            } else {
                // blocks counts open rule blocks, so an "@" inside a declaration is copied as
                // text.
                if (c == '{') blocks++;
                else if (c == '}') blocks = Math.max(0, blocks - 1);
                result.append(c);
            }
        }
        return result.toString();
    }

    private static int specificity(String selector) {
        // 1000 per '#', 10 per '.' or '[', plus one per part split at spaces and combinators.
        // Example: "div.note > p" scores 0 + 10 + 2 = 12 and "#main p" scores 1000 + 0 + 2 = 1002.
        return (int) selector.chars().filter(c -> c == '#').count() * 1_000
                + (int) selector.chars().filter(c -> c == '.' || c == '[').count() * 10
                + selector.split("[ >+~]+").length;
    }

    private static List<Declaration> parse(String source, int specificity) {
        List<Declaration> out = new ArrayList<>();
        for (String declaration : source.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0) continue;
            String key = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String raw = declaration.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
            // !important adds 1000000, more than any specificity here, so it outranks both
            // selector and inline declarations without it.
            int rank = specificity + (raw.endsWith("!important") ? 1_000_000 : 0);
            String value = IMPORTANT.matcher(raw).replaceFirst("").trim();
            // Expanded to four sides by the CSS one-to-four value rule, and dropped whole if any
            // part fails length. Example: "1em 2em 3em" gives top 1em, right 2em, bottom 3em, left
            // 2em.
            if (key.equals("margin")) {
                String[] parts = value.split("\\s+");
                if (parts.length < 1 || parts.length > 4
                        || Arrays.stream(parts).anyMatch(s -> length(s, true, true) == null)) {
                    continue;
                }
                String[] sides = {"margin-top", "margin-right", "margin-bottom", "margin-left"};
                int[] plan = switch (parts.length) {
                    case 1 -> new int[] {0, 0, 0, 0};
                    case 2 -> new int[] {0, 1, 0, 1};
                    case 3 -> new int[] {0, 1, 2, 1};
                    default -> new int[] {0, 1, 2, 3};
                };
                for (int i = 0; i < plan.length; i++) {
                    out.add(new Declaration(sides[i], parts[plan[i]], rank));
                }
                continue;
            }
            // Every other property goes through the whitelist; null means it is dropped.
            value = safe(key, value);
            if (value != null) out.add(new Declaration(key, value, rank));
        }
        return out;
    }

    private static void merge(Map<Element, Map<String, Value>> styles, Element target, List<Declaration> declarations) {
        if (declarations.isEmpty()) return;
        // The nearest element, itself or an ancestor, carrying data-ibq-role decides which
        // properties book CSS may set.
        Element role = target;
        while (role != null && !role.hasAttr("data-ibq-role")) role = role.parent();
        for (Declaration declaration : declarations) {
            String key = declaration.key();
            String value = declaration.value();
            int rank = declaration.rank();
            // Under a role other than "text", book CSS font-size is dropped on every element, and
            // the role element itself also loses ROLE_PROPERTIES; descendants keep the rest.
            boolean sectionRole = role != null && !role.attr("data-ibq-role").equals("text");
            boolean sectionOwned = key.equals("font-size")
                    || role == target && ROLE_PROPERTIES.contains(key);
            if (sectionRole && sectionOwned) continue;
            put(styles, target, key, value, rank);
        }
    }

    private static void put(Map<Element, Map<String, Value>> styles, Element element, String key, String value, int rank) {
        Map<String, Value> values = styles.computeIfAbsent(element, ignored -> new LinkedHashMap<>());
        // Higher rank wins, and an equal rank replaces the earlier value, so later rules and later
        // sheets win ties as in CSS source order.
        if (!values.containsKey(key) || rank >= values.get(key).rank()) {
            values.put(key, new Value(value, rank));
        }
    }

    private static String safe(String key, String value) {
        // Values over 100 chars or holding "url", "(" or a backslash are rejected before any
        // per-property check, ruling out functions and escapes.
        if (value.length() > 100 || value.contains("url") || value.contains("(") || value.contains("\\")) return null;
        // Properties not listed fall to default and are dropped.
        return switch (key) {
            case "font-size" -> length(value, false, true);
            case "text-indent", "margin-top", "margin-bottom", "margin-right", "margin-left" -> length(value, true, true);
            case "font-style" -> value.matches("normal|italic|oblique") ? value : null;
            case "font-weight" -> value.matches("normal|bold|[1-9]00") ? value : null;
            case "text-align" -> value.matches("left|right|center|justify|start|end") ? value : null;
            case "break-before", "break-after" -> value.matches("page|column|avoid|auto|left|right") ? value : null;
            case "page-break-before", "page-break-after" -> value.matches("always|avoid|auto|left|right") ? value : null;
            default -> null;
        };
    }

    /** Accept only numeric layout metrics that cannot inject markup or external resources. */
    private static String length(String value, boolean allowNegative, boolean allowZero) {
        // A leading minus is refused when negatives aren't allowed; the pattern then needs the
        // whole value to be one number with an optional unit.
        if (!allowNegative && value.startsWith("-") || !LENGTH.matcher(value).matches()) return null;
        // UNIT strips trailing letters or %, so "1.5em" parses as 1.5.
        double number = Double.parseDouble(UNIT.matcher(value).replaceFirst(""));
        // Magnitudes above 1000 are rejected, and without negatives zero is rejected too: "2000px"
        // fails, and a font-size of "0" fails.
        return Math.abs(number) > 1_000 || (!allowNegative && number <= 0) ? null : value;
    }

    private EpubStyles() {}

    /**
     * Current winning value for one property, with the rank later declarations must meet to
     * replace it.
     */
    private record Value(String value, int rank) {}
}
