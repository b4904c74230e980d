/*
 * Holds a parsed book's content and metadata, and converts between a reading Location (chapter
 * plus character offset) and a progress fraction from 0 to 1, measured over the chapters' plain
 * text.
 */
package me.seltedor.ibouquiniste.core;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BookDocument {
    public enum Kind {TEXT, PDF, IMAGES, DJVU}
    public Kind kind = Kind.TEXT;
    public File original;
    public File cover;
    public String title = "", author = "", language = "", format = "", description = "";
    public final List<Chapter> chapters = new ArrayList<>();
    public final List<Toc> contents = new ArrayList<>();
    public final List<File> images = new ArrayList<>();
    public final Map<String, File> resources = new LinkedHashMap<>();
    public final Map<String, String> notes = new LinkedHashMap<>();

    public long length() {
        // Each chapter counts as at least 1, so an empty chapter still takes a position that
        // progress and atProgress can land on.
        return chapters.stream().mapToLong(c -> Math.max(1, c.text().length())).sum();
    }

    public double progress(Location location) {
        long length = length(), before = 0;
        // The chapter index is capped at the chapter count, so a location beyond the last chapter
        // counts every chapter as before it.
        for (int i = 0; i < Math.min(location.chapter(), chapters.size()); i++)
            before += Math.max(1, chapters.get(i).text().length());
        if (length == 0) return 0;
        return Math.min(1, Math.max(0, (before + location.offset()) / (double) length));
    }

    public Location atProgress(double value) {
        // Targets fall in 0..length-1. Example: chapter lengths 10 and 0 give length 11; value 1
        // gives target 10, which passes chapter 0 and returns Location(1, 0).
        long target = (long) (Math.max(0, Math.min(1, value)) * Math.max(0, length() - 1));
        for (int i = 0; i < chapters.size(); i++) {
            var size = (long) Math.max(1, chapters.get(i).text().length());
            if (target < size) return new Location(i, (int) target);
            target -= size;
        }
        return Location.START;
    }

    public record Chapter(String title, String html, String text, String source) {}
    public record Toc(String title, int chapter, int offset, int level) {
        public Toc(String title, int chapter, int offset) {this(title, chapter, offset, 0);}
    }
}
