/*
 * Rebuilds the context with the density UiScale computes from the current density and the shorter
 * screen side, returning the base context unchanged when the two already match.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import me.seltedor.ibouquiniste.core.UiScale;

/** Converts the configured UI scale into this Activity's resource density. */
final class UiScaleContext {
    private UiScaleContext() {
    }

    static Context wrap(Context base) {
        int density = densityDpi(base);
        // No new configuration context is created when the density would not change.
        if (density == base.getResources().getConfiguration().densityDpi) {
            return base;
        }
        Configuration configuration = new Configuration();
        configuration.densityDpi = density;
        return base.createConfigurationContext(configuration);
    }

    static int densityDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Passing the smaller of width and height in pixels makes the result independent of
        // orientation.
        return UiScale.densityDpi(
                context.getResources().getConfiguration().densityDpi,
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
