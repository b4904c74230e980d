/*
 * Keeps, for each library root directory, a revision counter and two lists of weakly held
 * callbacks: changed() bumps the revision and fires the first list, and imported() fires only the
 * second. Public methods take a Context and derive the root as filesDir/books, while changed and
 * imported receive a File directly, which must equal that path for observers to be found. Every
 * map is guarded by the class lock.
 */
package me.seltedor.ibouquiniste.library;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Process-wide change notifications for weakly held library observers. */
public final class LibraryChanges {
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference to the Runnable or
     * it is dropped without notice.
     */
    private static final Map<File, List<WeakReference<Runnable>>> listeners = new HashMap<>();
    private static final Map<File, List<WeakReference<Runnable>>> imports = new HashMap<>();
    private static final Map<File, Long> revisions = new HashMap<>();

    private LibraryChanges() {}

    private static File root(Context context) {
        return new File(context.getFilesDir(), "books");
    }

    public static synchronized long revision(Context context) {
        return revisions.getOrDefault(root(context), 0L);
    }

    public static synchronized void observe(Context context, Runnable listener) {
        observe(listeners, root(context), listener);
    }

    public static synchronized void observeImports(Context context, Runnable listener) {
        observe(imports, root(context), listener);
    }

    private static void observe(
            Map<File, List<WeakReference<Runnable>>> observers, File root, Runnable listener) {
        var current = observers.computeIfAbsent(root, ignored -> new ArrayList<>());
        current.removeIf(reference -> reference.get() == null);
        // The check is by identity, so registering the same Runnable twice keeps one entry.
        if (current.stream().noneMatch(reference -> reference.get() == listener)) {
            current.add(new WeakReference<>(listener));
        }
    }

    public static synchronized void unobserve(Context context, Runnable listener) {
        for (var observers : List.of(listeners, imports)) {
            var current = observers.get(root(context));
            if (current != null) {
                current.removeIf(reference -> reference.get() == null
                        || reference.get() == listener);
            }
        }
    }

    static void changed(File root) {
        synchronized (LibraryChanges.class) {
            revisions.put(root, revisions.getOrDefault(root, 0L) + 1);
        }
        notify(listeners, root);
    }

    static void imported(File root) {
        notify(imports, root);
    }

    private static void notify(Map<File, List<WeakReference<Runnable>>> observers, File root) {
        // Listeners are copied under the lock and run after it is released, so a listener that
        // calls observe or unobserve doesn't modify the list being iterated, and other threads
        // aren't blocked while callbacks run.
        var active = new ArrayList<Runnable>();
        synchronized (LibraryChanges.class) {
            var current = observers.get(root);
            if (current == null) return;
            current.removeIf(reference -> reference.get() == null);
            for (var reference : current) {
                var listener = reference.get();
                if (listener != null) active.add(listener);
            }
        }
        for (var listener : active) listener.run();
    }
}
