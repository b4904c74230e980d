/*
 * Joins runs of consecutive chapters of a paged text book into single rendered chapters, and
 * converts locations between the original and the merged document. of() gives each original
 * chapter a group, which is its rendered chapter index. It also gives it an offset, where its text
 * starts inside that group. It then builds the merged BookDocument and remaps the table of
 * contents through in(). out() goes back the other way. listener() wraps a reader listener so that
 * every location it reports is in original coordinates. When no chapters merge, rendered is the
 * original itself, and both mappings pass locations through unchanged.
 */
package me.seltedor.ibouquiniste.reader;

import java.util.Set;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class ReadingProjection {
    final BookDocument original;
    final BookDocument rendered;
    /**
     * groups[i] is the rendered chapter that holds original chapter i. offsets[i] is where chapter
     * i's text begins inside it. Offsets rise within a group.
     */
    final int[] groups, offsets;

    private ReadingProjection(BookDocument original, BookDocument rendered, int[] groups, int[] offsets) {
        this.original = original;
        this.rendered = rendered;
        this.groups = groups;
        this.offsets = offsets;
    }

    static ReadingProjection of(BookDocument original) {
        int length = original.chapters.size();
        var groups = new int[length];
        var offsets = new int[length];
        // Any other kind or format keeps every chapter as its own group.
        boolean paged = original.kind == BookDocument.Kind.TEXT
            && Set.of("epub", "fb2", "mobi", "prc", "pdb", "html", "htm", "zip")
                .contains(original.format);
        var structural = new boolean[length];
        if (paged) {
            for (int i = 0; i < length; i++) {
                // A chapter with blank text but at least one img counts as structural. It is kept
                // apart from both of its neighbours.
                structural[i] = original.chapters.get(i).text().isBlank()
                    && !Jsoup.parseBodyFragment(original.chapters.get(i).html()).select("img").isEmpty();
            }
        }
        int group = 0, offset = 0;
        for (int i = 0; i < length; i++) {
            // For example, chapters of 100 and 50 characters followed by one that opens with an h1
            // give groups [0, 0, 1] and offsets [0, 100, 0].
            if (i > 0 && (!paged || structural[i - 1] || structural[i]
                || startsNewPage(original.chapters.get(i).html()))) {
                group++;
                offset = 0;
            }
            groups[i] = group;
            offsets[i] = offset;
            // addExact throws ArithmeticException rather than letting a huge group wrap its
            // offsets.
            offset = Math.addExact(offset, original.chapters.get(i).text().length());
        }
        // When every chapter is its own group, nothing is merged and rendered is the original
        // document.
        if (length == 0 || group + 1 == length) {
            return new ReadingProjection(original, original, groups, offsets);
        }

        var combined = new BookDocument();
        combined.title = original.title;
        combined.author = original.author;
        combined.language = original.language;
        combined.format = original.format;
        combined.description = original.description;
        combined.original = original.original;
        combined.cover = original.cover;
        combined.kind = original.kind;
        combined.resources.putAll(original.resources);
        combined.notes.putAll(original.notes);
        combined.images.addAll(original.images);
        for (int i = 0; i < length;) {
            var html = new StringBuilder();
            var text = new StringBuilder();
            int j = i, current = groups[i];
            while (j < length && groups[j] == current) {
                var chapter = original.chapters.get(j);
                // Each source chapter is wrapped in a display:contents div, which adds no box to
                // the layout, tagged with its original index.
                html.append("<div data-ibq-source='").append(j).append("' style='display:contents'>")
                    .append(chapter.html()).append("</div>");
                text.append(chapter.text());
                j++;
            }
            var first = original.chapters.get(i);
            // A merged chapter takes its title and source from its first member.
            combined.chapters.add(new BookDocument.Chapter(first.title(), html.toString(),
                text.toString(), first.source()));
            i = j;
        }
        var projection = new ReadingProjection(original, combined, groups, offsets);
        for (var toc : original.contents) {
            var location = projection.in(new Location(toc.chapter(), toc.offset()));
            combined.contents.add(new BookDocument.Toc(toc.title(), location.chapter(), location.offset(),
                toc.level()));
        }
        return projection;
    }

    private static boolean startsNewPage(String html) {
        // Only the first top-level node with visible content decides, through first().
        for (var child : Jsoup.parseBodyFragment(html).body().childNodes()) {
            var result = first(child, false);
            if (result != null) return result;
        }
        return false;
    }

    private static Boolean first(Node node, boolean inherited) {
        if (node instanceof TextNode text) {
            // Blank text, with non-breaking spaces counted as blank, returns null so the search
            // goes on. Visible text returns the break state it inherited.
            return text.getWholeText().replace('\u00A0', ' ').isBlank() ? null : inherited;
        }
        if (!(node instanceof Element element)) return null;
        // Java's && binds tighter than ||. The heading clause is therefore an h1 anywhere, or an
        // h2 directly under a section, and in both cases only without a data-ibq-role attribute.
        boolean active = inherited
            || element.attr("data-ibq-break").equals("page")
            || element.attr("style").matches(
                "(?is).*(?:^|;)\\s*(?:page-break-before\\s*:\\s*(?:always|left|right)"
                    + "|break-before\\s*:\\s*(?:page|column|left|right))\\s*(?:;|$).*")
            || (element.normalName().equals("h1") || element.normalName().equals("h2")
                && element.parent() != null && element.parent().normalName().equals("section"))
                && !element.hasAttr("data-ibq-role");
        // Images, rules and empty-line markers count as visible content even though they hold no
        // text.
        if (element.normalName().matches("img|hr") || element.attr("data-ibq-role").equals("empty-line")) {
            return active;
        }
        for (var child : element.childNodes()) {
            var result = first(child, active);
            if (result != null) return result;
        }
        // Comments and elements with no visible content return null.
        return null;
    }

    Location in(Location location) {
        if (location == null || groups.length == 0) return location;
        // The chapter index is clamped into range. For example, with groups [0, 0, 1] and offsets
        // [0, 100, 0], (1, 20) maps to (0, 120).
        int chapter = Math.max(0, Math.min(groups.length - 1, location.chapter()));
        return new Location(groups[chapter], Math.addExact(offsets[chapter], location.offset()));
    }

    Location out(Location location) {
        if (location == null || rendered == original) return location;
        int source = -1;
        for (int i = 0; i < groups.length; i++) {
            // Keeps the last member of the group that starts at or before the offset. Since
            // offsets rise, this is the chapter containing the position: (0, 120) maps back to
            // source 1, offset 20.
            if (groups[i] == location.chapter() && offsets[i] <= location.offset()) source = i;
        }
        if (source < 0) throw new IllegalArgumentException("Position outside reading projection");
        // An offset past that chapter's end is clamped to its text length.
        return new Location(source, Math.min(original.chapters.get(source).text().length(),
            location.offset() - offsets[source]));
    }

    TextReaderView.Listener listener(TextReaderView.Listener delegate) {
        if (rendered == original || delegate == null) return delegate;
        return new TextReaderView.Listener() {
            public void position(Location location, double progress, int section, int pages) {
                var public_ = out(location);
                // Progress is recomputed from the original document at the translated location.
                // The merged-document value passed in is ignored, while section and pages pass
                // through unchanged.
                delegate.position(public_, original.progress(public_), section, pages);
            }

            public void controls() {
                delegate.controls();
            }

            public void link(String link) {
                delegate.link(link);
            }

            public void note(String link) {
                delegate.note(link);
            }

            public void quote(String id, Location location) {
                delegate.quote(id, out(location));
            }

            public void formatting() {
                delegate.formatting();
            }

            public void ready() {
                delegate.ready();
            }

            public void turnImageReady() {
                delegate.turnImageReady();
            }

            public void speechPageChanged(Location location) {
                delegate.speechPageChanged(out(location));
            }

            public void speechSeek(Location location) {
                delegate.speechSeek(out(location));
            }
        };
    }
}
