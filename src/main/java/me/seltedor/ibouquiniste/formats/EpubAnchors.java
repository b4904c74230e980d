/*
 * Turns EPUB XHTML into a jsoup HTML tree without losing empty elements written in XML's
 * self-closing form. parsedHtml gives self-closing raw-text tags an explicit end tag before the
 * HTML parse. restoreScopes runs when the XML body holds an empty inline element: it rebuilds the
 * body from the XML parse, strips the same tags from both trees, and keeps the rebuild only if its
 * text lines up with the given body. emptyAnchors lists the ids and names of empty anchors from
 * the XML parse, and restore uses that set to put those anchors back as empty markers and to give
 * named anchors an id.
 */
package me.seltedor.ibouquiniste.formats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/** Keeps empty EPUB anchors addressable after the document is parsed as HTML. */
final class EpubAnchors {
    /**
     * Inline tags that make restoreScopes rebuild the body from the XML parse when any of them is
     * empty there.
     */
    private static final Set<String> INLINE = Set.of(
            "a", "em", "i", "b", "strong", "span", "sub", "sup");
    /**
     * Raw-text tags: an HTML parse reads everything after such an open tag as text until the
     * closing tag, so a self-closing one needs an explicit end tag.
     */
    private static final Set<String> RAW = Set.of(
            "title", "style", "script", "textarea", "xmp", "iframe", "noembed", "noframes");
    /**
     * Tags removed from both trees in restoreScopes before their texts are compared, so the
     * comparison and the returned body both leave them out.
     */
    private static final String UNSAFE = "script,style,iframe,object,embed,form,input,video,audio"
            + ",svg,math,link,meta";

    /**
     * Same parse as parsedHtml, without the flag telling whether anything was rewritten.
     */
    static Document htmlDocument(String rawHtml) {
        return parsedHtml(rawHtml).document();
    }

    static HtmlDocument parsedHtml(String rawHtml) {
        // Position tracking lets each element report where its tag sits in rawHtml, which the
        // rewrite below needs.
        Document parsed = Jsoup.parse(rawHtml, "", Parser.xmlParser().setTrackPosition(true));
        List<Element> porous = new ArrayList<>();
        for (Element e : parsed.getAllElements()) {
            // Only childless raw-text elements with a known source range can be self-closing tags
            // that need rewriting.
            if (RAW.contains(e.normalName()) && e.childNodeSize() == 0 && e.sourceRange().isTracked()) {
                porous.add(e);
            }
        }
        // Rewriting from the last offset to the first keeps earlier offsets valid, because each
        // replacement lengthens only the text after it; fixing a tag at 100 first leaves a tag at
        // 40 where it was.
        porous.sort(Comparator.comparingInt((Element e) -> e.sourceRange().start().pos()).reversed());
        StringBuilder fixed = new StringBuilder(rawHtml);
        boolean repaired = false;
        for (Element e : porous) {
            int start = e.sourceRange().start().pos();
            int end = e.sourceRange().end().pos();
            // Only a range whose source text ends in "/>" is rewritten, so "<title/>" becomes
            // "<title></title>" while an element already written as an empty open/close pair is
            // left alone.
            if (end >= start + 2 && rawHtml.substring(start, end).endsWith("/>")) {
                fixed.replace(end - 2, end, "></" + e.tagName() + '>');
                repaired = true;
            }
        }
        return new HtmlDocument(Jsoup.parse(fixed.toString()), repaired);
    }

    /**
     * Rebuilds the body from the XML parse when it holds empty inline elements, provided its text
     * matches the given body; otherwise the given body is kept.
     */
    static Element restoreScopes(String rawHtml, Element bodyFragment) {
        // Parsed as XML here, where an empty element stays empty instead of taking in what follows
        // it.
        Element rawBody = Jsoup.parse(rawHtml, "", Parser.xmlParser()).selectFirst("body");
        // With no body or no empty inline element, the given HTML body is used as is and only its
        // anchors are restored.
        if (rawBody == null || rawBody.getAllElements().stream()
                .noneMatch(e -> INLINE.contains(e.normalName()) && e.childNodeSize() == 0)) {
            restore(bodyFragment, emptyAnchors(rawHtml));
            return bodyFragment;
        }
        Document scoped = Jsoup.parseBodyFragment("");
        // Pretty printing is off so the copied text nodes keep their whitespace as it is.
        scoped.outputSettings().prettyPrint(false);
        for (Node child : rawBody.childNodes()) {
            scoped.body().appendChild(htmlNode(child));
        }
        // Both trees lose the same tags first, so retainCoordinates compares like with like.
        bodyFragment.select(UNSAFE).remove();
        scoped.body().select(UNSAFE).remove();
        // On a text mismatch, a render-error diagnostic is logged and the given body is used
        // instead, with its anchors restored.
        if (!retainCoordinates(bodyFragment, scoped.body())) {
            ReaderDiagnostics.event(ReaderDiagnostics.Event.RENDER_ERROR,
                    ReaderDiagnostics.Metric.REASON, 8L);
            restore(bodyFragment, emptyAnchors(rawHtml));
            return bodyFragment;
        }
        restore(scoped.body(), emptyAnchors(rawHtml));
        return scoped.body();
    }

