/*
 * Stands in for com.lizardtech.djvu.GMap of the JavaDjVu library: a rendered raster. Here every
 * raster comes from DjVuPage and is plain white.
 */
package com.lizardtech.djvu;

import java.util.Arrays;

public class GMap {
    private final int columns, rows;
    /** Pixels as ARGB, row after row. */
    private final int[] pixels;

    GMap(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        pixels = new int[columns * rows];
        Arrays.fill(pixels, 0xffffffff);
    }

    public final int columns() {
        return columns;
    }

    public final int rows() {
        return rows;
    }

    /**
     * Copies the w by h block whose top left corner is (x, y) into pixels as ARGB, starting at off
     * and moving scansize entries from one row to the next.
     */
    public void fillRGBPixels(int x, int y, int w, int h, int[] pixels, int off, int scansize) {
        for (int row = 0; row < h; row++)
            System.arraycopy(this.pixels, (y + row) * columns + x, pixels, off + row * scansize, w);
    }
}
