/*
 * Converts between local reading locations and the paragraph-and-line positions used for cloud
 * sync. For text books the paragraph index comes from IosParagraphs, and the line index comes from
 * laying out that paragraph with StaticLayout using the current reader settings and screen size,
 * so line numbers change with font, size, margins, spread and hyphenation. For page-based books
 * the location's chapter is the page number and the line is always 0. decodeBookmark validates
 * bookmarks strictly and throws InvalidAnchor, while decode throws a plain IOException.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.ReaderFonts;
import me.seltedor.ibouquiniste.formats.IosParagraphs;
import me.seltedor.ibouquiniste.library.Settings;

final class CloudPosition {
    enum Use { READING_POSITION, BOOKMARK }

    private final Context context;
    private final BookDocument document;
    private final IosParagraphs paragraphs;

    CloudPosition(Context context, BookDocument document) throws IOException {
        this.context = context;
        this.document = document;
        paragraphs = new IosParagraphs(document);
    }

    /**
     * Lays out one paragraph the way the reader would. Example: width 1080 px, margin 16 and
     * density 2.5 give padding 80 and a width of 1000, or 500 in a landscape spread.
     */
    private StaticLayout lines(String text) {
        var readerSettings = new Settings(context).read();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(readerSettings.fontSize * metrics.density);
        File imported = new File(new File(context.getFilesDir(), "fonts"), readerSettings.font);
        // A font file under files/fonts takes precedence; otherwise the bundled family matching
        // the migrated font id is used.
        if (imported.isFile()) {
            paint.setTypeface(Typeface.createFromFile(imported));
        } else {
            paint.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    ReaderFonts.ALL.stream().filter(family -> family.id().equals(
                            ReaderFonts.migrate(readerSettings.font))).findFirst()
                            .get().regularAsset()));
        }
        int padding = Math.round(readerSettings.margin * 2 * metrics.density);
        int width = Math.max(1, metrics.widthPixels - padding);
        if (readerSettings.spread && metrics.widthPixels > metrics.heightPixels)
            width = Math.max(1, width / 2);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(),
                paint, width).setIncludePad(false)
                .setHyphenationFrequency(readerSettings.hyphenate
                        ? Layout.HYPHENATION_FREQUENCY_NORMAL
                        : Layout.HYPHENATION_FREQUENCY_NONE);
        // The high-quality break strategy is requested only on API 29 and later.
        if (Build.VERSION.SDK_INT >= 29)
            builder.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        return builder.build();
    }

    double progress(Location location) throws IOException {
        if (document.kind == BookDocument.Kind.TEXT) return document.progress(location);
        int pages = pageCount();
        // Page progress is the page index over the last index: page 5 of 11 pages gives 0.5, and a
        // single page gives 0.
        return pages <= 1 ? 0 : Math.min(1, (double) location.chapter() / (pages - 1));
    }

    private int pageCount() throws IOException {
        // Image books count images, DJVU counts contents entries, and PDF opens the file on every
        // call to ask the renderer.
        int count = document.images.size();
        if (document.kind == BookDocument.Kind.DJVU) count = document.contents.size();
        if (document.kind == BookDocument.Kind.PDF) {
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    document.original, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = new PdfRenderer(descriptor)) {
                return renderer.getPageCount();
            }
        }
        return count;
    }

    Position encode(Location location, Use use) throws IOException {
        if (document.kind != BookDocument.Kind.TEXT) return new Position(location.chapter(), 0);
        // Reading positions fall back to the first paragraph; bookmarks need an exact one.
        var paragraph = use == Use.READING_POSITION
                ? paragraphs.atOrFirst(location) : paragraphs.at(location);
        // The offset counts only when the location is in the chapter where the paragraph starts;
        // otherwise the position is the paragraph's first line.
        int characterOffset = location.chapter() == paragraph.start().chapter()
                ? Math.max(0, location.offset() - paragraph.start().offset()) : 0;
        // Example: the paragraph starts at offset 100 and the location is at 250, so the line is
        // the one holding character 150, capped at the text length.
        return characterOffset == 0 ? new Position(paragraph.index(), 0)
                : new Position(paragraph.index(), lines(paragraph.text()).getLineForOffset(
                        Math.min(paragraph.text().length(), characterOffset)));
    }

    Location decodeBookmark(int paragraphIndex, int lineIndex) throws IOException {
        if (document.kind == BookDocument.Kind.TEXT) {
            if (paragraphIndex < 0 || paragraphIndex >= paragraphs.paragraphs.size()
                    || paragraphs.paragraphs.get(paragraphIndex).start() == null) {
                throw new InvalidAnchor();
            }
            String text = paragraphs.get(paragraphIndex).text();
            // Any line index up to the paragraph's code point count is accepted here; decode then
            // limits it to the last laid-out line.
            if (lineIndex < 0 || lineIndex > text.codePointCount(0, text.length()))
                throw new InvalidAnchor();
        } else if (paragraphIndex < 0 || lineIndex != 0
                || paragraphIndex >= pageCount()) {
            throw new InvalidAnchor();
        }
        return decode(paragraphIndex, lineIndex);
    }

    Location decode(int paragraphIndex, int lineIndex) throws IOException {
        if (paragraphIndex < 0 || lineIndex < 0)
            throw new IOException("Invalid cloud reading position");
        if (document.kind != BookDocument.Kind.TEXT) {
            if (lineIndex != 0 || paragraphIndex >= pageCount())
                throw new IOException("Cloud page not present in the local edition");
            return new Location(paragraphIndex, 0);
        }
        var paragraph = paragraphs.get(paragraphIndex);
        StaticLayout layout = lines(paragraph.text());
        // A line index past the layout is moved to the last line.
        int offset = layout.getLineStart(Math.min(lineIndex, layout.getLineCount() - 1));
        // Clamp to the paragraph end when it lies in the same chapter as its start.
        var end = paragraph.end().chapter() == paragraph.start().chapter() ? paragraph.end() : paragraph.start();
        // Example: start offset 100, line start 40 and end offset 130 give 130, because the result
        // never passes the paragraph end.
        return new Location(paragraph.start().chapter(), Math.min(end.offset(), paragraph.start().offset() + offset));
    }
    /**
     * For page-based books, paragraph holds the page index and line is 0.
     */
    record Position(int paragraph, int line) {}
    /**
     * A subclass of IOException, so it can be caught apart from other read failures.
     */
    static final class InvalidAnchor extends IOException {
        InvalidAnchor() { super("Invalid iOS bookmark position"); }
    }
}
