/*
 * Holds the reader's mutable appearance and control settings with their defaults, plus helpers
 * that snap line height onto a fixed grid and clamp stored brightness. copy clones every field.
 * samePageStyle compares the fields that change page layout, and sameExceptBrightness adds the
 * control settings, leaving out only brightness and manualBrightness.
 */
package me.seltedor.ibouquiniste.core;

/** User-adjustable appearance preferences for the reflowable reader. */
public final class ReaderOptions {
    /**
     * Number of 5% steps above 80%, so step 24 is 200%.
     */
    public static final int LINE_HEIGHT_STEPS = 24;

    public int fontSize = 22;
    public int margin = 12;
    public int paper = 1;
    public int brightness = 50;
    public double lineHeight = 1.0;
    public double paragraphSpacing = 0.07;
    public boolean paragraphSpacingLines = true;
    public double wordSpacing = 1.0;
    public int paragraphIndent = 30;
    public boolean sepia = true;
    public boolean reverseTaps = false;
    public boolean manualBrightness = true;
    public boolean removeWhitePdf = false;
    public String font = ReaderFonts.DEFAULT;
    /** Optional family IDs paired with {@link #font}. */
    public String fontBold = "";
    public String fontItalic = "";
    public String fontBoldItalic = "";
    public String orientation = "auto";
    public String animation = "curl";
    public boolean night = false;
    public boolean justify = true;
    public boolean hyphenate = true;
    public boolean spread = true;
    public boolean keepAwake = true;
    public boolean volumeKeys = true;

    public static int lineHeightStep(double leading) {
        // NaN and infinities are treated as 1.0, which is step 4.
        final double finiteLeading = Double.isFinite(leading) ? leading : 1.0;
        final double percent = finiteLeading * 100.0;
        // Rounds to the nearest step and clamps to 0..24, e.g. 1.23 gives (123-80)/5 = 8.6,
        // rounded to 9; 2.5 gives 34, clamped to 24.
        return (int) Math.max(0, Math.min(LINE_HEIGHT_STEPS, Math.round((percent - 80.0) / 5.0)));
    }

    public static double lineHeightAt(int step) {
        final int index = Math.max(0, Math.min(LINE_HEIGHT_STEPS, step));
        // The step is clamped first, so the result always lies in 0.80..2.00; step 9 gives 125/100
        // = 1.25.
        return (80 + index * 5) / 100.0;
    }

    /** Rounds a line height to the 5% grid between 80% and 200%. */
    public static double normalizedLineHeight(double leading) {
        return lineHeightAt(lineHeightStep(leading));
    }

    /** Negative values fall back to 50; others are capped at 100. */
    public static int manualBrightness(int legacyBrightness) {
        // E.g. -1 gives 50, 130 gives 100, and 30 stays 30.
        if (legacyBrightness < 0) return 50;
        return Math.min(100, legacyBrightness);
    }

    public ReaderOptions copy() {
        // Copies field by field; the String fields are immutable, so sharing them is enough. A new
        // field must be added here and, where it matters, to the comparisons below.
        final ReaderOptions copy = new ReaderOptions();
        copy.fontSize = fontSize;
        copy.margin = margin;
        copy.paper = paper;
        copy.brightness = brightness;
        copy.lineHeight = lineHeight;
        copy.paragraphSpacing = paragraphSpacing;
        copy.paragraphSpacingLines = paragraphSpacingLines;
        copy.wordSpacing = wordSpacing;
        copy.paragraphIndent = paragraphIndent;
        copy.sepia = sepia;
        copy.reverseTaps = reverseTaps;
        copy.manualBrightness = manualBrightness;
        copy.removeWhitePdf = removeWhitePdf;
        copy.font = font;
        copy.fontBold = fontBold;
        copy.fontItalic = fontItalic;
        copy.fontBoldItalic = fontBoldItalic;
        copy.orientation = orientation;
        copy.animation = animation;
        copy.night = night;
        copy.justify = justify;
        copy.hyphenate = hyphenate;
        copy.spread = spread;
        copy.keepAwake = keepAwake;
        copy.volumeKeys = volumeKeys;
        return copy;
    }

    public boolean sameExceptBrightness(ReaderOptions other) {
        // Strings are compared with equals, so orientation and animation must not be null on this
        // object.
        return samePageStyle(other) && reverseTaps == other.reverseTaps && volumeKeys == other.volumeKeys
                && keepAwake == other.keepAwake
                && orientation.equals(other.orientation) && animation.equals(other.animation);
    }

    public boolean samePageStyle(ReaderOptions other) {
        // Leaves out brightness, manualBrightness and the control settings (taps, volume keys,
        // keepAwake, orientation, animation). Doubles go through storedFloatEquals, so a value
        // that passed through float storage still equals its double original.
        return fontSize == other.fontSize && margin == other.margin && paper == other.paper
                && storedFloatEquals(lineHeight, other.lineHeight)
                && storedFloatEquals(paragraphSpacing, other.paragraphSpacing)
                && paragraphSpacingLines == other.paragraphSpacingLines
                && storedFloatEquals(wordSpacing, other.wordSpacing)
                && paragraphIndent == other.paragraphIndent && sepia == other.sepia
                && removeWhitePdf == other.removeWhitePdf && font.equals(other.font)
                && fontBold.equals(other.fontBold) && fontItalic.equals(other.fontItalic)
                && fontBoldItalic.equals(other.fontBoldItalic)
                && night == other.night && justify == other.justify &&
                hyphenate == other.hyphenate && spread == other.spread;
    }

    /** Compares values at float precision, as they are stored. */
    private static boolean storedFloatEquals(double left, double right) {
        // Casting both sides to float hides differences below float precision, e.g. 0.07 and
        // (double)(float)0.07 compare equal; Float.compare also treats NaN as equal to NaN.
        return Float.compare((float) left, (float) right) == 0;
    }
}
