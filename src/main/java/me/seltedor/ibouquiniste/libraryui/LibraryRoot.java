/*
 * Paints the wood strip from library.jpg as the background of a vertical layout before its
 * children draw. The strip is drawn once stretched over the whole view, then again over the top
 * padding and first child so that band shows it at its own scale. The strip rectangle matches
 * LibraryArtwork.frame(), 6.5% of the image height.
 */
package me.seltedor.ibouquiniste.libraryui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.LinearLayout;

public final class LibraryRoot extends LinearLayout {
    private final Bitmap wood;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect source;
    private final Rect destination = new Rect();

    public LibraryRoot(Context context, LibraryArtwork artwork) {
        super(context);
        setOrientation(VERTICAL);
        // LinearLayout skips onDraw when it has no background, so without this flag the wood would
        // never paint.
        setWillNotDraw(false);
        wood = artwork.bitmap("library.jpg");
        // Top strip of the wood texture.
        source = new Rect(0, 0, wood.getWidth(),
                Math.max(1, Math.round(wood.getHeight() * 0.065f)));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Height of the top padding plus the first child.
        int inset = getPaddingTop()
                + (getChildCount() == 0 ? 0 : getChildAt(0).getHeight());
        destination.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(wood, source, destination, paint);
        // Draw the strip again over the top padding and first child.
        destination.set(0, 0, getWidth(), Math.max(1, inset));
        canvas.drawBitmap(wood, source, destination, paint);
    }
}