    /** Copies an XML-parsed node tree into plain HTML elements named by their normal names. */
    private static Node htmlNode(Node node) {
        if (node instanceof Element element) {
            // normalName gives the copy a normalized tag name, whatever case the XML source used.
            Element copy = new Element(element.normalName());
            copy.attributes().addAll(element.attributes());
            for (Node child : element.childNodes()) {
                copy.appendChild(htmlNode(child));
            }
            return copy;
        }
        // Text, comments and other non-element nodes are cloned as they are; recursion goes as
        // deep as the XML tree.
        return node.clone();
    }

    private static boolean blank(char c) {
        // Unicode space characters count as blank too, so a no-break space, which isWhitespace
        // rejects, is treated like a space.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static List<TextNode> textNodes(Element root) {
        List<TextNode> result = new ArrayList<>();
        // head runs before a node's children, so text nodes are collected in document order.
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                if (node instanceof TextNode text) {
                    result.add(text);
                }
            }

            @Override
            public void tail(Node node, int depth) {
            }
        }, root);
        return result;
    }

    /**
     * Checks that target's text equals source's text apart from whitespace, then rewrites target's
     * text nodes so their joined text equals source's exactly, keeping character offsets counted
     * in the source body valid in the target. Any other difference returns false.
     */
    private static boolean retainCoordinates(Element source, Element target) {
        StringBuilder original = new StringBuilder();
        for (TextNode text : textNodes(source)) {
            original.append(text.getWholeText());
        }
        List<TextNode> rendered = textNodes(target);
        List<String> exact = new ArrayList<>();
        int renderedIndex = 0;
        int originalIndex = 0;
        for (TextNode text : rendered) {
            StringBuilder expected = new StringBuilder();
            String value = text.getWholeText();
            // Blanks in the rendered node are ignored; each non-blank char must equal the next
            // non-blank char of original, and the blanks skipped before it join this node's text.
            // Example: original "a  b" with nodes "a" and " b" gives "a" and "  b".
            for (int i = 0; i < value.length(); i++) {
                if (blank(value.charAt(i))) continue;
                while (originalIndex < original.length() && blank(original.charAt(originalIndex))) {
                    expected.append(original.charAt(originalIndex++));
                }
                if (originalIndex >= original.length() || original.charAt(originalIndex) != value.charAt(i)) {
                    return false;
                }
                expected.append(original.charAt(originalIndex++));
            }
            exact.add(expected.toString());
        }
        while (originalIndex < original.length() && blank(original.charAt(originalIndex))) originalIndex++;
        if (originalIndex != original.length()) return false;
        int proven = exact.stream().mapToInt(String::length).sum();
        // Unmatched trailing blanks go to the last rendered node; with no rendered nodes, any
        // original text, even blank, is a mismatch.
        if (!rendered.isEmpty()) {
            exact.set(exact.size() - 1, exact.get(exact.size() - 1) + original.substring(proven));
        } else if (original.length() > 0) {
            return false;
        }
        // Text is written only after every node has matched, so a false result never leaves target
        // half changed.
        while (renderedIndex < rendered.size()) {
            rendered.get(renderedIndex).text(exact.get(renderedIndex));
            renderedIndex++;
        }
        return true;
    }

    /**
     * Only anchors with no child nodes in the XML parse count; the "id:" and "name:" prefixes keep
     * an id and a name with the same value apart.
     */
    static Set<String> emptyAnchors(String rawHtml) {
        Set<String> result = new HashSet<>();
        for (Element anchor : Jsoup.parse(rawHtml, "", Parser.xmlParser()).select("a")) {
            if (anchor.childNodeSize() != 0) {
                continue;
            }
            if (!anchor.id().isEmpty()) {
                result.add("id:" + anchor.id());
            }
            if (!anchor.attr("name").isEmpty()) {
                result.add("name:" + anchor.attr("name"));
            }
        }
        return result;
    }

    /** Re-creates empty source anchors in front of their content and gives named anchors an id. */
    static void restore(Element body, Set<String> legacy) {
        // The list is copied because the loop inserts and unwraps anchors in the body it walks.
        for (Element anchor : new ArrayList<>(body.select("a"))) {
            if (legacy.contains("id:" + anchor.id()) || legacy.contains("name:" + anchor.attr("name"))) {
                // A matching anchor gets an empty copy with its attributes placed before it;
                // unwrap then leaves its former children where they were, after the copy.
                Element original = new Element("a");
                original.attributes().addAll(anchor.attributes());
                anchor.before(original);
                anchor.unwrap();
            }
        }
        // Named anchors get their name as id so getElementById finds them; if the id differs and
        // no element has the name as id, an extra empty anchor with that id goes before it.
        for (Element anchor : new ArrayList<>(body.select("a[name]"))) {
            String name = anchor.attr("name");
            if (name.isEmpty()) continue;
            if (anchor.id().isEmpty()) {
                anchor.attr("id", name);
            } else if (!anchor.id().equals(name) && body.getElementById(name) == null) {
                anchor.before(new Element("a").attr("id", name));
            }
        }
    }

    private EpubAnchors() {}

    /**
     * Parsed HTML plus whether parsedHtml rewrote any self-closing raw-text tag.
     */
    record HtmlDocument(Document document, boolean repairedRawText) {}
}
