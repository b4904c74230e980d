/*
 * Produces page bitmaps from views and hands them back on the main thread. Below API 29 a view is
 * drawn straight into a bitmap on the calling thread. On API 29+ the view is recorded on the
 * calling thread and rasterized later by a Task on the single "ReaderPageRaster" worker; encoding
 * runs on a separate encoder thread, and decoding, copying and splitting also use the worker.
 * Every result is posted through the main-looper handler, which checks once more whether it is
 * still wanted and releases it if not. close marks all tasks obsolete, queues teardown of the
 * cached render targets behind them, and shuts both executors down.
 */
package me.seltedor.ibouquiniste.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.graphics.PixelFormat;
import android.graphics.RenderNode;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Captures, encodes and decodes page bitmaps on background workers and delivers the results on the
 * main thread.
 *
 * <p>On API 29+ a view is recorded into a RenderNode and rasterized by a cached hardware renderer
 * whose ImageReader supplies an RGBA plane that is copied into a bitmap.
 */
final class PageRasterizer implements AutoCloseable {
    private static final class Api29 {
        /**
         * Pairs a HardwareRenderer with an ImageReader whose surface it draws into, so each frame
         * lands in a CPU-readable RGBA_8888 buffer that holds at most two images.
         */
        private static final class Target implements AutoCloseable {
            final HardwareRenderer renderer = new HardwareRenderer();
            final ImageReader reader;

            Target(int width, int height) {
                reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2,
                        HardwareBuffer.USAGE_CPU_READ_OFTEN | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
                renderer.setOpaque(true);
                renderer.setSurface(reader.getSurface());
            }

            @Override
            public void close() {
                renderer.destroy();
                reader.close();
            }
        }

        /** Returns the render target for this size, keeping at most two targets alive. */
        static Target target(PageRasterizer rasterizer, int width, int height) {
            // The width goes in the upper 32 bits and the height in the lower; for example
            // 1080x1920 becomes (1080 << 32) | 1920. The mask stops a negative height from
            // sign-extending over the width bits.
            long key = ((long) width << 32) | (height & 0xffffffffL);
            Target target = rasterizer.targets.get(key);
            if (target != null) return target;
            // targets is access-ordered, so the first entry is the least recently used one;
            // evicting it before inserting keeps at most two renderers and readers alive.
            if (rasterizer.targets.size() == 2) {
                Iterator<Map.Entry<Long, Target>> eldest = rasterizer.targets.entrySet().iterator();
                Target closing = eldest.next().getValue();
                eldest.remove();
                closing.close();
            }
            Target created = new Target(width, height);
            rasterizer.targets.put(key, created);
            return created;
        }

        /**
         * Records the view's drawing into a display list on the calling thread, bounded to width x
         * height, so it can later be replayed on the worker.
         */
        static RenderNode record(View page, int width, int height) {
            RenderNode node = new RenderNode("Prepared reader page");
            node.setPosition(0, 0, width, height);
            page.draw(node.beginRecording(width, height));
            node.endRecording();
            return node;
        }

