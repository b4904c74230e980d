/*
 * Finds views in a window's tree for tests, in layout order, as a person scanning the screen reads
 * it: every view of a type, the first one, or the first label with a given text.
 */
package me.seltedor.ibouquiniste;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class Views {
    private Views() {}

    /** The views under root, root included, that are T, in layout order. */
    public static <T> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /** The first view under root that is T, or null. */
    public static <T> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view under root whose text is exactly text, or null. */
    public static TextView text(View root, String text) {
        return all(root, TextView.class).stream().filter(label -> label.getText().toString().equals(text))
                .findFirst().orElse(null);
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
    }
}
