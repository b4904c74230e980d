/*
 * Derives a reduced display density from the screen's short side, clamped between 120 and the real
 * density.
 */
package me.seltedor.ibouquiniste.core;

/**
 * Computes a logical density of {@code 160 * shortSideDp / 384}, at least 120
 * and capped at the real density.
 */
public final class UiScale {
    private UiScale() {}

    /**
     * Returns the scaled density, or the real density unchanged when either
     * argument is not positive.
     */
    public static int densityDpi(int actualDpi, int shortSideDp) {
        if (actualDpi <= 0 || shortSideDp <= 0) return actualDpi;
        // E.g. 411 dp gives round(171.25) = 171, so a 420 dpi screen reports 171; 200 dp gives 83,
        // raised to 120.
        int iosEquivalent = (int) Math.round(160.0 * shortSideDp / 384.0);
        return Math.min(actualDpi, Math.max(120, iosEquivalent));
    }
}