        static Bitmap rasterize(RenderNode node, int width, int height, Bitmap.Config config,
                PageRasterizer rasterizer) {
            // Adds its timings to setupNanos, drawNanos and copyNanos. The node is single-use,
            // because the finally block discards its display list.
            long setupStarted = System.nanoTime();
            Target target = target(rasterizer, width, height);
            ImageReader reader = target.reader;
            HardwareRenderer renderer = target.renderer;
            try {
                renderer.setContentRoot(node);
                rasterizer.setupNanos += System.nanoTime() - setupStarted;
                long drawStarted = System.nanoTime();
                // setWaitForPresent(true) blocks until the frame has been handed to the reader's
                // surface, so acquireNextImage below can find it.
                int status = renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw();
                rasterizer.drawNanos += System.nanoTime() - drawStarted;
                long copyStarted = System.nanoTime();
                // Any of these flags means no usable frame reached the reader. The exception is
                // caught in capture, which rethrows it on the main thread.
                if ((status & (HardwareRenderer.SYNC_LOST_SURFACE_REWARD_IF_FOUND
                        | HardwareRenderer.SYNC_CONTEXT_IS_STOPPED
                        | HardwareRenderer.SYNC_FRAME_DROPPED)) != 0)
                    throw new IllegalStateException("Cannot rasterize prepared page: " + status);
                // try-with-resources closes the Image and returns its buffer to the reader, which
                // holds only two; otherwise later acquires would run out.
                try (Image acquired = reader.acquireNextImage()) {
                    if (acquired == null) throw new IllegalStateException("Missing prepared-page image");
                    Image.Plane plane = acquired.getPlanes()[0];
                    // The bytes are copied raw into an ARGB_8888 bitmap, so each pixel must take
                    // exactly four bytes.
                    if (plane.getPixelStride() != 4)
                        throw new IllegalStateException("Unexpected native RGBA pixel stride");
                    Bitmap direct = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    ByteBuffer source = plane.getBuffer();
                    int rowPayload = width * 4;
                    // When the row stride equals width * 4 the plane is tightly packed and can be
                    // copied in one step. For example, at width 1080 the payload is 4320 bytes; a
                    // stride of 4352 would mean 32 padding bytes per row.
                    if (plane.getRowStride() == rowPayload) {
                        direct.copyPixelsFromBuffer(source);
                    } else {
                        // Rows are padded: pack them tightly before copying into the bitmap.
                        rasterizer.packedCaptures++;
                        rasterizer.maximumRowPadding = Math.max(rasterizer.maximumRowPadding,
                                plane.getRowStride() - rowPayload);
                        int requiredSize = width * height * 4;
                        // The packing buffer is kept across captures and reallocated only when a
                        // larger page needs more room; only the worker thread touches it.
                        if (rasterizer.packingPixels == null || rasterizer.packingPixels.capacity() < requiredSize)
                            rasterizer.packingPixels = ByteBuffer.allocateDirect(requiredSize);
                        ByteBuffer packed = rasterizer.packingPixels;
                        packed.clear();
                        packed.limit(requiredSize);
                        for (int y = 0; y < height; y++) {
                            // Each row works on a duplicate, so the source's position and limit
                            // stay untouched. It takes rowPayload bytes starting at y * rowStride
                            // and drops the padding.
                            ByteBuffer row = source.duplicate();
                            row.position(y * plane.getRowStride());
                            row.limit(row.position() + rowPayload);
                            packed.put(row);
                        }
                        // flip sets the limit to the bytes written, so copyPixelsFromBuffer reads
                        // exactly width * height * 4 bytes.
                        packed.flip();
                        direct.copyPixelsFromBuffer(packed);
                    }
                    // Density 0 marks the bitmap as having no density, so drawing it does not
                    // rescale it.
                    direct.setDensity(0);
                    rasterizer.copyNanos += System.nanoTime() - copyStarted;
                    // Other configs get a converted copy. The intermediate ARGB bitmap is recycled
                    // in finally, even when copy throws.
                    if (config == Bitmap.Config.ARGB_8888) return direct;
                    try {
                        return direct.copy(config, false);
                    } finally {
                        direct.recycle();
                    }
                }
            } finally {
                // Runs on success and on failure, so the renderer never keeps a reference to a
                // node whose display list has been freed.
                renderer.setContentRoot(null);
                node.discardDisplayList();
            }
        }
    }

    /**
     * Lower values run first: compareTo orders ascending and the priority queue takes the least
     * element. encode uses 4 and close uses Integer.MAX_VALUE so that teardown comes last.
     */
    static final int CURRENT = 0, REQUESTED = 1, NEIGHBOUR = 2, ALTERNATE = 3;

    private final class Task implements Runnable, Comparable<Task> {
        final int priority;
        /**
         * Breaks ties between equal priorities in creation order, which gives FIFO order within a
         * priority level.
         */
        final long sequence = PageRasterizer.this.sequence++;
        final BooleanSupplier needed;
        final Runnable cancelled;
        final Consumer<Task> render;
        final Consumer<Task> discard;
        /**
         * Set by submit and refresh on the submitting side and read by run on the executor thread,
         * hence volatile. Once set, it is never cleared.
         */
        volatile boolean obsolete;

