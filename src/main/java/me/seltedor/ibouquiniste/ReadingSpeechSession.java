/*
 * Keeps one text-to-speech session per book alive across reader screens. It owns the
 * SpeechController, receives its range, state and error callbacks, and forwards them to whichever
 * screen listener is attached. When playback starts it starts SpeechPlaybackService in the
 * foreground, and the service links back through the service field; when playback stops it saves
 * the position and releases the service. While no screen is visible, it saves positions at most
 * every five seconds, holds errors until the next attach, and closes the controller once playback
 * stops.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.library.BookStore;
import me.seltedor.ibouquiniste.reader.SpeechController;

final class ReadingSpeechSession implements SpeechController.Listener {
    private final Context context;
    private BookStore.Book book;
    private BookDocument document;
    private SpeechController controller;
    private SpeechController.Listener observer;
    /**
     * last and lastLength mirror the latest spoken range so a newly attached screen can highlight
     * it; a lastLength of 0 means there is nothing to replay.
     */
    private Location last = Location.START;
    private int lastLength;
    private boolean visible = true;
    private long savedAt;
    private boolean foregroundRequested;
    /**
     * Error waiting for a visible observer; it is delivered once and then cleared.
     */
    private String failure;
    /**
     * Set during close so state callbacks fired while the controller closes neither save a
     * position nor close the controller again.
     */
    private boolean closing;
    /**
     * Assigned by the service when it is created and cleared by it when destroyed.
     */
    SpeechPlaybackService service;

    ReadingSpeechSession(Context context) {
        this.context = context.getApplicationContext();
    }

    boolean matches(BookStore.Book target) {
        // Both id and storage key must match; target must not be null.
        return book != null && book.id() == target.id() && book.storageKey().equals(target.storageKey());
    }

    SpeechController existing() {
        return controller;
    }

    boolean active() {
        return controller != null && controller.playing();
    }

    long bookId() {
        return book == null ? -1 : book.id();
    }

    String title() {
        return document == null ? "" : document.title;
    }

    Location position() {
        return controller == null ? last : controller.position();
    }

    SpeechController controller(BookStore.Book target, BookDocument content, SpeechController.Listener next) {
        // A different book closes the old session first, clearing all state before the new book
        // and document are stored; the same book keeps its controller.
        if (!matches(target)) close();
        book = target;
        document = content;
        observer = next;
        if (controller == null) controller = new SpeechController(context, this);
        return controller;
    }

    void attach(SpeechController.Listener next) {
        observer = next;
        // Replays the current state so a new screen syncs without waiting for the next callback.
        next.state(active());
        if (active() && lastLength > 0) next.range(last, lastLength);
        if (failure != null) { var error = failure; failure = null; next.error(error); }
    }

    void detach(SpeechController.Listener listener) {
        // Only the current observer can detach, so an old screen detaching late does not cut off
        // its replacement.
        if (observer == listener) observer = null;
    }

    boolean owns(SpeechController.Listener listener) {
        return observer == listener;
    }

    void visible(boolean value) {
        visible = value;
        // Hiding during playback saves at once.
        if (!value && active()) save();
    }

    @Override
    public void range(Location start, int length) {
        last = start;
        lastLength = length;
        // Throttled while hidden: after a save at 10 000 ms, a range at 12 000 ms is not saved,
        // but one at 15 000 ms is.
        if (!visible && SystemClock.elapsedRealtime() - savedAt >= 5_000) save();
        if (observer != null) observer.range(start, length);
    }

    @Override
    public void state(boolean playing) {
        // foregroundRequested makes only the first playing transition start the service.
        if (playing && !foregroundRequested) {
            foregroundRequested = true;
            try {
                context.startForegroundService(new Intent(context, SpeechPlaybackService.class));
            } catch (RuntimeException cause) {
                controller.stop();
                error("Cannot start background reading: " + cause.getClass().getSimpleName());
                return;
            }
        } else if (!playing) {
            foregroundRequested = false;
            lastLength = 0;
            // The position is captured before the controller may be dropped below, so position()
            // keeps returning it afterwards.
            if (!closing) { last = position(); save(); }
            if (service != null) service.releasePlayback();
        }
        if (observer != null) observer.state(playing);
        if (!playing && !visible && !closing && controller != null) {
            // With no visible screen the stopped controller is cleared before closing, so
            // callbacks during close see no controller; a screen later obtains a new one through
            // controller().
            var turned = controller;
            controller = null;
            turned.close();
        }
    }

    @Override
    public void error(String message) {
        // Errors are kept for attach when no screen can show them.
        if (!visible || observer == null) failure = message;
        else observer.error(message);
    }

    void stop() {
        if (controller != null) controller.stop();
    }

    void resetPosition() {
        last = Location.START;
        lastLength = 0;
        // A controller that is still playing keeps its own position.
        if (controller != null && !controller.playing()) controller.resetPosition();
    }

    void close() {
        closing = true;
        try {
            if (controller != null) controller.close();
        } finally {
            controller = null;
            observer = null;
            document = null;
            book = null;
            last = Location.START;
            lastLength = 0;
            savedAt = 0;
            failure = null;
            foregroundRequested = false;
            closing = false;
        }
    }

    private void save() {
        // Without a book or document there is nothing to save or measure progress against.
        if (book == null || document == null) return;
        savedAt = SystemClock.elapsedRealtime();
        var location = position();
        // The save completes asynchronously; a failure is routed back to the main thread through
        // error(), so it is held if no screen is visible.
        ReadingPositions.save(context, book, location, document.progress(location)).whenComplete((ignored, error) -> {
            if (error != null) new Handler(Looper.getMainLooper()).post(() -> error("Cannot save speech position"));
        });
    }
}
