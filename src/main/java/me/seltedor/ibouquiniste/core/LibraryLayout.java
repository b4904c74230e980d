/*
 * Computes where book covers sit in a library viewport. fit turns pixel size and display density
 * into rows, columns, cover size, left edge and horizontal step: portrait phones go to
 * phoneShelves, while landscape phones and tablets use fit's own shelf arithmetic. list builds a
 * one-column layout instead. Every cover size keeps the 146:196 aspect ratio. Callers then ask
 * rowHeight and coverTop about each visible row, and both rely on rows being at least 1, which
 * every factory guarantees.
 */
package me.seltedor.ibouquiniste.core;

/// Shelf geometry for one library viewport.
public record LibraryLayout(
        int width,
        int height,
        int rows,
        int columns,
        double coverWidth,
        double coverHeight,
        double edge,
        double step,
        boolean authors
) {
    /**
     * Reference cover size in layout units; every width and height conversion below keeps this
     * ratio, and the 8-unit finish and 130-unit drawn width are measured against it.
     */
    private static final double COVER_WIDTH = 146.0;
    private static final double COVER_HEIGHT = 196.0;

    /**
     * Zero or negative sizes become 1 pixel and density is floored at 0.1, so none of the
     * divisions below can divide by zero.
     */
    public static LibraryLayout fit(int rawWidth, int rawHeight, float density, boolean authors) {
        var width = Math.max(1, rawWidth);
        var height = Math.max(1, rawHeight);
        var scale = Math.max(0.1, density);
        var minSide = Math.min(width, height);
        var minSideDp = minSide / scale;
        /// A short side of at least 600 dp counts as a tablet.
        var tablet = minSideDp >= 600.0;
        if (!tablet && width <= height) return phoneShelves(width, height, scale, authors);
        // Target row height in dp is 148 for plain covers; with authors it is 230 on tablets and
        // 155 otherwise. Example: height 1600 px at density 2 without authors gives round(800 /
        // 148) = 5 shelf rows.
        var baseRows = Math.round(height / scale / (authors ? (tablet ? 230 : width > height ? 155 : 195) : 148.0));
        var shelfRows = Math.max(1, Math.min(16, (int) baseRows));
        // Only five sixths of the shelf rows are laid out, rounded down but never below 1, so 5
        // shelf rows give 4 rows and 1 gives 1.
        var rows = Math.max(1, shelfRows * 5 / 6);
        var rowHeight = height / (double) rows;
        var fillRatio = authors ? 0.75 : 0.79;
        var coverHeight = rowHeight * fillRatio;
        var coverWidth = coverHeight * COVER_WIDTH / COVER_HEIGHT;
        var margin = scale * 8.0;
        // The side inset is 2.7% of the width, raised to at least 8 dp, but the 10% cap wins when
        // the two conflict.
        var edge = Math.min(Math.max(margin, width * 0.027), width * 0.100);
        var tabletSpread = width - edge * 2.0;
        /// Covers may grow up to 20% beyond the size given by the unreduced row count.
        var largestFit = Math.min(tabletSpread, height / (double) shelfRows * fillRatio * COVER_WIDTH / COVER_HEIGHT * 1.20);
        // A single cover never exceeds the usable spread, and its height follows to keep the
        // aspect ratio.
        if (coverWidth > tabletSpread) {
            coverWidth = tabletSpread;
            coverHeight = coverWidth * COVER_HEIGHT / COVER_WIDTH;
        }
        var gap = Math.max(margin, coverWidth * 0.12);
        // Counts how many covers and gaps fit in the spread. packedWidth shares the spread, minus
        // those gaps, among one more cover than that, and it replaces the cover width only when it
        // is at least 90% of the current width and at least largestFit.
        var fitColumns = Math.max(1, (int) ((tabletSpread + gap) / (coverWidth + gap)));
        var packedWidth = (tabletSpread - fitColumns * gap) / (fitColumns + 1.0);
        if (packedWidth >= Math.max(coverWidth * 0.90, largestFit)) {
            coverWidth = packedWidth;
            coverHeight = coverWidth * COVER_HEIGHT / COVER_WIDTH;
        }
        // Two 8-unit finishes at the 146-unit reference width, scaled to this cover, are excluded
        // from the drawn width used to space the columns.
        var bookFinishWidth = coverWidth * 8.0 / COVER_WIDTH * 2.0;
        var drawWidth = coverWidth - bookFinishWidth;
        var jeweryGap = Math.max(margin, coverWidth * 0.12);
        var shelfSeam = Math.max(bookFinishWidth, (bookFinishWidth + jeweryGap) / 2.0);
        // Columns are fitted over the full viewport width, not the inset spread, with 1.4 seams
        // reserved for the edges.
        var columns = Math.max(1, (int) ((width - 1.4 * shelfSeam) / (drawWidth + shelfSeam)));
        /// Spread the whole viewport width between the books.
        var step = drawWidth + (columns == 1 ? shelfSeam
                : (width - columns * drawWidth) / (columns - 1 + 2.4));
        // The edge centres the run of columns: whatever remains after the last cover and all the
        // steps is split evenly between the two sides.
        return new LibraryLayout(width, height, rows, columns, coverWidth, coverHeight,
                (width - coverWidth - (columns - 1) * step) / 2.0, step, authors);
    }

    /**
     * Sizes portrait-phone shelves from a 120 dp column target and a 112 dp starting cover.
     * Example: 1080×2000 px at density 3 without authors gives 3 columns and a 336 px start; rows
     * round(2000 · 0.79 / 451) = 4; cover height is then capped at 500 · 0.79 = 395 px, giving a
     * width of 294 px.
     */
    private static LibraryLayout phoneShelves(int width, int height, double scale, boolean authors) {
        var columns = Math.max(1, (int) Math.round(width / scale / 120.0));
        var startCoverWidth = 112.0 * scale;
        var startFinishWidth = startCoverWidth * 8.0 / COVER_WIDTH * 2.0;
        var requestedSeam = Math.max(startFinishWidth, (startFinishWidth + Math.max(8.0 * scale, startCoverWidth * 0.12)) / 2.0);
        double seams = columns - 1;
        var seamSlots = 2.4 + seams;
        // Book width lies between 10% of the viewport and the starting cover width, sized so that
        // the columns of 130-unit drawn books plus all seam slots fill the width.
        var bookWidth = Math.min(startCoverWidth,
                Math.max(width * 0.10, (width - requestedSeam * seamSlots) / (columns * 130.0 / COVER_WIDTH)));
        var coverHeight = bookWidth * COVER_HEIGHT / COVER_WIDTH;
        var rowGroup = height * (authors ? 0.75 : 0.79) / coverHeight;
        // With authors the row count rounds down, so covers never shrink to fit; without authors
        // it rounds to nearest, and the next step shrinks covers when rounding up adds a row.
        var rows = Math.max(1, Math.min(16, (int) (authors ? Math.floor(rowGroup) : Math.round(rowGroup))));
        coverHeight = Math.min(coverHeight, height / (double) rows * (authors ? 0.75 : 0.79));
        var coverWidth = coverHeight * COVER_WIDTH / COVER_HEIGHT;
        var drawWidth = 130.0 * coverWidth / COVER_WIDTH;
        // Leftover width is split into seamSlots shares: one between each pair of columns, plus
        // 2.4 shared by the two edges.
        var colStep = drawWidth + (width - columns * drawWidth) / seamSlots;
        var edge = (width - coverWidth - seams * colStep) / 2.0;
        return new LibraryLayout(width, height, rows, columns, coverWidth, coverHeight, edge, colStep, authors);
    }

    /**
     * Places one cover per row in a single column. Rows target 120 dp when the short side reaches
     * 600 dp and 106 dp otherwise, and each cover is 4 dp shorter than its row; step equals the
     * width, so only one column is ever placed.
     */
    public static LibraryLayout list(int width, int height, float density) {
        int rows = Math.max(1, Math.round(height / density / (Math.min(width, height) / density >= 600f ? 120 : 106)));
        double coverHeight = height / (double) rows - 4.0f * density;
        double coverWidth = COVER_WIDTH * coverHeight / COVER_HEIGHT;
        return new LibraryLayout(width, height, rows, 1, coverWidth, coverHeight, 0.0, width, false);
    }

    /**
     * Row heights are differences of rounded cumulative boundaries, so they always sum exactly to
     * height; for example, height 1000 with 3 rows gives 333, 334 and 333. Indexes outside
     * 0..rows-1, including negative ones, wrap via floorMod.
     */
    public int rowHeight(int visibleRow) {
        int row = Math.floorMod(visibleRow, rows);
        return (int) Math.round((double) ((row + 1) * height) / rows) - (int) Math.round((double) (row * height) / rows);
    }

    /**
     * Aligns the point 191/196 of the way down the cover with a line at 83.6% of the row height,
     * or at 80.9% when author layouts are used.
     */
    public double coverTop(int visibleRow) {
        return rowHeight(visibleRow) * (authors ? 0.809 : 0.836) - coverHeight * 191.0 / COVER_HEIGHT;
    }
}
