/*
 * Shows a text book in a WebView and pages through it. The page document, its stylesheet, its
 * fonts, the book's resources and the page script are all served from https://book.local/ by this
 * view's own request interceptor. The page script (assets/reader/page.js) lays the chapters out in
 * pages and reports back through the ReaderBridge interface; this class keeps the page model
 * (BookPagination), the turn images (PreparedPages through PageRasterizer), the page-turn and
 * rotation animations, the overlays and the Listener. Locations inside the page are in the
 * rendered document of a ReadingProjection; every location that leaves this class is in the
 * original book's coordinates.
 *
 * The page contract, in one place:
 *
 * Page document. The complete HTML document is built by html() for one size and set of insets and
 * served at https://book.local/page/<n> for the live WebView and at
 * https://book.local/orientation/<rotation>/<n> for OrientationPages' preparers:
 *   <!DOCTYPE html><html lang=...><head><meta charset="utf-8">
 *   <meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no">
 *   <style> @font-face rules, page rules, TypographyCss </style></head>
 *   <body><div id="text"><section data-ibq-chapter="0">chapter 0 html</section>...</div>
 *   <script>var ibqConfig = {...};</script>
 *   <script src="https://book.local/reader/page.js"></script></body></html>
 * Each rendered chapter is one section; a chapter's offsets count the UTF-16 units of all its text
 * nodes in document order, exactly as BookDocument.Chapter.text() does. The page itself stays
 * transparent: this view paints the paper (PaperBackground) under the WebView; the stylesheet
 * sets the ink colour on body.
 *
 * ibqConfig (all pixel values in view pixels; the script divides by devicePixelRatio):
 *   {"insets":{"left":l,"top":t,"right":r,"bottom":b}   cutout safe insets the text must avoid
 *    "margin":m                                          page margin; the text keeps
 *                                                        max(margin, inset) from each edge
 *    "spread":bool, "binding":f                          two leaves per screen, spine at f*width
 *    "start":{"chapter":c,"offset":o}                    location to show first
 *    "anchor":{"chapter":c,"offset":o}|null              flow anchor: a page starts exactly here
 *    "provisional":bool                                  one-page excerpt surface
 *    "bounds":[...]|null                                 a pageBounds() result to lay out again
 *    "number":{"page":p,"total":t}                       label of a provisional page (0: none)
 *    "notes":["id",...]                                  ids of the book's notes
 *    "live":bool, "active":bool}                         initial setLiveSurface/setReadingActive
 *
 * Page state (the "state" JSON, also Image.state and PreparedPages' state):
 *   {"chapter":c,"page":i,"leaf":l,"start":{"chapter":c,"offset":o},"end":{"chapter":c,"offset":o},
 *    "counts":[..],"leafCounts":[..],"layoutKey":"..."}
 * chapter is the rendered chapter, page the screen page within it (a turn stop: one leaf, or two
 * in a spread; each chapter starts on a new screen page), leaf the first leaf shown; start is the
 * first character shown and end the exclusive end (the chapter's text length on its last page).
 * counts[i] is
 * the number of screen pages and leafCounts[i] the number of leaves of chapter i, 0 while chapter
 * i is not paged yet. layoutKey changes whenever the geometry or style of the layout changes. The
 * page draws its own number as leaf + 1 + the leafCounts of earlier chapters (none while an
 * earlier count is 0), or the configured number on a provisional page.
 *
 * Functions Java evaluates in the page (results are JSON literals, as evaluateJavascript gives):
 *   setReadingActive(bool)                 pauses or resumes background paging of other chapters
 *   setLiveSurface(bool)                   a non-live page sends only measured(), no other message
 *   rebaseLocation(chapter, offset)        re-cuts the flow so a page starts exactly there, shows
 *                                          it; returns the state as a JSON string; sends page()
 *   goLocation(chapter, offset)            shows the page of the current flow containing the
 *                                          location; returns the state string; sends page()
 *   goAnchor(chapter, id)                  shows the page holding element #id of the chapter;
 *                                          returns the state string; sends page()
 *   showPage(chapter, page, report)        shows screen page `page` of the chapter; returns the
 *                                          state string (null if not paged); page() if report
 *   paginate(chapter)                      pages that chapter now, even while inactive; sends
 *                                          measured() when done
 *   setGeometry(json)                      new {"insets","margin","spread","binding"} or a new
 *                                          viewport size: sends formatting(), measured(), page()
 *                                          for the page holding the old start
 *   setPageNumber(page, total)             redraws a provisional page's label; returns true
 *   rangeRects(chapter, offset, length)    JSON string: [[left,top,right,bottom],...] in view
 *                                          pixels of that range on the visible page, [] if none
 *   locate(chapter, offset)                JSON string {"chapter":c,"page":i} of the screen page
 *                                          holding it, or null while that chapter is not paged
 *   clearSelection()                       drops the text selection; sends selection()
 *
 * Messages the page sends back are the @JavascriptInterface methods of Bridge below.
 */
package me.seltedor.ibouquiniste.reader;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class TextReaderView {
    /**
     * The ReaderBridge object of one WebView (the live one or a preparer). Its methods run on the
     * WebView's binder thread and post to the main thread; messages from a WebView that is no
     * longer the live one are ignored, apart from measured(), which preparers send too.
     */
    final class Bridge {
        final WebView web;

        Bridge(WebView web) {
            this.web = web;
        }

        /**
         * A layout measurement, sent after the first layout and whenever counts, leafCounts or
         * layoutKey change: {"state":state,"counts":[int,...]} where counts equals state.counts.
         */
        @JavascriptInterface public void measured(String json) {
        }

        /**
         * The visible page, sent after every move (open, goLocation, rebaseLocation, goAnchor,
         * showPage with report, relayout):
         * {"state":state,
         *  "leaves":1|2, "first":bool, "last":bool,   first/last page of the book
         *  "links":[[left,top,right,bottom],...],      link rectangles, view pixels
         *  "bounds":[{"leaves":n,...},...],            layout JSON for reusePageBounds (element 0 has leaves)
         *  "needsMore":bool,            provisional: the text ran out before the page was full
         *  "extraLines":double,         the paragraph gap measured in line heights
         *  "timings":{...}}             the script's own timings in ms
         */
        @JavascriptInterface public void page(String json) {
        }

        /** A relayout has started (fonts, geometry); page() follows when it is done. */
        @JavascriptInterface public void formatting() {
        }

        /**
         * A tapped link that is not a note: an external URL, or "booklink:<URL-encoded
         * path[#fragment]>" for a link inside the book, which Java resolves to a chapter and then
         * shows with goAnchor (or goLocation at the chapter start without a fragment).
         */
        @JavascriptInterface public void link(String href) {
        }

        /** A tapped "#id" link whose id is a note of the book (the page gets the ids in ibqConfig.notes). */
        @JavascriptInterface public void note(String id) {
        }

        /**
         * The text selection changed: {"active":bool,"text":"...","start":{"chapter":c,"offset":o}};
         * active false (text "") once the selection is gone.
         */
        @JavascriptInterface public void selection(String json) {
        }
    }
}
