/*
 * Marks parsed book markup with data-ibq-* attributes that tell later rendering what role each
 * block plays, where page breaks fall and where blank spacers go. Every entry point first strips
 * any data-ibq-* attributes already in the input, so only these methods set them. The static html
 * path walks HTML elements in document order with local state. fb2 creates a fresh instance per
 * call and walks the tree recursively, sharing section and title state between walk and paragraph.
 * spacers runs afterwards and turns the before and after markers into real gap elements.
 */
package me.seltedor.ibouquiniste.formats;

import java.util.ArrayList;
import java.util.Set;

import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;

/**
 * The instance fields hold state for one fb2 walk only; the html path keeps its own local titleRun
 * instead.
 */
final class BookTypography {
    static final String ROLE = "data-ibq-role", BREAK = "data-ibq-break";
    private boolean titleRun;
    private int section, tocSection = -1;
    private boolean needsTitle;

    /**
     * Iterates a copied attribute list so that removing attributes from the element does not
     * disturb the loop.
     */
    static void untrust(Element body) {
        for (Element element : body.getAllElements())
            for (Attribute attribute : new ArrayList<>(element.attributes().asList()))
                if (attribute.getKey().startsWith("data-ibq-")) element.removeAttr(attribute.getKey());
    }

    static void html(Element body, boolean trusted) {
        // A document with any h1 or h2 counts as having a heading outline, which turns off
        // page-break titles.
        html(body, trusted, !body.select("h1,h2").isEmpty());
    }

    static void html(Element body, boolean trusted, boolean headingOutline) {
        html(body, trusted, headingOutline, false);
    }

    /**
     * Example: with trusted set and no outline, a page break followed by a paragraph reading
     * "Chapter" makes that paragraph a title with a page break; blank paragraphs in between leave
     * the break pending.
     */
    static void html(Element body, boolean trusted, boolean headingOutline, boolean keepDomGaps) {
        untrust(body);
        // Without a heading outline, the first text after a page break becomes a title.
        boolean breakTitle = trusted && !headingOutline, page = false, titleRun = false;
        for (Element element : body.getAllElements()) {
            String tag = element.normalName();
            if (tag.equals("mbp:pagebreak")) {
                page = true;
                continue;
            }
            if (trusted && tag.equals("img")) {
                if (page) element.attr(BREAK, "page");
                page = false;
                titleRun = false;
                continue;
            }
            if (!htmlParagraph(element)) continue;
            // With trusted set, a div holding an image is skipped, because the img itself carries
            // the page break.
            if (trusted && tag.equals("div") && !element.select("img").isEmpty()) continue;
            // h1 is always a title; h2 to h6 are titles only when trusted, otherwise subtitles.
            String role = tag.equals("h1") || trusted && tag.matches("h[1-6]") ? "title" :
                    tag.matches("h[2-6]") ? "subtitle" : "text";
            if (role.equals("text")) {
                Element ancestor = element.closest("[class]");
                // A class name is read only when keepDomGaps is set; otherwise only a blockquote
                // ancestor can give the cite role.
                String style = keepDomGaps && ancestor != null ? ancestor.className() : "";
                if (style.contains("annotation")) role = "annotation";
                else if (style.contains("epigraph")) role = "epigraph";
                else if (style.contains("cite") || element.closest("blockquote") != null) role = "cite";
            }
            if (tag.equals("blockquote")) element.attr("data-ibq-container", "cite");
            // Text made only of asterisks and spaces, such as "* * *", is treated as a scene
            // divider subtitle.
            if (element.text().replaceAll("[\\s\\u00a0]", "").matches("\\*+")) role = "subtitle";
            boolean presentationalGap = element.text().isBlank() && element.select("img,table").isEmpty();
            if (keepDomGaps && presentationalGap) role = "empty-line";
            if (page && !element.text().isBlank()) {
                if (breakTitle) role = "title";
                element.attr(BREAK, "page");
                page = false;
            }
            // The selection includes the element itself, so this only matches when a blockquote
            // wraps further blocks; such a wrapper gets no role, and its inner blocks get roles
            // instead.
            if (tag.equals("blockquote") && element.select("p,div,blockquote").stream().anyMatch(child -> child != element))
                element.removeAttr(ROLE);
            else element.attr(ROLE, role);
            // Only the first title in a run of titles starts a page, so a chapter label and its
            // name stay together.
            if (role.equals("title") && !titleRun && !element.text().isBlank()) element.attr(BREAK, "page");
            // Blank elements leave the title run unchanged unless keepDomGaps is set, in which
            // case they end it.
            if (!element.text().isBlank()) titleRun = role.equals("title");
            else if (keepDomGaps) titleRun = false;
        }
    }

