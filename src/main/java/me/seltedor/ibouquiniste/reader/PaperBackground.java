/*
 * Paints reader page backgrounds from paired left and right paper images loaded from assets, or
 * from a solid colour. Paper artwork is used only when paper is positive and, in dark mode, only
 * for papers 5 and 9. Loaded artwork is cached in a static, access-ordered map that keeps the two
 * most recent papers and is shared by all instances. draw fills a canvas behind pages, and extend
 * builds a wider bitmap with artwork continuing into side margins. Only the solid 1x1 bitmap
 * belongs to an instance, so close recycles just that one.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/** Paper artwork for reader pages, or a solid page colour. */
final class PaperBackground implements AutoCloseable {
    private static final LinkedHashMap<Integer, Bitmap[]> artwork =
            new LinkedHashMap<>(4, 0.75F, true);

    /**
     * Also returns true when no artwork is needed, because nothing would have to be loaded in that
     * case.
     */
    static boolean cached(int paper, boolean darkMode) {
        if (paper <= 0 || darkMode && paper != 5 && paper != 9) return true;
        synchronized(artwork) { return artwork.containsKey(paper); }
    }

    static void prepare(Context context, int paper, boolean darkMode) {
        // Warms the cache: the constructor loads the artwork and close leaves cached bitmaps
        // untouched.
        new PaperBackground(context, paper, darkMode).close();
    }

    final int base;
    final Bitmap left, right;
    final boolean owned;
    PaperBackground(Context context, int paper, boolean darkMode) {
        base = darkMode ? 0xFF171717 : 0xFFF8F0DC;
        if ((!darkMode || paper == 5 || paper == 9) && paper > 0) {
            Bitmap[] cached;
            synchronized(artwork) { cached = artwork.get(paper); }
            // Loading happens outside the lock. If another thread stored the same paper in the
            // meantime, its pair is kept and the fresh pair is recycled. Adding a third paper
            // drops the least recently used entry.
            if (cached == null) {
                cached = new Bitmap[] {load(context, paper, "Left"),
                        load(context, paper, "Right")};
                synchronized(artwork) {
                    Bitmap[] existing = artwork.get(paper);
                    if (existing == null) {
                        artwork.put(paper, cached);
                        if (artwork.size() > 2) artwork.remove(artwork.keySet().iterator().next());
                    } else {
                        cached[0].recycle();
                        cached[1].recycle();
                        cached = existing;
                    }
                }
            }
            left = cached[0];
            right = cached[1];
            owned = false;
        } else {
            // A single pixel of the base colour, which draw stretches across the whole page.
            left = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            left.eraseColor(base);
            right = left;
            owned = true;
        }
    }

    private static Bitmap load(Context context, int paper, String side) {
        // Opens for example "paper/paper3Left.jpg". Both a missing asset and an undecodable one
        // surface as IllegalStateException.
        try (InputStream input = context.getAssets().open("paper/paper" + paper + side + ".jpg")) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Invalid paper artwork");
            return bitmap;
        } catch (IOException e) {
            throw new IllegalStateException("Missing paper artwork", e);
        }
    }

    void draw(Canvas canvas, float width, float height, float split, boolean spread) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawColor(base);
        if (!spread) {
            canvas.drawBitmap(left, null, new RectF(0, 0, width, height), paint);
            return;
        }
        // Both halves get the width of the larger side, so the artwork meets exactly at the split.
        // For example, width 1000 with split 400 gives extended 600: left spans -200..400 and
        // right spans 400..1000.
        float extended = Math.max(split, width - split);
        canvas.drawBitmap(left, null, new RectF(split - extended, 0, split, height), paint);
        canvas.drawBitmap(right, null, new RectF(split, 0, split + extended, height), paint);
    }

    Bitmap extend(Bitmap page, float split, int margin) {
        Bitmap extended = Bitmap.createBitmap(page.getWidth() + margin * 2, page.getHeight(),
                Bitmap.Config.ARGB_8888);
        extend(new Canvas(extended), page, split, margin);
        return extended;
    }

    private void extend(Canvas canvas, Bitmap page, float split, int margin) {
        int pageWidth = page.getWidth(), pageHeight = page.getHeight();
        // split is a fraction of the page width here, unlike the pixel offset that draw takes.
        float localSplit = pageWidth * split;
        canvas.drawColor(base);
        canvas.translate(margin, 0);
        float extended = Math.max(localSplit, pageWidth - localSplit);
        // Both sides scale by the left image's size, so that image must match the right one for
        // the seam to line up.
        float sx = extended / left.getWidth(), sy = pageHeight / (float) left.getHeight();
        fill(canvas, left, sx, sy, localSplit - extended, -margin, localSplit, pageHeight);
        // MIRROR tiling repeats the artwork reflected horizontally into the margins, while CLAMP
        // stops it from repeating vertically. The page is then drawn on top at the margin offset.
        fill(canvas, right, sx, sy, localSplit, localSplit, pageWidth + margin, pageHeight);
        canvas.drawBitmap(page, 0, 0, new Paint());
    }

    private static void fill(Canvas canvas, Bitmap source, float sx, float sy,
            float localX, float left, float right, float height) {
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.MIRROR, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        matrix.postTranslate(localX, 0);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        canvas.drawRect(left, 0, right, height, paint);
    }

    @Override
    public void close() {
        if (owned) left.recycle();
    }
}
