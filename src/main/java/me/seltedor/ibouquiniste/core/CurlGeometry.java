/*
 * Maps points of a flat page onto a sheet wrapped around a cylinder. Each point yields a moved x
 * and y, a lift height, a shade and the cosine of its wrap angle, all written to a shared output
 * array. Grip fits a fold normal, fold offset and radius to a grab point and a touch point once in
 * configure; bendInto, bendStripInto and foldDistance then read that state for each vertex. The
 * static foldInto builds a tilted fold line from a 0..1 fold fraction alone. In both models,
 * points at local x 0 stay fixed and points behind the fold stay flat, while points past it roll
 * over a half circle and then lie flat on top, sliding back along the fold normal.
 */
package me.seltedor.ibouquiniste.core;

/** Cylindrical page bending. */
public final class CurlGeometry {
    /** Fold state of one page, fitted to a grab point by {@link #configure}. */
    public static final class Grip {
        /**
         * The unit normal (nx, ny) and bendStart define the material distance x·nx + y·ny −
         * bendStart that every per-point method uses.
         */
        private double nx;
        private double ny;
        private double bendStart;
        private float radius;
        private float width;
        private float pickY;

        /**
         * Treats the vector from the touch to the grab point on the right edge (width, pickY) as
         * the drag. It picks a fold direction for that drag, then a radius and fold offset so the
         * wrapped sheet carries the grab point that far.
         */
        public void configure(float pageWidth, float pageHeight, float grabY, float touchLocalX, float touchLocalY) {
            width = Math.max(1f, pageWidth);
            float height = Math.max(1f, pageHeight);
            pickY = Math.max(0f, Math.min(height, grabY));
            double w = width;
            double py = pickY;
            double h = height;
            // Minimum radius, 2% of the width. It is the radius used while choosing the angle and
            // the lower bound of the radius bisection.
            double r = 0.02 * w;
            double pdx = w - touchLocalX;
            double pdy = py - touchLocalY;
            double distance = Math.hypot(pdx, pdy);
            double initialTheta = distance > 0 ? Math.atan2(pdy, pdx) : 0;
            double initialCount = axisLimit(initialTheta, w, h, py);
            double bestTheta = initialTheta;
            // The direct drag direction is kept only when displacement says the sheet can travel
            // that far along it. A touch right of the edge (pdx < 0) always goes to the search.
            if (distance > displacement(initialCount, r) + 1e-7 || pdx < 0) {
                // Coarse scan of fold angles, then golden-section refinement around the best one.
                double a0 = -Math.atan2(w, py);
                double a1 = Math.atan2(w, h - py);
                double rawLo = a0;
                double rawHi = a1;
                int buckets = 64;
                double bestTheta2 = 0;
                double x0 = rawLo;
                double step = (rawHi - x0) / buckets;
                // The baseline is angle 0. bestIndex stays −1 when no sample beats it, and the
                // bracket is then centered on 0 with ±step.
                double bestEnergy1 = projectionError(0, pdx, pdy, w, h, py, r);
                int bestIndex = -1;
                for (int i = 0; i <= buckets; i++) {
                    double angle = x0 + i * step;
                    double energy = projectionError(angle, pdx, pdy, w, h, py, r);
                    if (energy < bestEnergy1) {
                        bestEnergy1 = energy;
                        bestTheta2 = angle;
                        bestIndex = i;
                    }
                }
                // The bracket is one step on each side of the best sample, clipped to the scan
                // range. Forty golden-section steps shrink it by 0.618 each, to about 4e-9 of its
                // width.
                double lower = Math.max(rawLo, bestIndex < 0 ? -step : bestTheta2 - step);
                double upper = Math.min(rawHi, bestIndex < 0 ? step : bestTheta2 + step);
                double ratio = 0.6180339887498949;
                int limit = 40;
                double x2 = upper - (upper - lower) * ratio;
                double f2 = projectionError(x2, pdx, pdy, w, h, py, r);
                double x1 = lower + (upper - lower) * ratio;
                double f1 = projectionError(x1, pdx, pdy, w, h, py, r);
                double lo = lower;
                double hi = upper;
                for (int i = 0; i < limit; i++) {
                    // Each step keeps the interior point with the lower error and reuses its
                    // value, so there is one new projectionError call per iteration.
                    if (f2 < f1) {
                        hi = x1;
                        x1 = x2;
                        f1 = f2;
                        x2 = hi - (hi - lo) * ratio;
                        f2 = projectionError(x2, pdx, pdy, w, h, py, r);
                    } else {
                        lo = x2;
                        x2 = x1;
                        f2 = f1;
                        x1 = lo + (hi - lo) * ratio;
                        f1 = projectionError(x1, pdx, pdy, w, h, py, r);
                    }
                }
                double optimized = (lo + hi) / 2;
                // The refined midpoint is used only if it strictly beats the best coarse error;
                // otherwise the coarse angle stays, which may be 0.
                boolean optimizedWins = projectionError(optimized, pdx, pdy, w, h, py, r)
                        < bestEnergy1;
                double selectedTheta = optimizedWins ? optimized : bestTheta2;
                double selectedCount = axisLimit(selectedTheta, w, h, py);
                double projected = pdx * Math.cos(selectedTheta) + pdy * Math.sin(selectedTheta);
                // The drag length becomes the touch vector's projection on the chosen normal,
                // clamped to what the sheet can travel, so the grab point may stop short of the
                // finger.
                double selectedDistance = Math.max(0.0, Math.min(projected, displacement(selectedCount, r)));
                bestTheta = selectedTheta;
                distance = selectedDistance;
            }

            radius = (float) r;
            // A negligible drag leaves the page flat. With normal (1,0) and bendStart at the
            // width, the material distance is x − width, which is not positive for points on the
            // page.
            if (distance < 1e-4f) {
                nx = 1;
                ny = 0;
                bendStart = w;
                return;
            }
            nx = Math.cos(bestTheta);
            ny = Math.sin(bestTheta);

            // The preferred radius is 8% of the width times sin(π·distance/(2·width)), never below
            // r. Example: width 100 and distance 100 give 8, while distance 200 or more gives 0,
            // so r = 2 applies.
            double x = Math.min(1.0, distance / (w * 2.0));
            double radius = Math.max(r, Math.sin(x * 3.141592653589793) * (w * 0.08));
            double count = axisLimit(bestTheta, w, h, py);
            // If this radius cannot carry the sheet far enough, bisection keeps the largest radius
            // in [r, radius] found to reach distance. After 28 halvings the gap is about 4e-9 of
            // its start.
            if (displacement(count, radius) < distance) {
                // Shrink the radius until the curl reaches the dragged distance.
                double fits = r;
                double tooLarge = radius;
                int limit = 28;
                for (int i = 0; i < limit; i++) {
                    double mid = (fits + tooLarge) / 2;
                    if (displacement(count, mid) >= distance) {
                        fits = mid;
                    } else {
                        tooLarge = mid;
                    }
                }
                radius = fits;
            }
            // Rounding to float first keeps the arc solved below consistent with the float radius
            // stored for the per-point methods.
            radius = (float) radius;
            this.radius = (float) radius;
            double ratio = distance / radius;
            // arcStart inverts displacement: it is the material length between the fold line and
            // the grab point that moves it by distance. Past a half turn, count = (distance +
            // π·radius)/2; for example, radius 10 and distance 50 give 40.7.
            double arcStart;
            if (distance >= radius * 3.141592653589793) {
                arcStart = (distance + radius * 3.141592653589793) / 2;
            } else {
                // Solve t - sin(t) = ratio for the wrapped arc angle.
                double lo = 0;
                double hi = 3.141592653589793;
                int limit = 40;
                for (int i = 0; i < limit; i++) {
                    double mid = (lo + hi) / 2;
                    if (mid - Math.sin(mid) < ratio) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                arcStart = radius * (lo + hi) / 2;
            }
            // The fold line sits arcStart before the grab point's projection on the normal. It is
            // never placed before the projections of corners (0,0) and (0,h), which are 0 and
            // ny·h, so the x = 0 edge never lifts.
            bendStart = Math.max(Math.max(0, ny * h), nx * w + ny * py - arcStart);
        }

        /**
         * Returns the grab point's projection on the normal minus the larger projection of the two
         * x = 0 corners, floored at 0. This is the material available to wind.
         */
        private static double axisLimit(double theta, double width, double height, double pickY) {
            double reach = width * Math.cos(theta) + pickY * Math.sin(theta);
            double overhang = Math.max(0, height * Math.sin(theta));
            return Math.max(0, reach - overhang);
        }

        /**
         * Gives how far the free end moves when a length count is wound on the radius. Below a
         * half turn the end sits at radius·sin(count/radius); past π·radius the rest lies flat on
         * top and moves twice its length. Example: radius 10 and count 40 give 80 − 31.4 = 48.6.
         */
        private static double displacement(double count, double radius) {
            if (count >= 3.141592653589793 * radius) {
                return count * 2 - 3.141592653589793 * radius;
            }
            return count - radius * Math.sin(count / radius);
        }

        /**
         * Returns the squared gap between the touch offset and the closest point the grab point
         * can reach along theta, using the projection clamped to [0, displacement].
         */
        private static double projectionError(double theta, double pdx, double pdy, double width, double height, double pickY, double radius) {
            double front = pdx * Math.cos(theta);
            double side = pdy * Math.sin(theta);
            double count = axisLimit(theta, width, height, pickY);
            double projected = front + side;
            double dragged = Math.max(0.0, Math.min(projected, displacement(count, radius)));
            double residualX = pdx - Math.cos(theta) * dragged;
            double residualY = pdy - Math.sin(theta) * dragged;
            return residualX * residualX + residualY * residualY;
        }

        /** Signed distance of a point from the fold line; positive values are lifted. */
        public float foldDistance(float localX, float localY) {
            return (float) materialDistance(localX, localY);
        }

        private double materialDistance(float localX, float localY) {
            return localX * nx + localY * ny - bendStart;
        }

        public float bendRadius() {
            return radius;
        }

        /**
         * The strip variant interpolates axial offset and lift linearly between the cylinder
         * points at arcStart and arcEnd, giving a flat facet. Shade and facing still use the
         * point's own angle. Non-finite bounds fall back to the exact cylinder.
         */
        public void bendStripInto(float localX, float localY, float arcStart, float arcEnd, float[] out) {
            if (!Float.isFinite(arcStart) || !Float.isFinite(arcEnd)) {
                bendInto(localX, localY, out);
                return;
            }
            // Points on the spine edge stay in place, unlifted and fully lit.
            if (localX == 0) {
                set(out, 0, localY, 0, 1, 1);
                return;
            }
            double distance = materialDistance(localX, localY);
            double radius = this.radius;
            double angle0 = arcStart / radius;
            double angle1 = arcEnd / radius;
            double ratio = (distance - arcStart) / (arcEnd - arcStart);
            double axial = radius * (Math.sin(angle0) + (Math.sin(angle1) - Math.sin(angle0)) * ratio);
            double liftedWidth = radius * (1 - Math.cos(angle0) + (Math.cos(angle0) - Math.cos(angle1)) * ratio);
            double slide = distance - axial;
            float cosine = (float) Math.cos(distance / radius);
            set(out, (float) (localX - nx * slide), (float) (localY - ny * slide), (float) liftedWidth,
                    0.68f + 0.32f * Math.abs(cosine), cosine);
        }

        /**
         * Wraps distance up to π·radius onto the half circle and lays any rest flat on top,
         * running back toward the spine.
         */
        public void bendInto(float localX, float localY, float[] out) {
            if (localX == 0) {
                set(out, 0, localY, 0, 1, 1);
                return;
            }
            double distance = materialDistance(localX, localY);
            double flatX;
            double liftedWidth;
            float cosine;
            if (distance > 0) {
                if (radius < 1e-5f) {
                    // Without a usable radius the lifted part is mirrored flat.
                    flatX = -distance;
                    liftedWidth = 0;
                    cosine = -1;
                } else {
                    double angle = Math.min(3.141592653589793, distance / radius);
                    double cos = Math.cos(angle);
                    cosine = (float) cos;
                    liftedWidth = radius * (1 - cos);
                    flatX = radius * Math.sin(angle);
                    // Example: radius 10 and distance 50 give flatX = −18.6 and lift 20, so the
                    // point ends 68.6 back along the normal.
                    if (distance > radius * 3.141592653589793) {
                        flatX -= distance - radius * 3.141592653589793;
                    }
                }
            } else {
                flatX = distance;
                liftedWidth = 0;
                cosine = 1;
            }
            double slide = distance - flatX;
            // Shade is 1 for points facing flat up or down and falls to 0.68 where the sheet
            // stands edge-on (cosine 0).
            float brightness = 0.68f + 0.32f * Math.abs(cosine);
            set(
                    out,
                    (float) (localX - nx * slide),
                    (float) (localY - ny * slide),
                    (float) liftedWidth,
                    brightness,
                    cosine);
        }
    }

