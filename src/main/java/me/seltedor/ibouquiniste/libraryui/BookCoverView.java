/*
 * A focusable view that draws a book's cover bitmap from LibraryArtwork stretched to its full
 * bounds, and forwards clicks and long clicks to the given callbacks. Each draw records whether a
 * bitmap was available, which isRendered reports, while isArtworkReady asks the artwork again.
 * openingCover and openingBounds supply the bitmap and rectangle for an opening transition.
 */
package me.seltedor.ibouquiniste.libraryui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import me.seltedor.ibouquiniste.library.BookStore;

/** Draws one book cover. */
public final class BookCoverView extends View {
    private final LibraryArtwork artwork;
    private final BookStore.Book book;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private boolean rendered;

    public BookCoverView(Context context, LibraryArtwork artwork, BookStore.Book book,
                  Runnable activate, Runnable longActivate) {
        super(context);
        this.artwork = artwork;
        this.book = book;
        // The tag embeds the book id, so findViewWithTag can locate this view for a given book.
        setTag("book-cover-" + book.id());
        setContentDescription(book.author().isBlank()
                ? book.title()
                : book.author() + " — " + book.title());
        setFocusable(true);
        setOnClickListener(view -> activate.run());
        setOnLongClickListener(view -> { longActivate.run(); return true; });
    }

    public long bookId() { return book.id(); }

    public boolean isRendered() { return rendered; }

    /** True when the view has a size and the cover bitmap is available. */
    public boolean isArtworkReady() {
        return getWidth() > 0 && getHeight() > 0 && artwork.cover(book, this) != null;
    }

    /** Cover bitmap used for the opening transition. */
    public Bitmap openingCover() {
        return artwork.openingCover(book);
    }

    /** Cover area within this view, scaled from a 146x196 layout. */
    public RectF openingBounds() {
        // Each edge scales from a 146 by 196 frame, so a 292 by 392 view gives left 16, top 22,
        // right 276 and bottom 382.
        return new RectF(
                getWidth() * 8f / 146f, getHeight() * 11f / 196f,
                getWidth() * 138f / 146f, getHeight() * 191f / 196f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        var cover = artwork.cover(book, this);
        // This is reset on every draw, so it turns false again if the artwork later returns null.
        rendered = cover != null;
        if (cover != null) {
            destination.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(cover, null, destination, paint);
        }
    }
}