    /**
     * A div counts only when it holds text or an image and has no block-level descendants; for
     * example, in a div wrapping a p, the inner p is treated as the paragraph.
     */
    static boolean htmlParagraph(Element element) {
        if (element.normalName().matches("h[1-6]|p|pre|blockquote")) return true;
        return element.normalName().equals("div") && (!element.text().isBlank() || !element.select("img").isEmpty())
                && element.getAllElements().stream().noneMatch(child -> child != element &&
                child.normalName().matches("p|h[1-6]|pre|blockquote|div|table|ul|ol|li"));
    }

    private BookTypography() {}

    static void fb2(Element body) {
        untrust(body);
        new BookTypography().walk(body, "text", 0);
    }

    /**
     * The role is passed down to children. The switch keeps a stronger enclosing role, so a
     * subtitle inside a title stays a title, and an epigraph inside an annotation stays an
     * annotation.
     */
    private void walk(Element element, String role, int depth) {
        String name = element.tagName();
        // Every section raises the depth and asks for the next paragraph with text to become its
        // title.
        if (name.equals("section")) {
            depth++;
            section++;
            needsTitle = true;
            titleRun = false;
        }
        role = switch (name) {
            case "title" -> role.equals("title") ? role : "title";
            case "subtitle" -> role.equals("title") ? role : "subtitle";
            case "epigraph" -> Set.of("title", "subtitle", "annotation").contains(role) ? role : "epigraph";
            case "annotation" -> Set.of("title", "subtitle").contains(role) ? role : "annotation";
            case "text-author" -> "text-author";
            case "cite" -> role.equals("text") ? "cite" : role;
            case "v" -> element.parents().stream().anyMatch(parent -> parent.tagName().equals("poem")) ? "poem" : role;
            default -> role;
        };
        if (name.equals("title") || name.equals("subtitle")) {
            element.attr(ROLE, role);
            if (!element.select("p").isEmpty()) element.attr("data-ibq-heading-group", "true");
        }
        if (name.equals("poem") || name.equals("epigraph")) {
            // A poem or epigraph right after a section start takes no spacer before it.
            if (!needsTitle) element.attr("data-ibq-before", "line");
            // Directly after a section start, the poem or epigraph begins a title run, so a
            // following title does not force a new page.
            titleRun = needsTitle;
            needsTitle = false;
        }
        // Titles and subtitles are marked as paragraphs here only when they contain no p;
        // otherwise their p children are marked during recursion.
        if (name.equals("p") || name.equals("v") || name.equals("text-author") || name.equals("empty-line") ||
                name.equals("subtitle") && element.select("p").isEmpty() || name.equals("title") &&
                element.select("p").isEmpty()) {
            paragraph(element, name.equals("empty-line") ? "empty-line" : role, depth, name.equals("empty-line"));
        }
        for (Element child : element.children()) walk(child, role, depth);
        if (name.equals("poem") || name.equals("text-author")) {
            element.attr("data-ibq-after", "line");
            titleRun = false;
        }
        if (Set.of("poem", "stanza", "epigraph", "cite", "annotation").contains(name)) element.attr("data-ibq-container", name);
        // Renamed to a div only after the children are walked, because the checks above match on
        // the original tag name.
        if (name.equals("text-author") || name.equals("annotation")) element.tagName("div", "http://www.w3.org/1999/xhtml");
    }

    private void paragraph(Element element, String role, int depth, boolean emptyLine) {
        // Blank paragraphs return early and so do not use up a pending section title.
        if (!emptyLine && element.text().isBlank()) return;
        if (element.text().replaceAll("[\\s\\u00a0]", "").matches("\\*+")) role = "subtitle";
        if (needsTitle) {
            needsTitle = false;
            role = "title";
        }
        element.attr(ROLE, role);
        if (emptyLine && role.equals("title")) element.attr("data-ibq-empty-title", "true");
        // tocSection makes sure only the first title of each section gets a level. A top-level
        // section has depth 1 and gets no level; a section nested one deeper gets level 1. The
        // level goes on the enclosing title element if there is one.
        if (role.equals("title") && !emptyLine && section != tocSection) {
            // Only the first title of each section gets a table-of-contents level.
            tocSection = section;
            if (depth > 1) {
                Element heading = element.closest("title");
                (heading == null ? element : heading).attr("data-ibq-toc-level", Integer.toString(depth - 1));
            }
        }
        // Empty-line titles never force a page break.
        if (role.equals("title") && !titleRun && !emptyLine) element.attr(BREAK, "page");
        titleRun = role.equals("title");
    }

    static void spacers(Element body) {
        // Iterates a copy because inserting gap siblings changes the tree while the loop runs.
        for (Element element : new ArrayList<>(body.getAllElements())) {
            if (element.hasAttr("data-ibq-before")) element.before(gap());
            if (element.hasAttr("data-ibq-after")) element.after(gap());
            element.removeAttr("data-ibq-before")
                    .removeAttr("data-ibq-after");
        }
    }

    private static Element gap() {
        return new Element("div").attr(ROLE, "empty-line").attr("data-ibq-gap", "true");
    }
}
