/*
 * Drives the Android TextToSpeech engine through a book one chunk at a time and reports playback
 * state, spoken ranges and errors to a Listener on the main thread. start picks a voice, rate and
 * pitch, then speakChunk takes the next chunk from SpeechText, sometimes queues a silent pause
 * first, and speakCurrent speaks the text. Engine callbacks are reposted to the main thread, where
 * onDone advances location and loops back into speakChunk. Every queued utterance uses the current
 * serial as its id, so bumping serial silences stale callbacks. A start or whenReady made before
 * the engine finishes initializing is parked and replayed in initialized.
 */
package me.seltedor.ibouquiniste.reader;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import me.seltedor.ibouquiniste.core.BookDocument;
import me.seltedor.ibouquiniste.core.Location;
import me.seltedor.ibouquiniste.core.SpeechText;

public final class SpeechController implements AutoCloseable {
    private final TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Paragraph boundary offsets cached by chapter index; start clears the cache whenever a
     * different book is passed.
     */
    private final Map<Integer, int[]> paragraphBoundaries = new HashMap<>();

    private final Listener listener;

    /**
     * location is where the next chunk is taken from, while spoken is the start of the last
     * published range and is the resume point for position and configure.
     */
    private BookDocument book;
    private SpeechText.Chunk chunk;
    private Location location = Location.START;
    private Location spoken = Location.START;
    /**
     * wordRanges becomes true once the current voice reports a mappable onRangeStart and is passed
     * negated to SpeechText.next; pausing marks that the queued utterance is the silent pause
     * before a chunk.
     */
    private boolean initialized, initializationComplete, closed, playing, pendingStart, wordRanges, pausing;
    /**
     * serial is the id of the newest utterance; publishedSerial, publishedStart and publishedEnd
     * let publish skip a repeat of the range it just sent.
     */
    private long serial = 0, publishedSerial = -1;
    private int publishedStart, publishedEnd;
    private float speed = 1, pitch = 1;
    /**
     * An empty voice means automatic choice by book language; actualVoice is the name last applied
     * to the engine.
     */
    private String voice = "", actualVoice = "";
    private final List<Runnable> readyCallbacks = new ArrayList<>();

    public interface Listener {
        /** Called on the main thread when playback starts or stops. */
        void state(boolean playing);
        /** Controller coordinates. Single-word utterances publish their full span. */
        void range(Location start, int length);
        /** Called on the main thread with a user-facing message. */
        void error(String message);
    }

    public SpeechController(Context context, Listener listener) {
        this.listener = listener;
        // The init callback is reposted to the main handler so initialized touches controller
        // state on the same thread as every other method.
        this.tts = new TextToSpeech(context, status -> main.post(() -> initialized(status)));
        tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        listen();
    }

    /**
     * Takes an engine that is already usable, so initialization is marked complete and successful
     * at once.
     */
    SpeechController(TextToSpeech tts, Listener listener) {
        this.listener = listener;
        this.tts = tts;
        this.initializationComplete = true;
        this.initialized = true;
        listen();
    }

    /**
     * Marks initialization complete even on failure, so whenReady stops queueing; the queued
     * callbacks are run from a copy and then the list is cleared.
     */
    private void initialized(int status) {
        if (closed) return;
        initializationComplete = true;
        initialized = status == TextToSpeech.SUCCESS;
        List<Runnable> callbacks = new ArrayList<>(readyCallbacks);
        for (Runnable callback : callbacks) callback.run();
        readyCallbacks.clear();
        if (pendingStart) {
            // Replays a start parked while the engine was loading, using the book and location
            // that start stored.
            if (initialized) start(book, location);
            else {
                stop();
                listener.error("Speech engine is unavailable");
            }
        }
    }

