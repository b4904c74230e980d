/*
 * Decodes the reader's navigation bitmaps from assets, renders the two speech button images and
 * builds two typefaces into static caches, so later lookups never touch disk. prepare must run
 * before bitmap, titleFace or noteFace, each of which throws IllegalStateException for anything
 * not yet cached. prepare is synchronized and skips every cached item, so repeated calls fill in
 * only what is missing. The locale- and width-dependent images are keyed by their full file name,
 * so after a configuration change the other variant is loaded alongside the first.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import me.seltedor.ibouquiniste.core.ReaderFonts;

/**
 * Prepares the reading chrome's bitmaps and fonts ahead of time so the
 * Activity only binds already decoded resources.
 */
final class ReadingArtwork {
    private static final ConcurrentHashMap<String, Bitmap> images = new ConcurrentHashMap<>();
    private static volatile Typeface titleFace;
    private static volatile Typeface noteFace;

    private ReadingArtwork() {}

    static synchronized void prepare(Context context) {
        for (String name : new String[] {
                "arrow-back-to-library-refined.png",
                "search.png",
                "bookmark-gray.png",
                "bookmark-red.png",
                "row.png",
                "row-pressed.png"}) {
            load(context, name);
        }
        // Smallest width 600dp or more picks the tablet assets. Only Russian as the first locale
        // picks the ru images: a 360dp phone in French loads contents-phone-en.png.
        boolean tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        boolean russian = context.getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("ru");
        for (String prefix : new String[] {"contents", "bookmarks"}) {
            load(context, prefix + (tablet ? "-tablet-" : "-phone-") +
                    (russian ? "ru.png" : "en.png"));
        }

        // Rendered images are cached under names that are not asset files, so bitmap() finds them
        // the same way as decoded ones.
        if (!images.containsKey("speech-rendered")) {
            images.put("speech-rendered", ReadingButtonArtwork.speech(context));
        }
        if (!images.containsKey("speech-active-rendered")) {
            images.put("speech-active-rendered", ReadingButtonArtwork.activeSpeech(context));
        }

        if (titleFace == null) {
            // The title face takes the regular Lora asset and sets weight 700 both as the style
            // weight and as the variation axis.
            titleFace = new Typeface.Builder(context.getAssets(),
                    ReaderFonts.find("lora").regularAsset())
                    .setWeight(700)
                    .setFontVariationSettings("'wght' 700")
                    .build();
        }
        if (noteFace == null) {
            noteFace = Typeface.createFromAsset(context.getAssets(),
                    ReaderFonts.find("firasans").regularAsset());
        }
        // Warm up the font metrics of both faces.
        Paint metrics = new Paint();
        metrics.setTypeface(titleFace);
        metrics.getFontMetricsInt();
        metrics.setTypeface(noteFace);
        metrics.getFontMetricsInt();
    }

    /**
     * A missing or undecodable asset fails prepare with IllegalStateException. Items cached before
     * the failure remain, so a later prepare resumes from the failed one.
     */
    private static void load(Context context, String name) {
        if (images.containsKey(name)) return;
        try (InputStream input = context.getAssets().open(
                "reading-navigation/" + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (name.equals("arrow-back-to-library-refined.png")) {
                // Decode the back arrow at a quarter of its asset size.
                options.inSampleSize = 4;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) throw new IOException("Invalid reading artwork: " + name);
            // Keep these glyphs at their pixel size instead of density scaling.
            if (name.equals("arrow-back-to-library-refined.png")
                    || name.equals("search.png")) {
                bitmap.setDensity(Bitmap.DENSITY_NONE);
            }
            images.put(name, bitmap);
        } catch (IOException e) {
            throw new IllegalStateException("Missing reading artwork: " + name, e);
        }
    }

    /**
     * Returns only what prepare cached, throwing instead of decoding on demand.
     */
    static Bitmap bitmap(String name) {
        Bitmap bitmap = images.get(name);
        if (bitmap == null) throw new IllegalStateException("Reading artwork not prepared: " + name);
        return bitmap;
    }

    static Typeface titleFace() {
        if (titleFace == null) throw new IllegalStateException("Reading fonts not prepared");
        return titleFace;
    }

    static Typeface noteFace() {
        if (noteFace == null) throw new IllegalStateException("Reading fonts not prepared");
        return noteFace;
    }
}