    /**
     * Works on a unit page grabbed at mid-height, with foldX as the fold fraction. The facing
     * cosine is computed but left out of the Vertex.
     */
    public static Vertex bend(
            float localX, float localY, float foldX, float radius) {
        float[] out = new float[5];
        bendInto(localX, localY, foldX, radius, out);
        return new Vertex(out[0], out[1], out[2], out[3]);
    }

    public static void bendInto(float localX, float localY, float foldToX, float radius, float[] out) {
        foldInto(localX, localY, 1, 1, 0.5f, foldToX, radius, out);
    }

    public static void dragInto(float localX, float localY, float pageWidth, float pageHeight,
                                float grabY, float dragX, float radius, float[] out) {
        // Turns a leftward drag into a fold fraction by combining it with radius through hypot and
        // dividing by twice the width. Example: dragX −300, radius 40 and width 400 give 302.6/800
        // ≈ 0.378.
        var dragDistance = (float) Math.hypot(Math.max(0, -dragX), radius);
        foldInto(
                localX,
                localY,
                pageWidth,
                pageHeight,
                grabY,
                dragDistance / (Math.max(1, pageWidth) * 2f),
                radius,
                out);
    }

    public static void foldInto(
            float localX, float localY, float pageWidth, float pageHeight, float grabY,
            float foldX, float radius, float[] out) {
        // At 0 the page stays flat; at 1 it is mirrored across x = 0 and faces backward.
        foldX = Math.max(0, Math.min(1, foldX));
        if (foldX == 0 || localX == 0 || pageWidth <= 0 || pageHeight <= 0) {
            set(out, localX, localY, 0, 1, 1);
            return;
        }
        if (foldX == 1) {
            set(out, -localX, localY, 0, 1, -1);
            return;
        }

        // bend = sin(π·foldX) peaks at half a turn, so the radius and tilt are largest at foldX
        // 0.5 and vanish at both ends.
        var cornerRatio = Math.max(0, Math.min(1, grabY / pageHeight));
        var bend = (float) Math.sin(foldX * Math.PI);
        float bendRadius = pageWidth * 0.08f * bend;
        var arcLength = bendRadius * (float) Math.PI;
        var fixedX = pageWidth * (1f - foldX) - arcLength / 2f;
        // The fold line is x = fixedX + slope·(y − grabY). These bounds keep its x at the top and
        // bottom edges at least 5% of fixedX. At the top, for example, slope·grabY =
        // tilt·cornerRatio ≤ 0.95·fixedX.
        var lower = cornerRatio < 1 ? -0.95f * fixedX / (1f - cornerRatio) : -pageWidth;
        var upper = cornerRatio > 0 ? 0.95f * fixedX / cornerRatio : pageWidth;
        // The lean is 1.5 times the grab's offset from mid-height plus radius/width, clamped to ±1
        // and then scaled by bend·width.
        var tilt = bend * pageWidth
                * Math.max(-1f, Math.min(1f, (0.5f - cornerRatio) * 1.5f + radius / pageWidth));
        var slope = Math.max(lower, Math.min(upper, tilt)) / pageHeight;

        // (lineNormalX, lineNormalY) is the unit normal to direction (slope, 1), so signedDistance
        // is the perpendicular distance to the fold line and is positive on its right.
        var slopeScale = 1f / (float) Math.sqrt(slope * slope + 1f);
        var lineNormalX = slopeScale;
        var lineNormalY = -slope * slopeScale;
        var signedDistance =
                (localX - fixedX - slope * (localY - grabY)) * slopeScale;
        if (signedDistance <= 0) {
            set(out, localX, localY, 0, 1, 1);
            return;
        }

        // This is the same wrap as Grip.bendInto. Once the sheet passes the half turn, travel
        // turns negative and the point slides back over the top.
        var angle = Math.min((float) Math.PI, signedDistance / bendRadius);
        var cosine = (float) Math.cos(angle);
        var arcOffset = (float) Math.sin(angle) * bendRadius;
        var travel = signedDistance > bendRadius * Math.PI
                ? arcOffset - (signedDistance - arcLength) : arcOffset;
        var sheetDistance = signedDistance - travel;
        var lift = bendRadius * (1 - cosine);
        var liftedShade = 0.68f + 0.32f * Math.abs(cosine);

        set(out, localX - lineNormalX * sheetDistance,
                localY - lineNormalY * sheetDistance,
                lift, liftedShade, cosine);
    }

    /**
     * The fifth slot is written only when present, so four-element arrays are accepted and simply
     * lose the facing cosine.
     */
    private static void set(
            float[] out, float x, float y, float z, float shade, float facing) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        out[3] = shade;
        if (out.length > 4) out[4] = facing;
    }

    public record Vertex(float x, float y, float z, float shade) {}

    private CurlGeometry() {}
}
