/*
 * Builds the artwork for the reading-navigation buttons: a stateful drawable that paints a pill
 * holding one or three gears, and two builders that turn speech images from the app assets into
 * bitmaps. The drawable paints in a fixed 104 by 57 design space scaled to its bounds, and
 * repaints when its state or alpha changes. activeSpeech pads its image and draws a blurred,
 * offset shadow beneath it. speech turns its image into a mask shaped like the convex hull of the
 * image's dark pixels. Both builders throw IllegalStateException when the asset cannot be opened
 * or decoded.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;

final class ReadingButtonArtwork {
    /**
     * Draws a white pill with an outline, holding three small gears when detailed and one large
     * gear otherwise; the outline and gear color change while the pressed state is set.
     */
    static final class Gear extends Drawable {
        private final boolean detailed;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Stored apart from the paint because every setColor call also resets the paint's alpha,
         * so each color change below must be followed by setAlpha(alpha).
         */
        private int alpha = 255;

        Gear(boolean detailed) {
            this.detailed = detailed;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps the 104 by 57 design units onto the bounds, so a 208 by 114 bounds draws
            // everything at twice the size; the save and restore around it keep the transform from
            // leaking to later drawing.
            canvas.scale(bounds.width() / 104f, bounds.height() / 57f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(2, 3, 102, 54, 25.5f, 25.5f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f);
            paint.setColor(isPressed() ? 0xff171717 : 0xff444444);
            paint.setAlpha(alpha);
            canvas.drawRoundRect(2, 3, 102, 54, 25.5f, 25.5f, paint);
            // Switched back from STROKE so the gear paths are filled, not outlined.
            paint.setStyle(Paint.Style.FILL);
            if (detailed) {
                gear(canvas, 28, 29, 10);
                gear(canvas, 53, 29, 15);
                gear(canvas, 78, 25, 10);
            } else {
                gear(canvas, 52, 28.5f, 17);
            }
            canvas.restore();
        }

        /**
         * Traces 32 vertices around (x, y), starting straight up at angle -π/2, and fills them as
         * one polygon; a white circle of a third of the radius is then painted over the middle as
         * a hub.
         */
        private void gear(Canvas canvas, float x, float y, float radius) {
            Path path = new Path();
            int teeth = 32;
            for (int index = 0; index < teeth; index++) {
                double angle = Math.PI * 2 * index / teeth - Math.PI / 2;
                // Only indices 1 and 2 of each group of four reach the full radius, and the rest
                // sit at 0.76 of it, giving 8 teeth, each two vertices wide.
                float outer = radius * ((index % 4 == 1 || index % 4 == 2) ? 1f : .76f);
                float px = x + (float) Math.cos(angle) * outer;
                float py = y + (float) Math.sin(angle) * outer;
                if (index == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            path.close();
            paint.setColor(isPressed() ? 0xff171717 : 0xff444444);
            paint.setAlpha(alpha);
            canvas.drawPath(path, paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            canvas.drawCircle(x, y, radius * .33f, paint);
        }

        private boolean isPressed() {
            for (int state : getState()) if (state == android.R.attr.state_pressed) return true;
            return false;
        }

        /**
         * Always reports a change, so every state update, pressed or not, causes a redraw.
         */
        @Override protected boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }
        @Override public boolean isStateful() { return true; }
        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        @Override public int getIntrinsicWidth() { return 104; }
        @Override public int getIntrinsicHeight() { return 57; }
    }

    static Bitmap activeSpeech(Context context) {
        try (InputStream input = context.getAssets().open("reading-navigation/speech-active.png")) {
            Bitmap base = BitmapFactory.decodeStream(input);
            if (base == null) throw new IOException("Invalid active speech artwork");
            // Leaves a 25-pixel margin on each side, so a 120 by 120 image yields a 170 by 170
            // bitmap with room for the shadow.
            int shadowExtent = 25;
            Bitmap result = Bitmap.createBitmap(base.getWidth() + shadowExtent * 2, base.getHeight() + shadowExtent * 2,
                    Bitmap.Config.ARGB_8888);
            result.setDensity(Bitmap.DENSITY_NONE);
            Canvas canvas = new Canvas(result);
            Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The blur radius is 3/60 of the image width, for example 6 for a width of 120.
            blurPaint.setMaskFilter(new BlurMaskFilter(base.getWidth() * 3 / 60f, BlurMaskFilter.Blur.NORMAL));
            int[] offset = new int[2];
            // extractAlpha returns the blurred alpha channel, and offset receives where it must be
            // placed relative to the original image, which the draw below adds back.
            Bitmap shadow = base.extractAlpha(blurPaint, offset);
            Paint ambient = new Paint(Paint.ANTI_ALIAS_FLAG);
            ambient.setColor(Color.BLACK);
            ambient.setAlpha(128);
            // Moves the shadow right by 2/60 and down by 5/60 of the width (4 and 10 pixels for a
            // width of 120), tinted black at alpha 128 by the paint.
            canvas.drawBitmap(shadow, shadowExtent + base.getWidth() * 2 / 60f + offset[0],
                    shadowExtent + base.getWidth() * 5 / 60f + offset[1], ambient);
            // Drawn after the shadow so the image covers it.
            canvas.drawBitmap(base, shadowExtent, shadowExtent, null);
            shadow.recycle();
            base.recycle();
            return result;
        } catch (IOException exception) {
            throw new IllegalStateException("Missing active speech artwork", exception);
        }
    }

    static Bitmap speech(Context context) {
        try (InputStream input = context.getAssets().open("reading-navigation/speech-idle.png")) {
            Bitmap source = BitmapFactory.decodeStream(input);
            if (source == null) throw new IOException("Invalid speech artwork");
            int width = source.getWidth(), height = source.getHeight();
            int[] pixels = new int[width * height];
            int[] metallicAlpha = new int[pixels.length];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int index = 0; index < pixels.length; index++) {
                int color = pixels[index];
                // Alpha scaled by how far red is below 255, rounded: alpha 255 and red 55 give
                // (255 * 200 + 127) / 255 = 200.
                metallicAlpha[index] = (Color.alpha(color) * (255 - Color.red(color)) + 127) / 255;
            }
            ArrayList<Point> extremes = new ArrayList<>();
            for (int y = 0; y < height; y++) {
                // The leftmost and rightmost pixels of each row whose value is at least 128 become
                // the row's two extreme points; a row with none keeps maximum below minimum and
                // adds nothing.
                int minimum = width, maximum = -1;
                for (int x = 0; x < width; x++) {
                    if (metallicAlpha[y * width + x] >= 128) {
                        minimum = Math.min(minimum, x);
                        maximum = x;
                    }
                }
                if (maximum >= minimum) {
                    extremes.add(new Point(minimum, y));
                    extremes.add(new Point(maximum, y));
                }
            }
            // Each qualifying row adds two points, so this throws unless at least two rows
            // qualify.
            if (extremes.size() < 3) throw new IOException("Missing speech contour");
            // Convex hull of the row extremes (monotone chain).
            extremes.sort(Comparator.comparingInt((Point point) -> point.x)
                    .thenComparingInt(point -> point.y));
            ArrayList<Point> hull = new ArrayList<>();
            for (Point point : extremes) {
                // A cross product of zero or less removes the last point, so collinear points and
                // turns of the wrong sign are dropped from the chain.
                while (hull.size() > 1 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 0)
                    hull.remove(hull.size() - 1);
                hull.add(point);
            }
            // Marks the end of the first chain so the second pass, walking back from the
            // second-to-last point, never pops points from it.
            int lowerBound = hull.size();
            for (int index = extremes.size() - 2; index >= 0; index--) {
                Point point = extremes.get(index);
                while (hull.size() > lowerBound && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), point) <= 0)
                    hull.remove(hull.size() - 1);
                hull.add(point);
            }
            Path contour = new Path();
            for (int index = 0; index < hull.size(); index++) {
                Point point = hull.get(index);
                // The half-pixel shift puts the outline through pixel centers rather than corners.
                if (index == 0) contour.moveTo(point.x + .5f, point.y + .5f);
                else contour.lineTo(point.x + .5f, point.y + .5f);
            }
            contour.close();
            Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mask.setDensity(Bitmap.DENSITY_NONE);
            Canvas canvas = new Canvas(mask);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(Color.WHITE);
            // The hull is filled solid white first, and the black alpha mask is then drawn over
            // it, so darker source pixels darken the white shape.
            canvas.drawPath(contour, fill);
            for (int index = 0; index < pixels.length; index++) {
                pixels[index] = Color.argb(metallicAlpha[index], 0, 0, 0);
            }
            Bitmap alphaMask = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            alphaMask.setDensity(Bitmap.DENSITY_NONE);
            canvas.drawBitmap(alphaMask, 0, 0, null);
            alphaMask.recycle();
            source.recycle();
            return mask;
        } catch (IOException exception) {
            throw new IllegalStateException("Missing speech artwork", exception);
        }
    }

    /**
     * Uses long arithmetic so the products cannot overflow int, and the sign of the result tells
     * which way the path turns at left.
     */
    private static long cross(Point origin, Point left, Point right) {
        return (long) (left.x - origin.x) * (right.y - origin.y) - (long) (left.y - origin.y) * (right.x - origin.x);
    }

    private ReadingButtonArtwork() {
    }
}