        Task(int priority, BooleanSupplier needed, Runnable cancelled, Consumer<Task> render,
                Consumer<Task> discard) {
            this.priority = priority;
            this.needed = needed;
            this.cancelled = cancelled;
            this.render = render;
            this.discard = discard;
        }

        @Override
        public void run() {
            (obsolete || closed ? discard : render).accept(this);
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = Integer.compare(priority, other.priority);
            if (byPriority != 0) return byPriority;
            return Long.compare(sequence, other.sequence);
        }
    }

    /**
     * The core and maximum sizes are both 1, so tasks wait in the PriorityBlockingQueue and run
     * one at a time in Task order on a named thread.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(),
            task -> new Thread(task, "ReaderPageRaster"));
    private final ThreadPoolExecutor encoder = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(),
            task -> new Thread(task, "ReaderPageEncode"));
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final Set<Task> jobs = new LinkedHashSet<>();
    /**
     * Initial capacity 3 with access order; Api29.target uses this order to find the least
     * recently used entry.
     */
    private final LinkedHashMap<Long, Api29.Target> targets =
            new LinkedHashMap<>(3, 0.75F, true);

    private volatile boolean closed;
    private long sequence;
    int captures;
    int packedCaptures;
    volatile int completedCaptures;
    int discardedJobs;
    int maximumRowPadding;
    long maximumUiNanos;
    volatile long setupNanos;
    volatile long drawNanos;
    volatile long copyNanos;
    volatile long queueNanos;
    volatile long deliveryNanos;
    private ByteBuffer packingPixels;

    /**
     * Reads the top-left pixel as the colour representing the page edge.
     */
    static int edgeColor(Bitmap bitmap) {
        return bitmap.getPixel(0, 0);
    }

    /**
     * Existing jobs are re-evaluated first. A new task that is already unneeded is still queued,
     * but it runs its discard path. It stays in jobs until a main-thread post removes it.
     */
    private void submit(ThreadPoolExecutor queue, Task task) {
        refresh();
        task.obsolete = !task.needed.getAsBoolean();
        jobs.add(task);
        queue.execute(task);
    }

    /**
     * Marks a pending task obsolete when its needed check now fails, or marks every task once
     * closed, so queued work is skipped when its turn comes.
     */
    void refresh() {
        for (Task task : jobs)
            if (closed || !task.needed.getAsBoolean())
                task.obsolete = true;
    }

    /**
     * On the main thread it drops the task, counts it as discarded and, unless closed, tells the
     * requester through cancelled.
     */
    private void discarded(Task task) {
        delivery.post(() -> {
            jobs.remove(task);
            discardedJobs++;
            if (!closed) task.cancelled.run();
        });
    }

    /**
     * Need is checked again on the main thread, since it may have changed while the worker ran.
     * Unwanted values go to release, which recycles bitmaps and does nothing for byte arrays.
     */
    private <T> void delivered(Task task, T value, Consumer<T> consume, Consumer<T> release) {
        delivery.post(() -> {
            jobs.remove(task);
            if (closed || task.obsolete || !task.needed.getAsBoolean()) {
                release.accept(value);
                discardedJobs++;
                if (!closed) task.cancelled.run();
            } else consume.accept(value);
        });
    }

    void capture(View page, int width, int height, Consumer<Bitmap> consumer) {
        // Always needed, at CURRENT priority, with no cancellation callback.
        capture(page, width, height, Bitmap.Config.ARGB_8888, CURRENT, () -> true, () -> {}, consumer);
    }

    /** Captures the page and converts the pixels to the given bitmap config. */
    void capture(View page, int width, int height, Bitmap.Config config, Consumer<Bitmap> consumer) {
        // Same as the plain capture, but queued at ALTERNATE priority and converted to the given
        // config.
        capture(page, width, height, config, ALTERNATE, () -> true, () -> {}, consumer);
    }

