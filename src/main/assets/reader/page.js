/*
 * The page script of TextReaderView: it lays the book's chapters out in pages inside the WebView
 * and reports back through window.ReaderBridge. Each chapter (a section[data-ibq-chapter]) is
 * cut into leaves with CSS columns: one column per leaf, as wide and as high as the text area the
 * margin and the safe insets leave, with further columns running off to the right; a screen page
 * shows one leaf, or two in a spread, and moving to a page shifts the chapter to the left. Only
 * the visible chapter is displayed; other chapters are laid out for a moment when they are
 * counted. A chapter may be cut into parts, each starting on a new screen page: at the flow
 * anchor (so a page starts exactly there) and at the end of a reused page boundary. Offsets count
 * the UTF-16 units of all text nodes of a section in document order, as Chapter.text() does; the
 * first character of a leaf is found by a binary search over the characters' rectangles. The
 * functions TextReaderView evaluates and the messages it receives are described in its class
 * comment; all pixel values exchanged with it are view pixels. Java evaluates nothing before the
 * first measured() or page(), apart from setReadingActive.
 */
(function () {
    'use strict';

    var config = window.ibqConfig || {};
    var dpr = window.devicePixelRatio || 1;
    /** Whether messages other than measured() are sent, and whether other chapters are paged. */
    var live = config.live !== false, active = config.active !== false;
    /** True once fonts are loaded and the first page is laid out; events wait for it. */
    var ready = false;
    /** One entry per rendered chapter, see chapterOf. */
    var chapters = [];
    /** The page geometry in CSS pixels, from computeGeometry. */
    var geometry = null;
    /** The shown chapter and screen page. */
    var current = {chapter: 0, page: 0};
    /** The flow anchor ({chapter, offset}) or null, and the offset a reused boundary ends at. */
    var anchor = config.anchor || null;
    var boundsEnd = null;
    /** The label of a provisional page, the set of note ids, the script's timings. */
    var number = config.number || {page: 0, total: 0};
    var notes = {};
    var timings = {};
    var backgroundTimer = 0, imageTimer = 0;
    /** Chapters whose images finished loading after they were laid out. */
    var imageChapters = {};
    /** What the last measured() and selection() said, so unchanged ones are not sent again. */
    var lastMeasured = '', lastSelection = '';
    /** The script's layout rules, the page number labels (one per leaf), a range for measuring. */
    var layoutStyle, labels = [];
    var range = document.createRange();
    /** The CSS pixels kept free above and below the page number label. */
    var LABEL_GAP = 4;

    /** Sends a message through the bridge; a page that is not live sends only measured(). */
    function send(method, argument) {
        var bridge = window.ReaderBridge;
        if (!bridge || !live && method !== 'measured') return;
        if (argument === undefined) bridge[method]();
        else bridge[method](argument);
    }

    /**
     * Works out the text area from the view's size (the configured one, else the window's), the
     * margin and the insets, all converted to CSS pixels and snapped to device pixels. The text
     * keeps max(margin, inset) from each edge, and at the bottom at least the page number's strip
     * (the label with LABEL_GAP above and below); in a spread the spine sits at binding * width
     * with a margin on either side of it, and both leaves get the narrower of the two widths.
     * Leaves follow each other at a pitch of width + 2 margins.
     */
    function computeGeometry() {
        var snap = function (value) { return Math.round(value * dpr) / dpr; };
        var insets = config.insets || {};
        var width = config.width > 0 ? snap(config.width / dpr) : window.innerWidth;
        var height = config.height > 0 ? snap(config.height / dpr) : window.innerHeight;
        var margin = snap((config.margin || 0) / dpr);
        var left = Math.max(margin, snap((insets.left || 0) / dpr));
        var top = Math.max(margin, snap((insets.top || 0) / dpr));
        var right = Math.max(margin, snap((insets.right || 0) / dpr));
        var label = labelSize();
        var bottom = Math.max(margin, snap((insets.bottom || 0) / dpr), snap(label + 2 * LABEL_GAP));
        var leaves = config.spread ? 2 : 1, column, x;
        if (leaves === 2) {
            var spine = snap((config.binding || 0.5) * width);
            column = Math.min(spine - margin - left, width - right - spine - margin);
            x = spine - margin - column;
        } else {
            column = width - left - right;
            x = left;
        }
        column = Math.max(1, column);
        var text = document.getElementById('text');
        var style = Array.prototype.map.call(document.querySelectorAll('style'),
            function (element) { return element === layoutStyle ? '' : element.textContent; }).join('');
        return {
            width: width, height: height, margin: margin, top: top, bottom: bottom, x: x,
            column: column, columnHeight: Math.max(1, height - top - bottom),
            pitch: column + 2 * margin, leaves: leaves, label: label,
            key: [width, height, dpr, left, top, right, bottom, margin, leaves, x, column,
                getComputedStyle(text).fontSize, hash(style)].join(',')
        };
    }

    /** A short hash of a string, so the layout key changes with the stylesheet. */
    function hash(text) {
        var value = 0;
        for (var i = 0; i < text.length; i++) value = (value * 31 + text.charCodeAt(i)) | 0;
        return (value >>> 0).toString(36);
    }

    /**
     * Writes the layout rules for the current geometry: the text box over the whole page, clipped
     * to the leaves and their margins, the chapter sections at the first leaf's place, the column parts, images kept
     * inside a leaf, page-break markers as column breaks and the page number labels.
     */
    function applyGeometry() {
        geometry = computeGeometry();
        var g = geometry, clipRight = g.width - (g.x + g.leaves * g.pitch - g.margin), size = g.label;
        layoutStyle.textContent =
            'html,body{margin:0;padding:0;overflow:hidden;}' +
            '#text{position:fixed;left:0;top:0;width:' + g.width + 'px;height:' + g.height +
            'px;margin:0;padding:0;' +
            'overflow:clip;clip-path:inset(0 ' + Math.max(0, clipRight) + 'px 0 ' +
            Math.max(0, g.x - g.margin) + 'px);}' +
            '#text>section[data-ibq-chapter]{display:none;position:absolute;margin:0;padding:0;' +
            'left:' + g.x + 'px;top:' + g.top + 'px;width:' + g.column + 'px;height:' +
            g.columnHeight + 'px;}' +
            '#text>section.ibq-shown{display:block;}' +
            '#text>section.ibq-measuring{display:block;visibility:hidden;}' +
            '.ibq-part{position:absolute;top:0;margin:0;padding:0;width:' + g.column + 'px;height:' +
            g.columnHeight + 'px;column-count:1;column-gap:' + 2 * g.margin +
            'px;column-fill:auto;overflow-wrap:break-word;}' +
            '.ibq-part img{max-width:100%;max-height:' + g.columnHeight +
            'px;width:auto;height:auto;object-fit:contain;break-inside:avoid;}' +
            '.ibq-part [data-ibq-break=\'page\']{break-before:column;}' +
            '.ibq-number{position:fixed;margin:0;padding:0;text-align:center;white-space:nowrap;' +
            'overflow:hidden;width:' + g.column + 'px;font-size:' + size + 'px;line-height:' + size +
            'px;top:' + Math.min(g.height - size, g.height - g.bottom / 2 - size / 2) + 'px;}';
        while (labels.length < g.leaves) {
            labels.push(document.createElement('div'));
            labels[labels.length - 1].className = 'ibq-number';
            labels[labels.length - 1].style.fontFamily = getComputedStyle(document.getElementById('text')).fontFamily;
            document.body.appendChild(labels[labels.length - 1]);
        }
        while (labels.length > g.leaves) document.body.removeChild(labels.pop());
        for (var i = 0; i < labels.length; i++)
            labels[i].style.left = g.x + i * g.pitch + 'px';
    }

    /** The page number's size: the stylesheet's --ibq-number-size, else 12 CSS pixels. */
    function labelSize() {
        var size = getComputedStyle(document.getElementById('text')).getPropertyValue('--ibq-number-size');
        return parseFloat(size) || 12;
    }

    /**
     * Builds the entry of one section: its parts (first the whole content wrapped in one
     * div.ibq-part), its text nodes once indexed, and its counts once measured.
     */
    function chapterOf(section, index) {
        var part = document.createElement('div');
        part.className = 'ibq-part';
        while (section.firstChild) part.appendChild(section.firstChild);
        section.appendChild(part);
        return {index: index, section: section, parts: [{element: part, from: 0}], cuts: '', nodes: null,
            starts: null, length: 0, measured: false, count: 0, leafCount: 0, pageStarts: []};
    }

    /**
     * Lists the chapter's text nodes in document order with the offset each one starts at, the
     * same characters Chapter.text() holds.
     */
    function index(chapter) {
        if (chapter.nodes) return;
        var walker = document.createTreeWalker(chapter.section, NodeFilter.SHOW_TEXT), node, length = 0;
        chapter.nodes = [];
        chapter.starts = [];
        while ((node = walker.nextNode())) {
            chapter.nodes.push(node);
            chapter.starts.push(length);
            length += node.data.length;
        }
        chapter.length = length;
    }

    /**
     * The text position of an offset: the node holding the character at it (and its place in the
     * chapter's list) and the index inside that node; with end set, the position just after the
     * character before it instead. Null in a chapter without text.
     */
    function position(chapter, offset, end) {
        index(chapter);
        var nodes = chapter.nodes, starts = chapter.starts;
        if (!nodes.length) return null;
        var low = 0, high = nodes.length - 1;
        // The last node starting at or before the offset (strictly before for an end).
        while (low < high) {
            var middle = (low + high + 1) >> 1;
            if (end ? starts[middle] < offset : starts[middle] <= offset) low = middle;
            else high = middle - 1;
        }
        if (!end) while (low < nodes.length - 1 && offset >= starts[low] + nodes[low].data.length) low++;
        return {node: nodes[low], at: low,
            index: Math.max(0, Math.min(nodes[low].data.length, offset - starts[low]))};
    }

    /** The number of characters (text-node units) before a DOM position inside the section. */
    function offsetBefore(section, node, offset) {
        var before = document.createRange();
        before.setStart(section, 0);
        before.setEnd(node, offset);
        return before.toString().length;
    }

    /** The chapter entry a DOM node lies in, or null. */
    function chapterOfNode(node) {
        var element = node.nodeType === 1 ? node : node.parentElement;
        var section = element && element.closest('#text>section[data-ibq-chapter]');
        for (var i = 0; section && i < chapters.length; i++)
            if (chapters[i].section === section) return chapters[i];
        return null;
    }

    /**
     * Cuts a chapter again so that new parts start at the given offsets (ascending, inside the
     * chapter): the parts are first joined back into one, then each cut splits the last part.
     */
    function cut(chapter, offsets) {
        join(chapter);
        for (var i = 0; i < offsets.length; i++) {
            index(chapter);
            split(chapter, offsets[i]);
            chapter.nodes = null;
        }
        index(chapter);
        chapter.cuts = String(offsets);
        chapter.measured = false;
        chapter.pageStarts = [];
    }

    /**
     * Moves everything from the offset on out of the last part into a new part. The cut moves
     * outwards while it sits at the very start of an element, so a block that starts there is
     * not split; a block that is split continues in a clone marked data-ibq-clone (for join) and
     * data-ibq-window-continuation (no first-line indent, as on an excerpt page), without the id
     * and page break of the original.
     */
    function split(chapter, offset) {
        var last = chapter.parts[chapter.parts.length - 1].element, at = position(chapter, offset, false);
        var cutRange = document.createRange();
        cutRange.setStart(at.node, at.index);
        while (cutRange.startContainer !== last && cutRange.startOffset === 0)
            cutRange.setStartBefore(cutRange.startContainer);
        cutRange.setEnd(last, last.childNodes.length);
        var depth = 0;
        for (var node = cutRange.startContainer; node !== last; node = node.parentNode)
            if (node.nodeType === 1) depth++;
        var fragment = cutRange.extractContents(), clone = fragment.firstChild;
        for (var i = 0; i < depth && clone; i++, clone = clone.firstChild) {
            clone.setAttribute('data-ibq-clone', 'true');
            clone.removeAttribute('id');
            clone.removeAttribute('data-ibq-break');
            if (/^(SECTION|P|DIV|LI|BLOCKQUOTE|PRE|H[1-6])$/.test(clone.tagName))
                clone.setAttribute('data-ibq-window-continuation', 'true');
        }
        var part = document.createElement('div');
        part.className = 'ibq-part';
        part.appendChild(fragment);
        chapter.section.appendChild(part);
        chapter.parts.push({element: part, from: offset});
    }

    /** Joins a chapter's parts back into the first one, merging each split block with its clone. */
    function join(chapter) {
        for (var i = chapter.parts.length - 1; i > 0; i--) {
            merge(chapter.parts[i - 1].element, chapter.parts[i].element);
            chapter.section.removeChild(chapter.parts[i].element);
        }
        chapter.parts.length = 1;
        chapter.parts[0].element.style.left = '0px';
        chapter.nodes = null;
    }

    /**
     * Appends the children of `from` to `into`; a leading clone is first merged into the last
     * child it was split from, and a leading text node into a trailing one.
     */
    function merge(into, from) {
        var left = into.lastChild, right = from.firstChild;
        if (left && right && right.nodeType === 1 && right.hasAttribute('data-ibq-clone')) {
            merge(left, right);
            from.removeChild(right);
        } else if (left && right && left.nodeType === 3 && right.nodeType === 3) {
            left.appendData(right.data);
            from.removeChild(right);
        }
        while (from.firstChild) into.appendChild(from.firstChild);
    }

    /**
     * The offsets a chapter should be cut at, ascending: the flow anchor and a reused boundary's
     * end, where they fall inside the chapter.
     */
    function cutsOf(chapter) {
        var offsets = [];
        if (anchor && anchor.chapter === chapter.index) offsets.push(anchor.offset);
        if (boundsEnd && boundsEnd.chapter === chapter.index) offsets.push(boundsEnd.offset);
        index(chapter);
        return offsets.filter(function (offset, i) {
            return offset > 0 && offset < chapter.length && offsets.indexOf(offset) === i;
        }).sort(function (a, b) { return a - b; });
    }

    /**
     * Runs fn with the chapter laid out: the shown chapter as it is, any other one displayed
     * hidden for the time of the call.
     */
    function laidOut(chapter, fn) {
        var section = chapter.section;
        if (section.classList.contains('ibq-shown')) return fn();
        section.classList.add('ibq-measuring');
        try {
            return fn();
        } finally {
            section.classList.remove('ibq-measuring');
        }
    }

    /** The x position of slot (leaf column) 0 of a chapter in the viewport. */
    function origin(chapter) {
        return chapter.section.getBoundingClientRect().left;
    }

    /** The slot a rectangle lies in, from its middle (kept within a column's width). */
    function slotOf(rect, left) {
        var middle = rect.left + Math.min(rect.width, geometry.column) / 2;
        return Math.floor((middle - left + geometry.margin) / geometry.pitch);
    }

    /**
     * Counts the leaves of each part of a laid-out chapter. Parts follow each other on whole
     * screen pages: a part's first slot is the first slot of a screen after the previous part.
     * A part's last leaf is the slot of the last thing in it with a box of some size.
     */
    function measure(chapter) {
        index(chapter);
        var slot = 0, leaf = 0, left = origin(chapter), leaves = geometry.leaves;
        for (var i = 0; i < chapter.parts.length; i++) {
            var part = chapter.parts[i];
            part.element.style.left = slot * geometry.pitch + 'px';
            part.slot = slot;
            part.leaf = leaf;
            part.to = i + 1 < chapter.parts.length ? chapter.parts[i + 1].from : chapter.length;
            part.leaves = Math.max(1, lastSlot(part.element, left) - slot + 1);
            leaf += part.leaves;
            slot += Math.ceil(part.leaves / leaves) * leaves;
        }
        chapter.count = slot / leaves;
        chapter.leafCount = leaf;
        chapter.pageStarts = [];
        chapter.measured = true;
    }

    /** The last slot holding anything of the part, found walking back from its last node. */
    function lastSlot(part, left) {
        var node = part;
        while (node.lastChild) node = node.lastChild;
        var walker = document.createTreeWalker(part, NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT);
        walker.currentNode = node;
        for (; node && node !== part; node = walker.previousNode()) {
            var rects;
            if (node.nodeType === 3) {
                range.selectNodeContents(node);
                rects = range.getClientRects();
            } else rects = node.getClientRects();
            var best = -1;
            for (var i = 0; i < rects.length; i++)
                if (rects[i].width > 0 || rects[i].height > 0) best = Math.max(best, slotOf(rects[i], left));
            if (best >= 0) return best;
        }
        return -1;
    }

    /**
     * The first laid-out character at or after an offset, before `to`: its offset and slot, or
     * null. Text nodes without any box (white space between blocks) are skipped whole.
     */
    function nextShown(chapter, offset, to, left) {
        var at = position(chapter, offset, false);
        if (!at) return null;
        var nodes = chapter.nodes, starts = chapter.starts;
        for (var i = at.at, from = at.index; i < nodes.length && starts[i] < to; i++, from = 0) {
            var node = nodes[i];
            if (from >= node.data.length) continue;
            range.selectNodeContents(node);
            if (!range.getClientRects().length) continue;
            for (var c = from; c < node.data.length && starts[i] + c < to; c++) {
                range.setStart(node, c);
                range.setEnd(node, c + 1);
                var rects = range.getClientRects();
                if (rects.length) return {offset: starts[i] + c, slot: slotOf(rects[0], left)};
            }
        }
        return null;
    }

    /**
     * The offset a screen page starts at: 0 for the first page, the cut offset for the first page
     * of a later part, otherwise the first laid-out character on the page's first slot or later
     * (binary search over the part's characters; the part's end when there is none).
     */
    function pageStart(chapter, page) {
        if (page <= 0) return 0;
        if (chapter.pageStarts[page] !== undefined) return chapter.pageStarts[page];
        var target = page * geometry.leaves, part = partAt(chapter, target), result;
        if (part.slot === target) result = part.from;
        else {
            var left = origin(chapter), low = part.from, high = part.to;
            while (low < high) {
                var middle = (low + high) >> 1, shown = nextShown(chapter, middle, part.to, left);
                if (!shown || shown.slot >= target) high = middle;
                else low = shown.offset + 1;
            }
            var first = low < part.to ? nextShown(chapter, low, part.to, left) : null;
            result = first ? first.offset : part.to;
        }
        chapter.pageStarts[page] = result;
        return result;
    }

    /** The exclusive end of a screen page: the next page's start, or the chapter's length. */
    function pageEnd(chapter, page) {
        return page + 1 < chapter.count ? pageStart(chapter, page + 1) : chapter.length;
    }

    /** The part a slot belongs to. */
    function partAt(chapter, slot) {
        var i = chapter.parts.length - 1;
        while (i > 0 && chapter.parts[i].slot > slot) i--;
        return chapter.parts[i];
    }

    /**
     * The screen page holding an offset: the last page starting at or before it; of several
     * pages starting exactly there (pages holding only images), the first.
     */
    function pageOf(chapter, offset) {
        var low = 0, high = chapter.count - 1;
        while (low < high) {
            var middle = (low + high + 1) >> 1;
            if (pageStart(chapter, middle) <= offset) low = middle;
            else high = middle - 1;
        }
        while (low > 0 && pageStart(chapter, low - 1) === offset) low--;
        return low;
    }

    /** Makes sure a chapter is cut as the flow asks and counted. */
    function ensureMeasured(chapter) {
        if (chapter.measured) return;
        var cuts = cutsOf(chapter);
        if (String(cuts) !== chapter.cuts) cut(chapter, cuts);
        laidOut(chapter, function () { measure(chapter); });
    }

    /** Displays a chapter alone (the one shown before is hidden) and makes sure it is counted. */
    function display(chapterIndex) {
        var chapter = chapters[chapterIndex];
        if (!chapter.section.classList.contains('ibq-shown')) {
            chapters[current.chapter].section.classList.remove('ibq-shown');
            chapter.section.classList.add('ibq-shown');
            current = {chapter: chapterIndex, page: 0};
        }
        ensureMeasured(chapter);
        return chapter;
    }

    /** Shows a chapter's screen page: the chapter is displayed and moved to that page. */
    function show(chapterIndex, page) {
        var chapter = display(chapterIndex);
        page = Math.max(0, Math.min(chapter.count - 1, page));
        chapter.section.style.transform = 'translateX(' + -page * geometry.leaves * geometry.pitch + 'px)';
        current = {chapter: chapterIndex, page: page};
        drawLabels();
    }

    /** The index of the content leaf in a slot, or -1 for the blank slot ending a part. */
    function leafAt(chapter, slot) {
        var part = partAt(chapter, slot), leaf = slot - part.slot;
        return leaf < part.leaves ? part.leaf + leaf : -1;
    }

    /**
     * Draws the page numbers under the leaves: leaf + 1 + the leaves of earlier chapters while
     * all of those are counted, or on a provisional page the configured number.
     */
    function drawLabels() {
        var chapter = chapters[current.chapter], before = 0;
        for (var i = 0; i < current.chapter; i++) {
            if (!chapters[i].measured) before = -1;
            if (before >= 0) before += chapters[i].leafCount;
        }
        for (i = 0; i < labels.length; i++) {
            var leaf = leafAt(chapter, current.page * geometry.leaves + i), text = '';
            if (config.provisional) {
                if (number.page > 0 && (i === 0 || leaf >= 0)) text = String(number.page + i);
            } else if (before >= 0 && leaf >= 0) text = String(before + leaf + 1);
            labels[i].textContent = text;
        }
    }

    /** The page state: shown chapter, screen page, first leaf, start, end, counts and key. */
    function state() {
        var chapter = chapters[current.chapter];
        return {
            chapter: current.chapter, page: current.page,
            leaf: Math.max(0, leafAt(chapter, current.page * geometry.leaves)),
            start: {chapter: current.chapter, offset: pageStart(chapter, current.page)},
            end: {chapter: current.chapter, offset: pageEnd(chapter, current.page)},
            counts: chapters.map(function (c) { return c.measured ? c.count : 0; }),
            leafCounts: chapters.map(function (c) { return c.measured ? c.leafCount : 0; }),
            layoutKey: geometry.key
        };
    }

    /**
     * Sends measured() when counts, leaf counts or the layout key changed, or when forced, and
     * redraws the page numbers, which depend on the counts.
     */
    function reportMeasured(force) {
        var value = state(), signature = JSON.stringify([value.counts, value.leafCounts, value.layoutKey]);
        if (!force && signature === lastMeasured) return;
        lastMeasured = signature;
        drawLabels();
        send('measured', JSON.stringify({state: value, counts: value.counts}));
    }

    /** Sends page() for the shown page and returns its state as a JSON string. */
    function reportPage(report) {
        var value = state();
        if (report && live) {
            var chapter = chapters[current.chapter], last = chapters.length - 1;
            send('page', JSON.stringify({
                state: value, leaves: geometry.leaves,
                first: current.chapter === 0 && current.page === 0,
                last: current.chapter === last && current.page === chapter.count - 1,
                links: linkRects(chapter),
                bounds: [{leaves: geometry.leaves, start: value.start, end: value.end}],
                needsMore: !!config.provisional && current.chapter === last &&
                    current.page === chapter.count - 1,
                extraLines: extraLines(chapter), timings: timings
            }));
        }
        return JSON.stringify(value);
    }

    /** Whether a client rectangle is on the visible page and has an area. */
    function visible(rect) {
        var g = geometry, middle = (rect.left + rect.right) / 2;
        return rect.width > 0 && rect.height > 0 && middle >= g.x - g.margin &&
            middle <= g.x + g.leaves * g.pitch - g.margin && rect.bottom > 0 && rect.top < g.height;
    }

    /** Client rectangles as [left, top, right, bottom] in view pixels, visible ones only. */
    function viewRects(rects, out) {
        for (var i = 0; i < rects.length; i++)
            if (visible(rects[i])) out.push([rects[i].left * dpr, rects[i].top * dpr,
                rects[i].right * dpr, rects[i].bottom * dpr]);
        return out;
    }

    /** The rectangles of the links on the visible page. */
    function linkRects(chapter) {
        var out = [], links = chapter.section.querySelectorAll('a[href]');
        for (var i = 0; i < links.length; i++) viewRects(links[i].getClientRects(), out);
        return out;
    }

    /**
     * The paragraph gap in line heights: the collapsed margin between the first text paragraph
     * of the chapter and the element after it, divided by the paragraph's line height.
     */
    function extraLines(chapter) {
        var paragraph = chapter.section.querySelector('[data-ibq-role=\'text\']');
        if (!paragraph) return 0;
        var style = getComputedStyle(paragraph), gap = parseFloat(style.marginBottom) || 0;
        var next = paragraph.nextElementSibling;
        if (next) gap = Math.max(gap, parseFloat(getComputedStyle(next).marginTop) || 0);
        var line = parseFloat(style.lineHeight) || 1.2 * parseFloat(style.fontSize);
        return line > 0 ? gap / line : 0;
    }

    /** Shows the page of the current flow holding a location. */
    function showLocation(location) {
        show(location.chapter, pageOf(display(location.chapter), location.offset));
    }

    /** Moves to the page holding a location of the current flow; returns the state string. */
    function goLocation(chapterIndex, offset) {
        showLocation(clampLocation(chapterIndex, offset));
        reportMeasured(false);
        return reportPage(true);
    }

    /** A location kept inside the book; the end of a chapter becomes the next chapter's start. */
    function clampLocation(chapterIndex, offset) {
        var c = Math.max(0, Math.min(chapters.length - 1, chapterIndex | 0)), chapter = chapters[c];
        index(chapter);
        offset = Math.max(0, Math.min(chapter.length, offset | 0));
        if (offset === chapter.length && offset > 0 && c + 1 < chapters.length) return {chapter: c + 1, offset: 0};
        return {chapter: c, offset: offset};
    }

    /**
     * Re-cuts the flow so that a page starts exactly at a location and shows that page. A
     * location that already starts a page keeps the flow as it is.
     */
    function rebaseLocation(chapterIndex, offset) {
        var target = clampLocation(chapterIndex, offset), chapter = display(target.chapter);
        if (pageStart(chapter, pageOf(chapter, target.offset)) !== target.offset) {
            var old = anchor && anchor.chapter < chapters.length ? chapters[anchor.chapter] : null;
            anchor = target;
            if (old && old !== chapter) {
                old.measured = false;
                ensureMeasured(old);
            }
            chapter.measured = false;
        }
        showLocation(target);
        reportMeasured(false);
        return reportPage(true);
    }

    /** Shows the page holding element #id of a chapter (the chapter start without one). */
    function goAnchor(chapterIndex, id) {
        var chapter = chapters[Math.max(0, Math.min(chapters.length - 1, chapterIndex | 0))];
        var element = id ? chapter.section.querySelector('[id="' + CSS.escape(String(id)) + '"]') : null;
        return goLocation(chapter.index, element ?
            offsetBefore(chapter.section, element.parentNode,
                Array.prototype.indexOf.call(element.parentNode.childNodes, element)) : 0);
    }

    /** Shows a screen page of a counted chapter; null while the chapter is not counted. */
    function showPage(chapterIndex, page, report) {
        var chapter = chapters[chapterIndex];
        if (!chapter || !chapter.measured) return null;
        show(chapterIndex, page);
        return reportPage(!!report);
    }

    /** The screen page holding a location, as {"chapter","page"}; null while not counted. */
    function locate(chapterIndex, offset) {
        var chapter = chapters[chapterIndex];
        if (!chapter || !chapter.measured) return null;
        var page = laidOut(chapter, function () {
            return pageOf(chapter, Math.max(0, Math.min(chapter.length, offset | 0)));
        });
        return JSON.stringify({chapter: chapterIndex, page: page});
    }

    /** The rectangles of a text range on the visible page, view pixels, as a JSON string. */
    function rangeRects(chapterIndex, offset, length) {
        if (chapterIndex !== current.chapter) return '[]';
        var chapter = chapters[chapterIndex], from = position(chapter, offset, false),
            to = position(chapter, offset + Math.max(0, length), true);
        if (!from || !to) return '[]';
        var textRange = document.createRange();
        textRange.setStart(from.node, from.index);
        textRange.setEnd(to.node, to.index);
        return JSON.stringify(viewRects(textRange.getClientRects(), []));
    }

    /** Pages a chapter now, even while inactive, and sends measured(). */
    function paginate(chapterIndex) {
        var chapter = chapters[chapterIndex];
        if (chapter) ensureMeasured(chapter);
        reportMeasured(true);
    }

    /**
     * Takes a new geometry ({"width","height","insets","margin","spread","binding"}) and lays the
     * book out again: formatting(), then measured(), then page() for the page holding the
     * previous start.
     */
    function setGeometry(json) {
        var value = typeof json === 'string' ? JSON.parse(json) : json || {};
        ['width', 'height', 'insets', 'margin', 'spread', 'binding'].forEach(function (key) {
            if (key in value) config[key] = value[key];
        });
        var previous = state().start;
        send('formatting');
        relayout(previous);
    }

    /** Counts every chapter afresh at the current geometry and shows the page holding a location. */
    function relayout(location) {
        var started = performance.now();
        applyGeometry();
        chapters.forEach(function (chapter) { chapter.measured = false; });
        showLocation(location);
        timings.layoutMs = performance.now() - started;
        reportMeasured(false);
        reportPage(true);
        schedule();
    }

    /** Redraws a provisional page's label; true once drawn. The total is not drawn. */
    function setPageNumber(page, total) {
        number = {page: page, total: total};
        drawLabels();
        return true;
    }

    /** Pauses or resumes paging the other chapters in the background. */
    function setReadingActive(value) {
        active = !!value;
        if (active) schedule();
        else if (backgroundTimer) {
            clearTimeout(backgroundTimer);
            backgroundTimer = 0;
        }
    }

    /**
     * Whether this page is the live surface (a preparer sends only measured()); a page turning
     * live reports its page.
     */
    function setLiveSurface(value) {
        var was = live;
        live = !!value;
        if (live && !was) reportPage(true);
    }

    /** Drops the text selection and reports it gone. */
    function clearSelection() {
        window.getSelection().removeAllRanges();
        lastSelection = '';
        reportSelection(true);
    }

    /**
     * The next chapter to page in the background: the ones next to the shown chapter first,
     * then the rest from the start of the book; chapters whose images are still loading wait.
     */
    function nextUnpaged() {
        var c = current.chapter, order = [c + 1, c - 1];
        for (var i = 0; i < chapters.length; i++) order.push(i);
        for (i = 0; i < order.length; i++) {
            var chapter = chapters[order[i]];
            if (chapter && !chapter.measured && imagesLoaded(chapter)) return chapter;
        }
        return null;
    }

    /** Whether every image of a chapter has loaded (or failed). */
    function imagesLoaded(chapter) {
        var images = chapter.section.querySelectorAll('img');
        for (var i = 0; i < images.length; i++) if (!images[i].complete) return false;
        return true;
    }

    /** Plans the next slice of background paging while active. */
    function schedule() {
        if (backgroundTimer || !active || !ready || config.provisional || !nextUnpaged()) return;
        backgroundTimer = setTimeout(function () {
            backgroundTimer = 0;
            var started = performance.now(), chapter;
            // Pages chapters for up to 30 ms, then reports and yields.
            while (performance.now() - started < 30 && (chapter = nextUnpaged())) ensureMeasured(chapter);
            reportMeasured(false);
            schedule();
        }, 0);
    }

    /**
     * An image that loads or fails after its chapter was counted changes that layout: the chapter
     * is counted again (the shown one after formatting(), staying at the same start).
     */
    function imageLoaded(event) {
        if (!ready || event.target.tagName !== 'IMG') return;
        var chapter = chapterOfNode(event.target);
        if (!chapter) return;
        if (chapter.measured) imageChapters[chapter.index] = true;
        if (!imageTimer) imageTimer = setTimeout(function () {
            imageTimer = 0;
            var shown = state().start, changed = imageChapters;
            imageChapters = {};
            if (changed[shown.chapter]) send('formatting');
            Object.keys(changed).forEach(function (c) { chapters[c].measured = false; });
            if (changed[shown.chapter]) relayoutChapter(shown);
            else {
                Object.keys(changed).forEach(function (c) { ensureMeasured(chapters[c]); });
                reportMeasured(false);
            }
            schedule();
        }, 0);
    }

    /** Counts the shown chapter again and shows the page holding a location. */
    function relayoutChapter(location) {
        showLocation(location);
        reportMeasured(false);
        reportPage(true);
    }

    /** Reports the selection: its text and where it starts, or inactive once gone. */
    function reportSelection(force) {
        if (!ready) return;
        var selection = window.getSelection(), value = {active: false, text: '', start: null};
        if (selection.rangeCount && !selection.isCollapsed) {
            var selected = selection.getRangeAt(0), chapter = chapterOfNode(selected.startContainer);
            if (chapter) value = {active: true, text: selection.toString(), start: {chapter: chapter.index,
                offset: offsetBefore(chapter.section, selected.startContainer, selected.startOffset)}};
        }
        if (!value.active) value.start = {chapter: current.chapter, offset: 0};
        var text = JSON.stringify(value);
        if (!force && text === lastSelection) return;
        lastSelection = text;
        send('selection', text);
    }

    /**
     * A tap on a link: a "#id" link to a note sends note(id), one to another place in the book
     * goes there, and any other sends link(href) with the attribute as written.
     */
    function clicked(event) {
        var link = event.target.closest('a[href]');
        if (!link) return;
        event.preventDefault();
        if (!ready) return;
        var href = link.getAttribute('href');
        if (href.charAt(0) === '#') {
            var id = decodeURIComponent(href.substring(1));
            if (notes[id]) send('note', id);
            else {
                var target = document.getElementById(id), chapter = target && chapterOfNode(target);
                if (chapter) goAnchor(chapter.index, id);
            }
            return;
        }
        send('link', href);
    }

    /** Resolves once every declared font face has loaded (or failed) and the font set is ready. */
    function fontsLoaded() {
        var faces = [];
        document.fonts.forEach(function (face) { faces.push(face.load().catch(function () {})); });
        return Promise.all(faces).then(function () { return document.fonts.ready; });
    }

    /** Resolves once the images of a chapter have loaded (or failed). */
    function chapterImages(chapter) {
        var images = chapter.section.querySelectorAll('img'), waits = [];
        for (var i = 0; i < images.length; i++) {
            if (images[i].complete) continue;
            waits.push(new Promise(function (resolve) {
                images[i].addEventListener('load', resolve);
                images[i].addEventListener('error', resolve);
            }));
        }
        return Promise.all(waits);
    }

    /**
     * Sets the page up: builds the chapter entries and the labels, waits for the fonts and the
     * start chapter's images, cuts the flow at the anchor and a reused boundary's end, shows the
     * page holding the start and reports measured() and page().
     */
    function start() {
        var started = performance.now();
        (config.notes || []).forEach(function (id) { notes[id] = true; });
        var sections = document.querySelectorAll('#text>section[data-ibq-chapter]');
        for (var i = 0; i < sections.length; i++) chapters.push(chapterOf(sections[i], i));
        layoutStyle = document.createElement('style');
        document.head.appendChild(layoutStyle);
        if (!chapters.length) return;
        fontsLoaded().then(function () {
            timings.fontsMs = performance.now() - started;
            var first = config.start || {chapter: 0, offset: 0};
            return chapterImages(chapters[Math.max(0, Math.min(chapters.length - 1, first.chapter | 0))]);
        }).then(function () {
            var laidStart = performance.now();
            timings.imagesMs = laidStart - started - timings.fontsMs;
            if (config.bounds && config.bounds.length && config.bounds[0].end) boundsEnd = config.bounds[0].end;
            applyGeometry();
            showLocation(clampLocation((config.start || {}).chapter, (config.start || {}).offset));
            ready = true;
            timings.layoutMs = performance.now() - laidStart;
            reportMeasured(true);
            reportPage(true);
            schedule();
        });
    }

    document.addEventListener('click', clicked, true);
    document.addEventListener('selectionchange', function () { reportSelection(false); });
    document.addEventListener('load', imageLoaded, true);
    document.addEventListener('error', imageLoaded, true);

    window.setReadingActive = setReadingActive;
    window.setLiveSurface = setLiveSurface;
    window.rebaseLocation = rebaseLocation;
    window.goLocation = goLocation;
    window.goAnchor = goAnchor;
    window.showPage = showPage;
    window.paginate = paginate;
    window.setGeometry = setGeometry;
    window.setPageNumber = setPageNumber;
    window.rangeRects = rangeRects;
    window.locate = locate;
    window.clearSelection = clearSelection;

    start();
})();
