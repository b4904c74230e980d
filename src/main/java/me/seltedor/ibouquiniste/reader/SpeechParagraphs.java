/*
 * Rebuilds a chapter's plain text by joining the text nodes of its parsed HTML in document order,
 * and records the offsets where block elements and br open and close. If the rebuilt text differs
 * from chapter.text(), it throws, so offsets are only returned when they index the same text the
 * reader uses. The result is the sorted, deduplicated offsets.
 */
package me.seltedor.ibouquiniste.reader;

import java.util.Set;
import java.util.TreeSet;

import me.seltedor.ibouquiniste.core.BookDocument;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/** Derives paragraph boundaries from the exact rendered plain-text coordinate space. */
final class SpeechParagraphs {
    static int[] boundaries(BookDocument.Chapter chapter) {
        StringBuilder rendered = new StringBuilder();
        TreeSet<Integer> boundaries = new TreeSet<>();
        Element body = Jsoup.parseBodyFragment(chapter.html()).body();
        walk(body, rendered, boundaries);
        if (!rendered.toString().equals(chapter.text()))
            throw new IllegalArgumentException("Speech paragraph text does not match the document");
        // The TreeSet sorts and merges duplicates; for "<p>ab</p><p>c</p>" the block body and both
        // paragraphs give offsets 0, 2, 2 and 3, returned as [0, 2, 3].
        return boundaries.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void walk(Node node, StringBuilder rendered, Set<Integer> boundaries) {
        // A br counts as a block so line breaks split paragraphs too; each block records both its
        // start and its end.
        boolean block = node instanceof Element element
                && (element.isBlock() || element.normalName().equals("br"));
        if (block) boundaries.add(rendered.length());
        if (node instanceof TextNode text) rendered.append(text.getWholeText());
        for (Node child : node.childNodes()) walk(child, rendered, boundaries);
        if (block) boundaries.add(rendered.length());
    }
}