    void capture(View page, int width, int height, int priority, BooleanSupplier needed, Runnable cancelled,
            Consumer<Bitmap> consumer) {
        capture(page, width, height, Bitmap.Config.ARGB_8888, priority, needed, cancelled, consumer);
    }

    private void capture(View page, int width, int height, Bitmap.Config config, int priority,
            BooleanSupplier needed, Runnable cancelled, Consumer<Bitmap> consumer) {
        // After close nothing is called back, neither the consumer nor cancelled.
        if (closed) return;
        if (!needed.getAsBoolean()) {
            cancelled.run();
            return;
        }
        // The capture never scales, so the requested size must equal the view's current size
        // exactly.
        if (width != page.getWidth() || height != page.getHeight())
            throw new IllegalStateException("Page capture must retain native geometry: "
                    + page.getWidth() + "x" + page.getHeight() + " -> " + width + "x" + height);
        long started = System.nanoTime();
        // This path is synchronous: HARDWARE cannot be drawn into by a software Canvas, so
        // ARGB_8888 is used instead, and the consumer runs at once on the calling thread.
        if (Build.VERSION.SDK_INT < 29) {
            Bitmap fallback = Bitmap.createBitmap(width, height,
                    config == Bitmap.Config.HARDWARE ? Bitmap.Config.ARGB_8888 : config);
            page.draw(new Canvas(fallback));
            maximumUiNanos = Math.max(maximumUiNanos, System.nanoTime() - started);
            captures++;
            consumer.accept(fallback);
            return;
        }
        RenderNode node = Api29.record(page, width, height);
        // maximumUiNanos keeps the longest time the calling thread spent recording or drawing.
        maximumUiNanos = Math.max(maximumUiNanos, System.nanoTime() - started);
        captures++;
        long queued = System.nanoTime();
        submit(worker, new Task(priority, needed, cancelled, task -> {
            queueNanos += System.nanoTime() - queued;
            Bitmap captured;
            try {
                captured = Api29.rasterize(node, width, height, config, this);
                captured.prepareToDraw();
            } catch (RuntimeException failure) {
                // The failure is rethrown on the main thread unless the rasterizer has closed;
                // neither the consumer nor cancelled runs.
                delivery.post(() -> {
                    jobs.remove(task);
                    if (!closed) throw new IllegalStateException("Background page raster failed", failure);
                });
                return;
            }
            long completed = System.nanoTime();
            completedCaptures++;
            delivered(task, captured, bitmap -> {
                deliveryNanos += System.nanoTime() - completed;
                consumer.accept(bitmap);
            }, Bitmap::recycle);
        }, task -> {
            node.discardDisplayList();
            discarded(task);
        }));
    }

    void encode(View view, Bitmap bitmap, BooleanSupplier needed, Runnable cancelled,
            Consumer<byte[]> consumer) {
        if (closed) return;
        // Runs on the encoder thread at priority 4. A HARDWARE bitmap is first copied to
        // ARGB_8888, and the temporary copy is recycled whether or not compression succeeds.
        submit(encoder, new Task(4, needed, cancelled, task -> {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            Bitmap readable = bitmap.getConfig() == Bitmap.Config.HARDWARE
                    ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : bitmap;
            try {
                if (!readable.compress(Bitmap.CompressFormat.PNG, 100, encoded))
                    throw new IllegalStateException("Cannot preserve cached page pixels");
            } finally {
                if (readable != bitmap) readable.recycle();
            }
            delivered(task, encoded.toByteArray(), consumer, ignored -> {});
        }, this::discarded));
    }

