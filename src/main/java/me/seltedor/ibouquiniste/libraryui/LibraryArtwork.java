/*
 * Loads bundled asset images once into a permanent map keyed by name, wraps them as drawables for
 * the toolbar and root view, and renders book covers on a fixed 146 by 196 logical canvas. Shelf
 * covers come through cover(), which returns a cached bitmap or null. On a miss it queues a render
 * on a two-thread pool and records the asking views. The finished bitmap is stored on the main
 * thread in a byte-bounded LRU cache, and the views are invalidated so they ask again.
 * openingCover() renders synchronously, and close() stops new work and drops rendered covers but
 * keeps the asset map.
 */
package me.seltedor.ibouquiniste.libraryui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.seltedor.ibouquiniste.library.BookStore;

/** Loads the bundled library artwork and renders book covers. */
public final class LibraryArtwork implements AutoCloseable {
    private final Context context;
    /**
     * Decoded assets plus the derived "frame" strip; entries are never removed, not even by
     * close().
     */
    private final Map<String, Bitmap> assets = new HashMap<>();
    /**
     * Bounded by total bitmap bytes rather than entry count: a 320-pixel cover is 238 x 320 x 4 =
     * 304,640 bytes, so about 110 such covers fit in the 32 MiB.
     */
    private final LruCache<String, Bitmap> covers =
            new LruCache<>(32 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getAllocationByteCount();
                }
            };
    /**
     * Views waiting on an in-flight render, keyed like covers; an entry exists only between
     * queuing a render and its main-thread completion, which is how repeat requests for one key
     * share a single render.
     */
    private final Map<String, List<WeakReference<View>>> pending =
            new HashMap<>();
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by close(); once true, cover() stops queuing renders and renders that finish afterwards
     * are recycled instead of cached.
     */
    private volatile boolean closed;

    public final Typeface serif;
    public final Typeface serifBold;
    public final Typeface sansBold;
    public LibraryArtwork(Context source) {
        context = source.getApplicationContext();
        serif = new Typeface.Builder(source.getAssets(), "fonts/lora/normal.ttf")
                .build();
        // Both serif faces load the same variable font file; the bold one asks the builder for
        // weight 700 both as the style weight and as the variation axis.
        serifBold = new Typeface.Builder(source.getAssets(), "fonts/lora/normal.ttf")
                .setWeight(700)
                .setFontVariationSettings("'wght' 700")
                .build();
        sansBold = Typeface.create("sans-serif", Typeface.BOLD);
        // Preloading these decorations makes a missing or undecodable asset fail here with
        // IllegalStateException instead of later inside a cover render on a worker thread.
        for (String name : new String[]{
                "blank-cover.png", "ribbon.png", "read-ru.png", "read-en.png"})
            bitmap(name);
    }

    /**
     * Decodes each name at most once and hands the same instance to every caller, so no caller may
     * recycle it. "library.jpg" is read from the asset root and every other name from "classic/".
     * Synchronized because worker threads reach it through render.
     */
    public synchronized Bitmap bitmap(String name) {
        Bitmap existing = assets.get(name);
        if (existing != null) return existing;
        try (InputStream input = context.getAssets().open(
                name.equals("library.jpg") ? name : "classic/" + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the asset at its stored pixel size whatever the screen density.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) throw new IOException("Invalid library artwork");
            assets.put(name, bitmap);
            return bitmap;
        } catch (IOException error) {
            throw new IllegalStateException("Missing library artwork: " + name, error);
        }
    }
    /** Wraps a bundled bitmap in a drawable that fills its bounds. */
    public Drawable drawable(String name) {
        BitmapDrawable drawable =
                new BitmapDrawable(context.getResources(), bitmap(name));
        drawable.setGravity(Gravity.FILL);
        return drawable;
    }

    /** Returns the top strip of the library wood, tiled in both directions. */
    public synchronized Drawable frame() {
        // The strip is cropped once and cached under the non-file key "frame" in the same map; it
        // is 6.5% of the source height, e.g. 65 rows of a 1000-pixel image, never under 1.
        Bitmap frame = assets.get("frame");
        if (frame == null) {
            Bitmap source = bitmap("library.jpg");
            frame = Bitmap.createBitmap(
                    source, 0, 0, source.getWidth(),
                    Math.max(1, Math.round(source.getHeight() * 0.065f)));
            assets.put("frame", frame);
        }
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), frame);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return drawable;
    }

    /**
     * StateListDrawable uses the first matching entry, so the empty state set must stay last as
     * the fallback; selected and pressed both show the "on" image.
     */
    public Drawable states(String off, String on) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_selected}, drawable(on));
        states.addState(new int[]{android.R.attr.state_pressed}, drawable(on));
        states.addState(new int[]{}, drawable(off));
        return states;
    }

    /** Scales the field's fixed endpoints while the center grows with the bar. */
    public Drawable stretchable(String name) {
        Bitmap image = bitmap(name);
        return new Drawable() {
            private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // End caps are slices as wide as half the image height, capped at one less than
                // half the width so the middle keeps at least two columns: a 60 x 40 image gives
                // slice min(20, 29) = 20.
                int slice = Math.min(image.getHeight() / 2, image.getWidth() / 2 - 1);
                // Caps keep their aspect ratio at the target height but never pass half the width;
                // for 300 x 32 bounds and that image, edge = min(150, 20 x 32 / 40) = 16, so the
                // 20-column middle stretches across 16..284.
                float edge = Math.min(bounds.width() / 2f,
                        slice * (float) bounds.height() / image.getHeight());
                canvas.drawBitmap(image, new Rect(0, 0, slice, image.getHeight()),
                        new RectF(bounds.left, bounds.top, bounds.left + edge, bounds.bottom), paint);
                canvas.drawBitmap(image, new Rect(slice, 0, image.getWidth() - slice, image.getHeight()),
                        new RectF(bounds.left + edge, bounds.top, bounds.right - edge, bounds.bottom), paint);
                canvas.drawBitmap(image, new Rect(image.getWidth() - slice, 0, image.getWidth(), image.getHeight()),
                        new RectF(bounds.right - edge, bounds.top, bounds.right, bounds.bottom), paint);
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter filter) {
                paint.setColorFilter(filter);invalidateSelf();
            }
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
    /**
     * A null result means a render is queued or the object is closed; the waiting view is
     * invalidated when the render lands. Expected on the main thread, since pending is a plain
     * HashMap that the posted completion also changes there.
     */
    public Bitmap cover(BookStore.Book book, View onReady) {
        // Round the view height to 64-pixel buckets so each cover is rendered
        // once per size bucket rather than once per exact view height.
        int logicalHeight = Math.max(192, Math.min(512, ((onReady.getHeight() + 63) / 64) * 64));
        // Heights are clamped to 192..512 after bucketing, e.g. 300 becomes 320, 0 becomes 192 and
        // 600 becomes 512. The key holds every input that changes the pixels, including the locale
        // that picks the read badge, so an edited book or a language switch misses the cache.
        String key = book.id() + ":" + logicalHeight + ":" + book.cover()
                + ":" + book.title() + ":" + book.author()
                + ":" + book.read() + ":" + book.isNew() + ":" + russian();
        Bitmap cached = covers.get(key);
        if (cached != null || closed) return cached;
        List<WeakReference<View>> waiters = pending.get(key);
        if (waiters != null) {
            // Compares referents by identity, keeping one entry per view even when it asks
            // repeatedly during the wait.
            if (waiters.stream().noneMatch(waiter -> waiter.get() == onReady))
                waiters.add(new WeakReference<>(onReady));
            return null;
        }
        waiters = new ArrayList<>();
        waiters.add(new WeakReference<>(onReady));
        pending.put(key, waiters);
        // Only the drawing runs on the pool; map updates and invalidation happen inside main.post.
        worker.execute(() -> {
            Bitmap bitmap = render(book, logicalHeight);
            main.post(() -> {
                // Removing the entry first lets a view that redraws after this post find the
                // bitmap in covers; the entry is removed even when closed.
                List<WeakReference<View>> ready = pending.remove(key);
                // evictAll has already run by then, so the fresh bitmap is freed rather than
                // cached.
                if (closed) {bitmap.recycle();return;}
                covers.put(key, bitmap);
                if (ready != null) for (WeakReference<View> waiter : ready) {
                    View view = waiter.get();
                    if (view != null) view.invalidate();
                }
            });
        });
        return null;
    }
    /**
     * Looks only at the first configured locale; used in the cover key and to pick the Russian
     * badge and toolbar art.
     */
    public boolean russian() {
        return context.getResources().getConfiguration()
                .getLocales().get(0).getLanguage().equals("ru");
    }

    /** Renders the cover for the shelf, with the new ribbon and read badge. */
    private Bitmap render(BookStore.Book book, int logicalHeight) {
        return render(book, logicalHeight, true);
    }
    /** Returns the book's cover photo, or a rendered fallback without ribbon or read badge. */
    public Bitmap openingCover(BookStore.Book book) {
        // Doubles inSampleSize until neither side exceeds 1024: a 3000 x 4000 photo goes 1, then 2
        // (1500 x 2000), then 4 (750 x 1000). If the full decode returns null, the rendered
        // fallback is used.
        if (!book.cover().isEmpty()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(book.cover(), bounds);
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > 1024
                    || bounds.outHeight / bounds.inSampleSize > 1024)
                bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            Bitmap cover = BitmapFactory.decodeFile(book.cover(), bounds);
            if (cover != null) return cover;
        }
        // Crop the rendered cover to its page area, leaving out the shelf shadow.
        Bitmap source = render(book, 512, false);
        // At height 512 the logical cover rectangle maps to offset 21, 29 and size 340 x 470,
        // inside the 381 x 512 render; the returned crop belongs to the caller.
        Bitmap page = Bitmap.createBitmap(source,
                Math.round(8f * 512f / 196f), Math.round(11f * 512f / 196f),
                Math.round(130f * 512f / 196f),
                Math.round(180f * 512f / 196f));
        source.recycle();
        return page;
    }
    /**
     * decorate false leaves out the ribbon and read badge; the binding and either the photo or the
     * blank cover with text are always drawn.
     */
    private Bitmap render(BookStore.Book book, int logicalHeight, boolean decorate) {
        float scale = logicalHeight / 196f;
        // Width keeps the 146:196 ratio, e.g. 320 gives 238 x 320; the x scale uses the rounded
        // width so logical x 146 lands on the right edge.
        Bitmap bitmap = Bitmap.createBitmap(
                Math.round(logicalHeight * 146f / 196f), logicalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(bitmap.getWidth() / 146f, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // Dark binding behind the cover, with a drop shadow.
        RectF cover = new RectF(8f, 11f, 138f, 191f);
        paint.setColor(Color.rgb(56, 32, 14));
        paint.setShadowLayer(5, 0, 3, 0xd9000000);
        canvas.drawRect(cover, paint);
        paint.clearShadowLayer();

        Bitmap photo = null;
        if (!book.cover().isEmpty()) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(book.cover(), bounds);
            bounds.inSampleSize = 1;
            // Photos are subsampled to at most twice the output height per side; for a 320 render
            // a 3000 x 4000 photo needs sample 8 and decodes at 375 x 500.
            while (bounds.outWidth / bounds.inSampleSize > logicalHeight * 2
                    || bounds.outHeight / bounds.inSampleSize > logicalHeight * 2)
                bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            photo = BitmapFactory.decodeFile(book.cover(), bounds);
        }
        // With no usable photo, the blank cover shows the author in bold in the upper box and the
        // title below, in logical units.
        if (photo == null) {
            canvas.drawBitmap(bitmap("blank-cover.png"), null, cover, paint);
            coverText(canvas, book.author(), 13, 16, 120, 50, 10, serifBold);
            coverText(canvas, book.title(), 13, 66, 120, 115, 12, serif);
        } else {
            canvas.drawBitmap(photo, null, cover, paint);
            // The photo is a private decode used only for this draw, so it is freed at once.
            photo.recycle();
        }
        if (decorate && book.isNew())
            canvas.drawBitmap(bitmap("ribbon.png"), null,
                    new RectF(71, 11, 139, 79), paint);
        if (decorate && book.read())
            canvas.drawBitmap(
                    bitmap(russian() ? "read-ru.png" : "read-en.png"),
                    null, new RectF(21, 141, 125, 179), paint);

        return bitmap;
    }
    private void coverText(Canvas canvas, String text, int left, int top,
                           int width, int height, int size, Typeface type) {
        // Blank text draws nothing. The line limit is height / (size + 2): the title box allows
        // 115 / 14 = 8 lines and the author box 50 / 12 = 4, with any overflow ellipsized at the
        // end.
        if (text.isBlank()) return;
        // Pale text, centered horizontally and vertically within the given box.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffe7cd3e);
        paint.setTypeface(type);
        paint.setTextSize(size);
        StaticLayout lines = StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .setMaxLines(Math.max(1, height / (size + 2)))
                .setEllipsize(TextUtils.TruncateAt.END)
                .build();
        canvas.save();
        // A layout shorter than the box is moved down by half the gap; a taller one starts at the
        // box top instead of above it.
        canvas.translate(left, top + Math.max(0, (height - lines.getHeight()) / 2f));
        lines.draw(canvas);
        canvas.restore();
    }

    /**
     * shutdownNow interrupts running renders and drops queued ones; assets is left intact, so
     * bitmaps already returned by bitmap() stay usable.
     */
    @Override public void close() {
        closed = true;
        worker.shutdownNow();
        covers.evictAll();
        pending.clear();
    }
}
