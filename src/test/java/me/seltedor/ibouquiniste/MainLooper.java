/*
 * Waits in tests as the app's own main thread would: runs the main looper, while the app's workers
 * and the stand-ins answer, until a value read from the screen, the library or a stand-in is there.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

final class MainLooper {
    private MainLooper() {}

    /** A value read from the screen, the library or a stand-in. */
    interface Probe<T> { T get() throws Exception; }

    /** Runs the main looper for up to 20 s until value is non-null and not false, and gives it. */
    static <T> T await(Probe<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; ; ) {
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