    /** Restores cached PNG pixels as an ARGB bitmap. */
    void decode(View view, byte[] pixels, int priority, BooleanSupplier needed, Runnable cancelled,
            Consumer<Bitmap> consumer) {
        if (closed) return;
        // Decodes at native size in ARGB_8888, because inScaled is false and density is cleared;
        // an undecodable array throws on the worker thread.
        submit(worker, new Task(priority, needed, cancelled, task -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            Bitmap decoded = BitmapFactory.decodeByteArray(pixels, 0, pixels.length, options);
            if (decoded == null) throw new IllegalStateException("Cannot restore cached page pixels");
            decoded.setDensity(0);
            decoded.prepareToDraw();
            delivered(task, decoded, consumer, Bitmap::recycle);
        }, this::discarded));
    }

    /** Duplicates a page; the source is not recycled. */
    void copy(Bitmap source, BooleanSupplier needed, Runnable cancelled, Consumer<Bitmap> consumer) {
        if (closed) return;
        // The source is only read. The duplicate goes to the consumer, or it is recycled if no
        // longer needed.
        submit(worker, new Task(CURRENT, needed, cancelled, task -> {
            Bitmap duplicate = source.copy(Bitmap.Config.ARGB_8888, false);
            if (duplicate == null) throw new IllegalStateException("Cannot copy opening page");
            duplicate.prepareToDraw();
            delivered(task, duplicate, consumer, Bitmap::recycle);
        }, this::discarded));
    }

    /** Takes ownership of the source and recycles it once it has been split or discarded. */
    void splitOwned(Bitmap source, int split, BooleanSupplier needed, Runnable cancelled,
            Consumer<Bitmap[]> consumer) {
        // The caller has handed over ownership, so the source must be recycled even when no work
        // is queued.
        if (closed) {
            source.recycle();
            return;
        }
        submit(worker, new Task(CURRENT, needed, cancelled, task -> {
            Bitmap left = null;
            Bitmap right = null;
            try {
                try {
                    // The left half covers columns [0, split) and the right half [split, width);
                    // for example, width 2000 with split 1200 gives halves 1200 and 800 wide. A
                    // split of 0 or of the full width makes createBitmap throw, because a half
                    // would have zero width.
                    left = Bitmap.createBitmap(source, 0, 0, split, source.getHeight());
                    right = Bitmap.createBitmap(source, split, 0, source.getWidth() - split,
                            source.getHeight());
                    left.prepareToDraw();
                    right.prepareToDraw();
                } catch (RuntimeException failure) {
                    if (left != null) left.recycle();
                    if (right != null) right.recycle();
                    throw failure;
                }
            } finally {
                // The source is recycled whether splitting succeeds or fails.
                source.recycle();
            }
            Bitmap[] halves = {left, right};
            delivered(task, halves, value -> consumer.accept(value), value -> {
                for (Bitmap half : value) half.recycle();
            });
        }, task -> {
            // The discard path also owns the source and recycles it.
            source.recycle();
            discarded(task);
        }));
    }

    void initializeViewport(View page, Runnable whenReady) {
        initializeViewport(page, () -> true, () -> {}, whenReady);
    }

    void initializeViewport(View page, BooleanSupplier needed, Runnable cancelled, Runnable whenReady) {
        // Below API 29 there is no render target to prepare, so the viewport is ready at once.
        if (Build.VERSION.SDK_INT < 29) {
            whenReady.run();
            return;
        }
        // A throwaway capture that prepares the render target before reporting readiness.
        capture(page, page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888, NEIGHBOUR,
                needed, cancelled, bitmap -> {
            bitmap.recycle();
            whenReady.run();
        });
    }

    @Override
    public void close() {
        // Repeated calls do nothing. closed is set before refresh, so every pending task is marked
        // obsolete.
        if (closed) return;
        closed = true;
        refresh();
        if (Build.VERSION.SDK_INT >= 29) {
            // Targets are closed on the worker thread that uses them, after all queued tasks. Both
            // branches close them, because closed makes run take the discard path.
            worker.execute(new Task(Integer.MAX_VALUE, () -> true, () -> {}, task -> {
                for (Api29.Target target : targets.values()) target.close();
                targets.clear();
            }, task -> {
                for (Api29.Target target : targets.values()) target.close();
                targets.clear();
            }));
        }
        // shutdown still runs the tasks already queued, including the teardown task, but accepts
        // no new ones.
        worker.shutdown();
        encoder.shutdown();
    }
}
