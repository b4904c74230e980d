/*
 * Colours for the reading chrome. paperColor gives the colour of the current paper: the solid page
 * colour where PaperBackground paints no artwork, otherwise the average colour of the paper's left
 * image, derived once per paper and night mode and kept by the instance. A paper darker than
 * middle grey counts as dark; ink, the system bars and the progress panel follow from that.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import me.seltedor.ibouquiniste.core.ReaderOptions;

/** Paper and ink colours for the header, the bottom panel, the page strip and the system bars. */
final class ReadingPanels {
    /**
     * Derived paper colours keyed by paper index times two, plus one at night.
     */
    private final HashMap<Integer, Integer> colors = new HashMap<>();

    /**
     * The first call for a paper with artwork decodes that artwork on the calling thread; later
     * calls for the same paper and night mode answer from the cache.
     */
    int paperColor(Context context, ReaderOptions options) {
        return colors.computeIfAbsent(options.paper * 2 + (options.night ? 1 : 0),
                key -> derive(context, options.paper, options.night));
    }

    /**
     * Uses PaperBackground's rule: artwork only for a positive paper and, at night, only for
     * papers 5 and 9; otherwise the base colour that PaperBackground fills with.
     */
    private static int derive(Context context, int paper, boolean night) {
        if (paper <= 0 || night && paper != 5 && paper != 9) return night ? 0xFF171717 : 0xFFF8F0DC;
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        // An eighth of the size in each direction is plenty for an average.
        sampled.inSampleSize = 8;
        try (InputStream input = context.getAssets().open("paper/paper" + paper + "Left.jpg")) {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, sampled);
            if (bitmap == null) throw new IOException("Invalid paper artwork");
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            long red = 0, green = 0, blue = 0;
            for (int pixel : pixels) {
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
            return Color.rgb((int) (red / pixels.length), (int) (green / pixels.length),
                    (int) (blue / pixels.length));
        } catch (IOException e) {
            throw new IllegalStateException("Missing paper artwork", e);
        }
    }

    /** The ink ReadingSearchBar uses: light on dark paper, dark brown on light paper. */
    static int ink(int paper) {
        return dark(paper) ? 0xFFF3ECE1 : 0xFF403629;
    }

    /**
     * Darker than middle grey: a relative luminance below 0.18, which is CIE lightness 50.
     */
    static boolean dark(int paper) {
        return Color.luminance(paper) < 0.18f;
    }

    /**
     * Paints the status and navigation bars with the paper and picks dark icons on light paper and
     * light icons on dark paper. Which bars show is left to the caller.
     */
    static void systemBars(Window window, int paper) {
        window.setStatusBarColor(paper);
        window.setNavigationBarColor(paper);
        boolean light = !dark(paper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            int appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            controller.setSystemBarsAppearance(light ? appearance : 0, appearance);
        } else {
            View decor = window.getDecorView();
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Only the two light flags change; the visibility flags set elsewhere are kept.
            decor.setSystemUiVisibility(light ? decor.getSystemUiVisibility() | flags
                    : decor.getSystemUiVisibility() & ~flags);
        }
    }

    /**
     * Fills the bottom panel with the paper and draws its page count and seek bar in the ink, the
     * unfilled track at 30% of it.
     */
    static void color(ReadingProgressPanel panel, int paper) {
        int ink = ink(paper);
        panel.setBackgroundColor(paper);
        panel.status.setTextColor(ink);
        panel.progress.setProgressTintList(ColorStateList.valueOf(ink));
        panel.progress.setThumbTintList(ColorStateList.valueOf(ink));
        panel.progress.setProgressBackgroundTintList(
                ColorStateList.valueOf(ink & 0x00FFFFFF | 0x4D000000));
    }
}
