/*
 * Stands in for com.lizardtech.djvu.DjVuInfo of the JavaDjVu library: the size of one page as its
 * INFO chunk gives it.
 */
package com.lizardtech.djvu;

public class DjVuInfo {
    /** Page width and height in pixels. */
    public int width, height;

    DjVuInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
