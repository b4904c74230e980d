/*
 * Loads the settings artwork from the classic-settings asset folder. manifest.json is read once in
 * the constructor and maps image names to objects whose "file" entry names a bitmap asset. Decoded
 * bitmaps are cached by file name, and each request wraps the shared bitmap in a new drawable. The
 * state and toolbar helpers build on these lookups.
 */
package me.seltedor.ibouquiniste.settingsui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SettingsArtwork {
    private final Context context;
    private final JSONObject manifest;
    private final Map<String, Bitmap> cache = new HashMap<>();

    public SettingsArtwork(Context context) {
        this.context = context;
        manifest = json("manifest.json");
    }

    /**
     * Reads the whole asset into memory and parses it as UTF-8 JSON; any failure, from a missing
     * file to bad JSON, is wrapped with the file name so the cause shows which asset failed.
     */
    public JSONObject json(String file) {
        try (InputStream input = context.getAssets().open("classic-settings/" + file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
        } catch (Exception error) {
            throw new IllegalStateException("Settings artwork: " + file, error);
        }
    }

    public Drawable named(String imageName) {
        return file(manifest.optJSONObject(imageName).optString("file"));
    }

    public Drawable file(String file) {
        Bitmap bitmap = cache.get(file);
        if (bitmap == null) {
            try (InputStream input = context.getAssets().open("classic-settings/" + file)) {
                bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) { throw new IOException("Invalid bitmap"); }
                // Marking the bitmap density-free stops the drawable from rescaling it for screen
                // density; callers set sizes themselves.
                bitmap.setDensity(Bitmap.DENSITY_NONE);
                cache.put(file, bitmap);
            } catch (IOException error) {
                throw new IllegalStateException(file, error);
            }
        }
        // The cached bitmap is shared, but each caller gets its own drawable, so state or bounds
        // changes on one view do not affect another.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * StateListDrawable uses the first entry that matches, so selected wins over pressed, and the
     * empty state set added last is the fallback. Keys that are missing or empty are skipped,
     * except "normal", which is always loaded.
     */
    public Drawable states(JSONObject drawable) {
        StateListDrawable result = new StateListDrawable();
        String selected = drawable.optString("selected");
        if (!selected.isEmpty()) {
            result.addState(new int[]{android.R.attr.state_selected}, file(selected));
        }
        String highlighted = drawable.optString("highlighted");
        if (!highlighted.isEmpty()) {
            result.addState(new int[]{android.R.attr.state_pressed}, file(highlighted));
        }
        result.addState(new int[0], file(drawable.optString("normal")));
        return result;
    }

    public ImageButton toolbar(boolean detailed, String label, Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        StateListDrawable icon = new StateListDrawable();
        // The prefix chooses the detailed or basic icon pair; the name with "Active.png" is the
        // pressed image, and the plain ".png" name is the default.
        String name = (detailed ? "extendedSettings" : "settings");
        icon.addState(new int[]{android.R.attr.state_pressed}, named(name + "Active.png"));
        icon.addState(new int[0], named(name + ".png"));
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 4 density-independent pixels, truncated to whole pixels.
        int padding = (int) (context.getResources().getDisplayMetrics().density * 4);
        button.setPadding(padding, padding, padding, padding);
        button.setContentDescription(label);
        // The tag tells the two button variants apart for code that looks the button up later.
        button.setTag(detailed ? "settings-detailed" : "settings-basic");
        button.setOnClickListener(view -> action.run());
        return button;
    }
}
