/*
 * Stands in for com.lizardtech.djvu.GRect of the JavaDjVu library: a rectangle of pixels, given as
 * its corner and its size.
 */
package com.lizardtech.djvu;

public class GRect {
    /** Left and top edges, inclusive, and right and bottom edges, exclusive. */
    final int xmin, ymin, xmax, ymax;

    public GRect(int xmin, int ymin, int width, int height) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmin + width;
        this.ymax = ymin + height;
    }
}
