/*
 * Applies the reader's brightness option to a window, either as an explicit override or by
 * deferring to the system level. A static flag switches to the manual level once following the
 * system fails. apply updates that flag and writes screenBrightness; isManual reads the same flag,
 * so once it is set the reader stays on its own level until manual brightness is chosen again.
 */
package me.seltedor.ibouquiniste;

import android.view.Window;
import android.view.WindowManager;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;
import me.seltedor.ibouquiniste.core.ReaderOptions;

/**
 * Reading brightness is reader-local and is applied only to the reader window.
 */
public final class ReadingBrightness {
    /**
     * Set once following the system brightness failed; the reader then keeps
     * its own brightness until manual brightness is chosen again.
     */
    private static boolean systemUnavailable;

    private ReadingBrightness() {}

    /** Whether this reader session uses its private brightness override. */
    public static boolean isManual(Window currentWindow, ReaderOptions options) {
        // A null window also counts as manual, so callers show the manual slider when no window
        // exists.
        return options.manualBrightness || currentWindow == null || systemUnavailable;
    }

    /**
     * Applies the reader brightness to the window, falling back to the manual
     * level when the system brightness cannot be applied.
     */
    public static void apply(Window window, ReaderOptions options) {
        // Choosing manual brightness clears the fallback flag, so a later switch back retries
        // following the system.
        if (options.manualBrightness) {
            systemUnavailable = false;
        }
        if (window == null) {
            // The first null window in system mode sets the flag and logs once; later calls return
            // silently.
            if (!options.manualBrightness && !systemUnavailable) {
                systemUnavailable = true;
                ReaderDiagnostics.error(ReaderDiagnostics.Event.UI_ERROR,
                        new IllegalStateException("Brightness window unavailable"));
            }
            return;
        }

        // The level is a percentage scaled to the window's 0 to 1 range: if manualBrightness
        // yields 40, the override is 0.4.
        float requested = ReaderOptions.manualBrightness(options.brightness) / 100f;
        boolean manual = isManual(window, options);
        // BRIGHTNESS_OVERRIDE_NONE hands the window back to the system brightness.
        float brightness = manual ? requested : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        try {
            set(window, brightness);
            return;
        } catch (RuntimeException e) {
            ReaderDiagnostics.error(ReaderDiagnostics.Event.UI_ERROR, e);
        }
        // Falls back only when following the system failed; a failed manual level has nothing to
        // fall back to.
        if (!manual) {
            systemUnavailable = true;
            try {
                set(window, requested);
            } catch (RuntimeException fallback) {
                ReaderDiagnostics.error(ReaderDiagnostics.Event.UI_ERROR, fallback);
            }
        }
    }

    /**
     * The slider shows the same level that apply uses for a manual override.
     */
    public static int sliderLevel(int brightness) {
        return ReaderOptions.manualBrightness(brightness);
    }

    private static void set(Window window, float brightness) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        // An equal value skips setAttributes, so repeated apply calls do not update the window
        // again.
        if (attributes.screenBrightness == brightness) return;
        attributes.screenBrightness = brightness;
        window.setAttributes(attributes);
    }
}