    private void listen() {
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
                main.post(() -> {
                    if (!valid(id)) return;
                    // A single-word chunk publishes its whole text as one range when it starts, as
                    // the Listener contract says.
                    if (!pausing && chunk.singleWord())
                        publish(0, chunk.text().length());
                });
            }
            @Override public void onDone(String id) {
                main.post(() -> {
                    if (!valid(id)) return;
                    // The finished utterance was the silent pause, so the chunk text is spoken now
                    // without moving location.
                    if (pausing) {
                        pausing = false;
                        speakCurrent();
                        return;
                    }
                    // Advances past the finished chunk and continues, which makes speech run on
                    // until SpeechText returns no chunk.
                    location = chunk.next();
                    speakChunk();
                });
            }
            @Override public void onError(String id) {
                main.post(() -> {
                    if (valid(id)) {
                        stop();
                        listener.error("Speech synthesis failed; check installed voices");
                    }
                });
            }
            @Override public void onError(String id, int code) { onError(id); }
            @Override public void onStop(String id, boolean interrupted) {
                main.post(() -> { if (valid(id)) stop(); });
            }
            @Override public void onRangeStart(String id, int start, int end, int frame) {
                main.post(() -> {
                    if (!valid(id) || pausing) return;
                    // Engine offsets that SpeechText cannot map are dropped and do not switch on
                    // wordRanges.
                    if (SpeechText.range(chunk.text(), start, end) == null) return;
                    wordRanges = true;
                    publish(start, end);
                });
            }
        });
    }

    /**
     * Maps engine offsets into chunk coordinates and converts them to a book Location by adding
     * the chunk's offset; for a chunk at chapter 3 offset 100 and a mapped span [5, 9], spoken
     * becomes (3, 105) with length 4.
     */
    private void publish(int start, int end) {
        int[] mapped = SpeechText.range(chunk.text(), start, end);
        if (mapped == null || (publishedSerial == serial && publishedStart == mapped[0]
                && publishedEnd == mapped[1])) return;
        publishedSerial = serial;
        publishedStart = mapped[0];
        publishedEnd = mapped[1];
        spoken = new Location(chunk.at().chapter(), chunk.at().offset() + mapped[0]);
        listener.range(spoken, mapped[1] - mapped[0]);
    }

    private boolean valid(String id) {
        // Only the utterance with the current serial counts; after cancelPlayback raises serial
        // from 7 to 8, a late onDone for "7" is ignored.
        return !closed && playing && chunk != null && Objects.equals(id, Long.toString(serial));
    }

    /**
     * Also true while a start waits for the engine, matching the state(true) already sent for it.
     */
    public boolean playing() { return playing || pendingStart; }

    public Location position() { return spoken; }

    /**
     * Ignored during playback or a pending start, so the resume point cannot change under active
     * speech.
     */
    public void resetPosition() {
        if (playing()) return;
        spoken = Location.START;
        location = spoken;
    }

    /**
     * Runs the action at once if initialization has finished, successfully or not; otherwise it
     * waits in readyCallbacks, and nothing runs after close.
     */
    public void whenReady(Runnable action) {
        if (closed) return;
        if (initializationComplete) action.run();
        else readyCallbacks.add(action);
    }

    /**
     * Empty until initialization succeeds; voices are sorted by name, so every findFirst over this
     * list chooses alphabetically.
     */
    public List<Voice> voices() {
        if (!initialized || tts.getVoices() == null) return Collections.emptyList();
        return tts.getVoices().stream().sorted(Comparator.comparing(Voice::getName)).collect(Collectors.toList());
    }

    public void configure(float speed, float pitch, String voice) {
        // Restarts from spoken only when a value changed and speech is really playing; a pending
        // start picks up the new values when it is replayed.
        boolean changed = this.speed != speed || this.pitch != pitch || !this.voice.equals(voice);
        this.speed = speed;
        this.pitch = pitch;
        this.voice = voice;
        if (changed && playing) start(book, spoken);
    }

    public void start(BookDocument book, Location location) {
        if (closed) return;
        // A failed engine reports an error; an engine still loading stores the request, reports
        // playing and lets initialized replay it.
        if (!initialized) {
            if (initializationComplete) {
                listener.error("Speech engine is unavailable");
                return;
            }
            if (this.book != book) paragraphBoundaries.clear();
            this.book = book;
            spoken = location;
            this.location = location;
            pendingStart = true;
            listener.state(true);
            return;
        }
        // Cancels first so callbacks from earlier utterances are invalidated; wasActive decides
        // whether the failure paths below must send state(false).
        boolean wasActive = cancelPlayback();
        if (this.book != book) paragraphBoundaries.clear();
        this.book = book;
        spoken = location;
        this.location = location;
        Locale locale = book.language.isBlank() ? Locale.getDefault() : Locale.forLanguageTag(book.language);
        Voice selected;
        // Automatic mode sets the book locale, then takes the first voice that needs no network
        // and shares the locale's language.
        if (voice.isEmpty()) {
            int brokenLanguage = tts.setLanguage(locale);
            if (brokenLanguage == TextToSpeech.LANG_MISSING_DATA || brokenLanguage == TextToSpeech.LANG_NOT_SUPPORTED) {
                if (wasActive) listener.state(false);
                listener.error("Install a speech voice for " + locale.getDisplayLanguage());
                return;
            }
            selected = voices().stream()
                    .filter(item -> !item.isNetworkConnectionRequired()
                            && item.getLocale().getLanguage().equals(locale.getLanguage()))
                    .findFirst().orElse(null);
        } else {
            // An explicit voice must match a name exactly; a missing one fails below with the
            // unavailable-voice message.
            selected = voices().stream().filter(item -> item.getName().equals(voice)).findFirst().orElse(null);
        }
        if (selected == null || tts.setVoice(selected) == TextToSpeech.ERROR) {
            if (wasActive) listener.state(false);
            listener.error(voice.isEmpty() ? "Install an offline speech voice for "
                    + locale.getDisplayLanguage() : "The selected speech voice is unavailable");
            return;
        }
        // A new voice must show again that it reports word ranges, so wordRanges starts false for
        // it.
        if (!actualVoice.equals(selected.getName())) {
            actualVoice = selected.getName();
            wordRanges = false;
        }
        tts.setSpeechRate(speed);
        tts.setPitch(pitch);
        playing = true;
        listener.state(true);
        speakChunk();
    }

    private void speakChunk() {
        if (!playing || book == null) return;
        // Chunks are capped at 1500 characters or one below the engine's input limit, whichever is
        // smaller.
        int self = Math.min(1500, TextToSpeech.getMaxSpeechInputLength() - 1);
        // The first lookup only finds the chunk's chapter, so its paragraph boundaries can be
        // computed or cached before the chunk is taken again with them; a null chunk means the
        // book ended.
        chunk = SpeechText.next(book, location, self, !wordRanges);
        if (chunk == null) { stop(); return; }
        try {
            int chapter = chunk.at().chapter();
            int[] boundaries = paragraphBoundaries.computeIfAbsent(chapter,
                    value -> SpeechParagraphs.boundaries(book.chapters.get(value)));
            chunk = SpeechText.next(book, location, self, !wordRanges, chapter, boundaries);
        } catch (IllegalArgumentException error) {
            stop();
            listener.error("Cannot map the book's speech paragraphs");
            return;
        }
        // Keeps location on the chunk start so onDone's chunk.next() and any restart begin from
        // it.
        location = chunk.at();
        pausing = chunk.pauseBeforeMillis() > 0;
        if (!pausing) {
            speakCurrent();
            return;
        }
        // The pause gets its own serial; speakCurrent raises serial again when onDone for the
        // pause arrives.
        serial++;
        int queued = tts.playSilentUtterance(chunk.pauseBeforeMillis(), TextToSpeech.QUEUE_FLUSH, Long.toString(serial));
        if (queued == TextToSpeech.ERROR) {
            stop();
            listener.error("Cannot play a speech pause");
        }
    }

    private void speakCurrent() {
        serial++;
        int queued = tts.speak(chunk.text(), TextToSpeech.QUEUE_FLUSH, null, Long.toString(serial));
        if (queued == TextToSpeech.ERROR) { stop(); listener.error("Cannot start speech"); }
    }

    /**
     * Clears every playback flag and bumps serial so in-flight callbacks fail valid; tts.stop is
     * skipped once the engine is shut down.
     */
    private boolean cancelPlayback() {
        boolean wasActive = playing || pendingStart;
        pausing = false;
        playing = false;
        pendingStart = false;
        ++serial;
        chunk = null;
        if (!closed) tts.stop();
        return wasActive;
    }

    /**
     * Sends state(false) only when playback or a pending start was actually active.
     */
    public void stop() { if (cancelPlayback()) listener.state(false); }

    /** Stops playback and releases the underlying TextToSpeech engine. */
    @Override public void close() {
        if (closed) return;
        stop();
        // closed is set after stop so that tts.stop still runs; removing handler messages drops
        // callbacks already posted.
        closed = true;
        spoken = location = Location.START;
        readyCallbacks.clear();
        tts.shutdown();
        main.removeCallbacksAndMessages(null);
    }
}
