/*
 * Stands in for the GPU path that PageRasterizer draws prepared pages through, which Robolectric's
 * legacy graphics leaves out: a HardwareRenderer frame is posted to the ImageReader surface it was
 * given, and the image acquired there has one RGBA plane of the reader's size. Robolectric records
 * no drawing into a RenderNode, so the plane is blank. Tests that open ReaderActivity on a text
 * book name both shadows in @Config.
 */
package me.seltedor.ibouquiniste.reader;

import android.graphics.HardwareRenderer;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowHardwareRenderer;
import org.robolectric.shadows.ShadowImageReader;

public final class GpuStandIn {
    private GpuStandIn() {}

    /** Posts each drawn frame to the surface the renderer was last given. */
    @Implements(value = HardwareRenderer.class, isInAndroidSdk = false)
    public static class Renderer extends ShadowHardwareRenderer {
        private static final Map<Long, Surface> surfaces = new ConcurrentHashMap<>();

        @Implementation protected static void nSetSurface(long proxy, Surface surface, boolean discard) {
            if (surface == null) surfaces.remove(proxy); else surfaces.put(proxy, surface);
        }

        @Implementation protected static int nSyncAndDrawFrame(long proxy, long[] frameInfo, int size) {
            Surface surface = surfaces.get(proxy);
            if (surface != null) surface.unlockCanvasAndPost(surface.lockCanvas(null));
            return 0;
        }
    }

    /** Gives an acquired image one tightly packed RGBA plane of its reader's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            ImageReader reader = (ImageReader) image.getClass().getMethod("getReader").invoke(image);
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> create = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            create.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, create.newInstance(image, reader.getWidth() * 4, 4,
                    ByteBuffer.allocateDirect(reader.getWidth() * reader.getHeight() * 4)));
            return planes;
        }
    }
}
