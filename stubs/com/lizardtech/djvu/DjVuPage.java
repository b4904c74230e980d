/*
 * Stands in for com.lizardtech.djvu.DjVuPage of the JavaDjVu library. It knows its page's size from
 * the INFO chunk and renders no content: getMap always gives a white raster.
 */
package com.lizardtech.djvu;

public class DjVuPage {
    private final DjVuInfo info;

    DjVuPage(DjVuInfo info) {
        this.info = info;
    }

    /** Size of the page, or null when its INFO chunk is missing. */
    public DjVuInfo getInfo() {
        return info;
    }

    /**
     * Renders segment of the page reduced by subsample, in reduced coordinates: the part of the
     * segment inside the reduced page (each side rounded up) comes back as a new white map, or
     * null when nothing of it is inside. retval is never reused.
     */
    public final GMap getMap(GRect segment, int subsample, GMap retval) {
        if (info == null) return null;
        int width = (info.width + subsample - 1) / subsample, height = (info.height + subsample - 1) / subsample;
        int columns = Math.min(segment.xmax, width) - Math.max(segment.xmin, 0);
        int rows = Math.min(segment.ymax, height) - Math.max(segment.ymin, 0);
        return columns < 1 || rows < 1 ? null : new GMap(columns, rows);
    }
}
