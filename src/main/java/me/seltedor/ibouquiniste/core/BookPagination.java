/*
 * Maps pages, addressed as chapter plus page index, to 1-based page numbers and moves between
 * them. In counted mode it works from per-chapter page counts, where a zero count marks a chapter
 * not yet paged, and pages are numbered only up to the first such chapter. In windowed mode, built
 * by windowed, it ignores the counts and follows cached Edge links between neighbouring pages.
 */
package me.seltedor.ibouquiniste.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookPagination {
    private final int[] counts, starts;
    private final boolean complete;
    private final int total;
    /**
     * Null in counted mode; when set, contains, number, move and missingNeighbor consult only
     * these links.
     */
    private Map<Page, Edge> edges;

    public static BookPagination windowed(int[] counts, List<Edge> cached) {
        var pagination = partial(counts);
        pagination.edges = new HashMap<>();
        for (var edge : cached) pagination.edges.put(edge.page(), edge);
        return pagination;
    }

    public boolean windowed() {return edges != null;}

    public boolean contains(Page page) {
        if (edges != null) return edges.containsKey(page);
        return page.chapter >= 0 && page.chapter < counts.length
                && page.index >= 0 && page.index < counts[page.chapter];
    }

    public BookPagination(int[] counts) {this(counts, false);}

    public static BookPagination partial(int[] counts) {return new BookPagination(counts, true);}

    /**
     * Counts are cloned, so later changes to the caller's array do not affect paging;
     * Math.addExact throws ArithmeticException if the total overflows int.
     */
    private BookPagination(int[] counts, boolean allowEmpty) {
        if (counts.length == 0) throw new IllegalArgumentException("No chapters");
        this.counts = counts.clone();
        starts = new int[counts.length];
        var ready = true;
        var total = 0;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] < 0 || !allowEmpty && counts[i] == 0)
                throw new IllegalArgumentException("Empty chapter pagination");
            // Example: counts {3, 0, 2} give starts {0, 3, -1}, complete false and total 0;
            // chapters after the first unpaged one get -1 because their numbers are unknown.
            starts[i] = ready ? total : -1;
            if (counts[i] == 0) ready = false;
            total = Math.addExact(total, counts[i]);
        }
        complete = ready;
        this.total = ready ? total : 0;
    }

    public boolean complete() {return complete;}
    public int total() {return total;}
    public int count(int chapter) {return counts[chapter];}

    public int number(Page page) {
        if (edges != null) {
            var edge = edges.get(page);
            return edge == null ? 0 : edge.number();
        }
        if (page.index < 0 || page.index >= counts[page.chapter])
            throw new IllegalArgumentException("Page outside chapter");
        // Numbers are 1-based: counts {3, 4} give starts {0, 3}, so Page(1, 0) is number 4, while
        // 0 means unknown.
        return starts[page.chapter] < 0 ? 0 : starts[page.chapter] + page.index + 1;
    }

    public Page at(int number) {
        // total is 0 unless the pagination is complete, so an incomplete one never resolves a
        // number.
        if (number < 0 || number >= total) return null;
        int low = 0, high = starts.length - 1;
        // Finds the last chapter whose start is at most number; rounding middle up keeps low
        // advancing, so the loop ends.
        while (low < high) {
            var middle = (low + high + 1) >>> 1;
            if (starts[middle] <= number) low = middle;
            else high = middle - 1;
        }
        return new Page(low, number - starts[low]);
    }

    public Page move(Page page, int delta) {
        if (edges != null) {
            for (int i = 0; i < Math.abs(delta); i++) {
                var edge = edges.get(page);
                if (edge == null) return null;
                page = delta < 0 ? edge.before() : edge.after();
                if (page == null || !edges.containsKey(page)) return null;
            }
            return page;
        }
        // Without global numbers this steps one page at a time and returns null when a step would
        // pass either end of the book or enter an unpaged chapter.
        if (!complete) {
            int chapter = page.chapter, index = page.index, sign = Integer.signum(delta);
            for (int step = 0; step < Math.abs(delta); step++) {
                index += sign;
                if (index < 0) {
                    chapter--;
                    if (chapter < 0 || counts[chapter] == 0) return null;
                    index = counts[chapter] - 1;
                } else if (index >= counts[chapter]) {
                    chapter++;
                    if (chapter >= counts.length || counts[chapter] == 0) return null;
                    index = 0;
                }
            }
            return new Page(chapter, index);
        }
        // number is 1-based and at takes a 0-based index, hence the -1; a result out of range
        // gives null.
        return at(number(page) - 1 + delta);
    }

    /// Returns the chapter that still has to be paged before the page next to
    /// `page` in the given direction is known, or `-1` if it is already known.
    public int missingNeighbor(Page page, int direction) {
        if (edges != null) {
            var edge = edges.get(page);
            // A page absent from the cache needs its own chapter paged first.
            if (edge == null) return page.chapter();
            var target = direction < 0 ? edge.before() : edge.after();
            return (direction < 0 ? edge.first() : edge.last()) || target != null && edges.containsKey(target)
                    ? -1 : page.chapter();
        }
        int adjacent = page.chapter + Integer.signum(direction);
        return adjacent >= 0 && adjacent < counts.length && counts[adjacent] == 0 ? adjacent : -1;
    }

    public List<Page> window(Page center) {
        var pages = new ArrayList<Page>();
        pages.add(center);
        // Collects up to 11 pages: the centre, then after and before in turn at distances 1 to 5,
        // skipping any that move cannot reach.
        for (int distance = 1; distance <= 5; distance++) {
            var after = move(center, distance);
            var before = move(center, -distance);
            if (after != null) pages.add(after);
            if (before != null) pages.add(before);
        }
        return pages;
    }

    public record Page(int chapter, int index) {}
    public record Edge(Page page, Page before, Page after, boolean first, boolean last, int number) {}
}
