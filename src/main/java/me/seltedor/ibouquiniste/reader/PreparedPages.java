/*
 * Keeps rendered page bitmaps for a window of wanted pages, keyed by page. When the holder goes
 * inactive, each bitmap is handed to a PageRasterizer to encode, and the bitmap is swapped for the
 * bytes. restore() asks for those bytes to be decoded back into a bitmap. The encode and decode
 * callbacks check that they still apply before changing anything: the holder's activity, whether
 * the same Entry object is still stored, and whether the page is still wanted. Only entries
 * holding a live bitmap count as present, so pages held only as bytes are reported as missing.
 */
package me.seltedor.ibouquiniste.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import me.seltedor.ibouquiniste.core.BookPagination;

import org.json.JSONException;
import org.json.JSONObject;

final class PreparedPages {
    private final Map<BookPagination.Page, Entry> entries = new HashMap<>();
    /**
     * Only ever grows: eleven times the largest bitmap allocation passed to put(), counted even
     * for pages that are not kept.
     */
    long budget;
    int encodedPages;
    int restoredPages;
    private List<BookPagination.Page> wanted = Collections.emptyList();
    private boolean active = true;

    void active(boolean active, PageRasterizer rasterizer, View view) {
        this.active = active;
        if (active) return;
        for (Entry entry : entries.values()) {
            // Skips entries that are already bytes, and entries already handed to the rasterizer,
            // so one bitmap is never queued twice.
            if (entry.bitmap == null || entry.encoding) continue;
            var bitmap = entry.bitmap;
            entry.encoding = true;
            rasterizer.encode(
                view, bitmap,
                () -> !this.active && entries.containsValue(entry) && entry.bitmap == bitmap,
                () -> {
                    entry.encoding = false;
                    // Re-runs the scan while the holder is still inactive, so entries that still
                    // hold a bitmap are queued again.
                    if (!this.active) active(false, rasterizer, view);
                },
                result -> {
                    entry.encoding = false;
                    // Drops the result if the holder became active, or if the entry was evicted or
                    // replaced, or got a new bitmap while encoding ran.
                    if (this.active || !entries.containsValue(entry) || entry.bitmap != bitmap) return;
                    entry.encoded = result;
                    entry.bitmap = null;
                    encodedPages++;
                });
        }
    }

    boolean restore(BookPagination.Page page, PageRasterizer rasterizer, View view, int maxDimension,
                    Runnable ready) {
        Entry entry = entries.get(page);
        // Returns false when there is nothing to decode: no entry, a bitmap already present, or no
        // bytes stored. True only means a decode was requested.
        if (entry == null || entry.bitmap != null || entry.encoded == null) return false;
        rasterizer.decode(
            view, entry.encoded, maxDimension,
            () -> active && entries.get(page) == entry && wanted.contains(page), ready,
            result -> {
                // The decode can finish after a put() or window() call has replaced or evicted the
                // entry. The orphan bitmap is then recycled rather than kept.
                if (!active || entries.get(page) != entry || entry.bitmap != null) {
                    result.recycle();
                } else {
                    entry.bitmap = result;
                    entry.encoded = null;
                    restoredPages++;
                }
                // ready runs whether or not the bitmap was kept.
                ready.run();
            });
        return true;
    }

    void window(List<BookPagination.Page> pages) {
        // Copied so that later changes to the caller's list cannot shift the window. Its order
        // decides which page missingExcept() reports first.
        wanted = List.copyOf(pages);
        entries.keySet().retainAll(wanted);
    }

    void clear() {
        entries.clear();
        wanted = Collections.emptyList();
    }

    void remove(BookPagination.Page page) {
        entries.remove(page);
    }

    void invalidateNumbers(BookPagination pagination) {
        // Drops any entry whose stored printed number no longer matches what the pagination now
        // gives for its leaf.
        entries.values().removeIf(entry -> entry.printedNumber != pagination.number(entry.printedLeaf));
    }

    Entry get(BookPagination.Page page) {
        Entry entry = entries.get(page);
        // Entries holding only encoded bytes read as absent here, and so also in contains() and
        // missingExcept().
        return entry == null || entry.bitmap == null ? null : entry;
    }

    int size() {
        return entries.size();
    }

    boolean contains(BookPagination.Page page) {
        return get(page) != null;
    }

    boolean wants(BookPagination.Page page) {
        return wanted.contains(page);
    }

    BookPagination.Page missing() {
        return missingExcept(null);
    }

    BookPagination.Page missingExcept(BookPagination.Page exception) {
        return missingExcept(exception, Set.of());
    }

    BookPagination.Page missingExcept(BookPagination.Page exception, Set<BookPagination.Page> drawn) {
        // Returns the first page, in window order, that is not excluded, not already drawn and has
        // no live bitmap; null when all are covered.
        for (BookPagination.Page page : wanted) {
            if (!page.equals(exception) && !drawn.contains(page) && !contains(page)) return page;
        }
        return null;
    }

    void put(BookPagination.Page page, Bitmap bitmap, String state) {
        budget = Math.max(budget, 11L * bitmap.getAllocationByteCount());
        // Storing always creates a new Entry, so callbacks still pending against the old entry
        // fail their identity checks.
        if (wants(page)) entries.put(page, new Entry(bitmap, state));
    }

    long bytes() {
        return entries.values().stream().mapToLong(entry -> entry.bitmap == null
            ? entry.encoded == null ? 0 : entry.encoded.length
            : entry.bitmap.getAllocationByteCount()).sum();
    }

    Bitmap capture(View host) {
        // Bitmap.createBitmap rejects zero dimensions, so a view that has not been laid out still
        // yields a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, host.getWidth()), Math.max(1, host.getHeight()),
            Bitmap.Config.ARGB_8888);
        host.draw(new Canvas(bitmap));
        return bitmap;
    }

    void captureAsync(View host, PageRasterizer rasterizer, Consumer<Bitmap> ready) {
        rasterizer.capture(host, Math.max(1, host.getWidth()), Math.max(1, host.getHeight()), ready);
    }

    Bitmap capture(Bitmap bitmap) {
        return bitmap;
    }

    static final class Entry {
        final String state;
        final BookPagination.Page printedLeaf;
        final int printedNumber;
        Bitmap bitmap;
        byte[] encoded;
        boolean encoding;

        Entry(Bitmap bitmap, String state) {
            this.bitmap = bitmap;
            this.state = state;
            // The printed number is leaf + 1 plus the leaf counts of all earlier chapters. For
            // example, chapter 2, leaf 3 with leafCounts [10, 5] gives 4 + 10 + 5 = 19.
            try {
                var json = new JSONObject(state);
                int chapter = json.getInt("chapter");
                int leaf = json.getInt("leaf");
                int printed = leaf + 1;
                var counts = json.getJSONArray("leafCounts");
                for (int i = 0; i < chapter; i++) {
                    int count = counts.getInt(i);
                    if (count == 0) {
                        // An earlier chapter has no known leaf count, so no number can be printed
                        printed = 0;
                        break;
                    }
                    printed += count;
                }
                // A state with a "directory" key takes its number straight from "number" and
                // ignores the sum.
                if (json.has("directory")) printed = json.getInt("number");
                this.printedLeaf = new BookPagination.Page(chapter, leaf);
                this.printedNumber = printed;
            } catch (JSONException e) {
                // Malformed state, a missing key, or a leafCounts array shorter than the chapter
                // index all end here.
                throw new IllegalStateException("Invalid cached page number", e);
            }
        }

        Bitmap bitmap() {
            return bitmap;
        }

        String state() {
            return state;
        }
    }
}
