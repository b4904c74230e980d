/*
 * Maps a ReaderOptions object to and from the reader preferences file, with one key per field.
 * read() starts from a new ReaderOptions so that absent keys keep its field values, though a few
 * keys use fixed fallbacks instead. It also rewrites any stored brightness that
 * ReaderOptions.manualBrightness changes. save() writes every field in one apply(), passing
 * brightness and line height through the same normalizers so stored values match what read()
 * yields.
 */
package me.seltedor.ibouquiniste.library;

import android.content.Context;
import android.content.SharedPreferences;

import me.seltedor.ibouquiniste.core.ReaderFonts;
import me.seltedor.ibouquiniste.core.ReaderOptions;

/** Persists reader preferences. */
public final class Settings {
    public final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    public ReaderOptions read() {
        var defaults = new ReaderOptions();
        // Each getter falls back to the fresh object's own value, so a missing key leaves the
        // ReaderOptions default in place.
        defaults.fontSize = preferences.getInt("fontSize", defaults.fontSize);
        defaults.margin = preferences.getInt("margin", defaults.margin);
        // Paper falls back to 1 and brightness to 50 here, not to the ReaderOptions field values.
        defaults.paper = preferences.getInt("paper", 1);
        var storedBrightness = preferences.getInt("brightness", 50);
        // Normalize the stored brightness and persist the corrected value.
        defaults.brightness = ReaderOptions.manualBrightness(storedBrightness);
        // Writing back only when normalization changed the value avoids an edit on every read;
        // apply() makes that write asynchronous.
        if (storedBrightness != defaults.brightness) {
            preferences.edit().putInt("brightness", defaults.brightness).apply();
        }
        defaults.lineHeight = ReaderOptions.normalizedLineHeight(
                preferences.getFloat("lineHeight", (float) defaults.lineHeight));
        defaults.paragraphSpacing = preferences.getFloat(
                "paragraphSpacing", (float) defaults.paragraphSpacing);
        // When this flag is absent it defaults to true only if no paragraphSpacing key exists
        // either, so a stored paragraphSpacing without the flag reads as false.
        defaults.paragraphSpacingLines =
                preferences.getBoolean("paragraphSpacingLines", !preferences.contains("paragraphSpacing"));
        defaults.wordSpacing =
                preferences.getFloat("wordSpacing", (float) defaults.wordSpacing);
        defaults.paragraphIndent = preferences.getInt("paragraphIndent", defaults.paragraphIndent);
        defaults.sepia = preferences.getBoolean("sepia", true);
        defaults.reverseTaps = preferences.getBoolean("reverseTaps", false);
        defaults.manualBrightness = preferences.getBoolean("manualBrightness", true);
        defaults.removeWhitePdf = preferences.getBoolean("removeWhitePdf", false);
        // The stored font name, or liberationsans when nothing is stored, goes through
        // ReaderFonts.migrate before it is assigned.
        defaults.font = ReaderFonts.migrate(
                preferences.getString("font", "liberationsans")
        );
        // An empty string is the fallback for the bold, italic and bold-italic faces when none is
        // stored.
        defaults.fontBold = preferences.getString("fontBold", "");
        defaults.fontItalic = preferences.getString("fontItalic", "");
        defaults.fontBoldItalic = preferences.getString("fontBoldItalic", "");
        defaults.animation = preferences.getString("animation", "curl");
        defaults.orientation = preferences.getString("orientation", "auto");
        defaults.night = preferences.getBoolean("night", false);
        defaults.justify = preferences.getBoolean("justify", true);
        defaults.hyphenate = preferences.getBoolean("hyphenate", true);
        defaults.spread = preferences.getBoolean("spread", true);
        defaults.keepAwake = preferences.getBoolean("keepAwake", true);
        defaults.volumeKeys = preferences.getBoolean("volumeKeys", true);
        return defaults;
    }

    public void save(ReaderOptions options) {
        // All fields go into one editor and one apply(), which returns before the write reaches
        // disk; brightness and line height are normalized on the way in, as read() does.
        preferences.edit()
                .putInt("fontSize", options.fontSize)
                .putInt("margin", options.margin)
                .putInt("paper", options.paper)
                .putInt("brightness", ReaderOptions.manualBrightness(options.brightness))
                .putFloat("lineHeight", (float) ReaderOptions.normalizedLineHeight(options.lineHeight))
                .putFloat("paragraphSpacing", (float) options.paragraphSpacing)
                .putBoolean("paragraphSpacingLines", options.paragraphSpacingLines)
                .putFloat("wordSpacing", (float) options.wordSpacing)
                .putInt("paragraphIndent", options.paragraphIndent)
                .putBoolean("sepia", options.sepia)
                .putBoolean("reverseTaps", options.reverseTaps)
                .putBoolean("manualBrightness", options.manualBrightness)
                .putBoolean("removeWhitePdf", options.removeWhitePdf)
                .putString("font", options.font)
                .putString("fontBold", options.fontBold)
                .putString("fontItalic", options.fontItalic)
                .putString("fontBoldItalic", options.fontBoldItalic)
                .putString("animation", options.animation)
                .putString("orientation", options.orientation)
                .putBoolean("night", options.night)
                .putBoolean("justify", options.justify)
                .putBoolean("hyphenate", options.hyphenate)
                .putBoolean("spread", options.spread)
                .putBoolean("keepAwake", options.keepAwake)
                .putBoolean("volumeKeys", options.volumeKeys)
                .apply();
    }
}
