/*
 * Runs as a foreground media-playback service that keeps speech going while the reader is in the
 * background. It links itself to the application's ReadingSpeechSession, which starts it when
 * playback begins and calls releasePlayback when playback stops. Each start command rebuilds an
 * ongoing notification with open and stop actions. Then, if the session is still playing, it
 * activates a MediaSession, requests audio focus and takes a partial wake lock. The notification
 * stop action, media pause and stop, loss of audio focus and task removal all call session.stop().
 */
package me.seltedor.ibouquiniste;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class SpeechPlaybackService extends Service {
    private static final String CHANNEL = "book-speech";
    private static final int NOTIFICATION = 741;
    /**
     * Action of the notification's stop intent, which arrives back in onStartCommand.
     */
    static final String STOP = "com.example.ibouquiniste.STOP_SPEECH";
    private ReadingSpeechSession session;
    private PowerManager.WakeLock wake;
    private MediaSession media;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private boolean focused;
    private boolean released;

    @Override
    public void onCreate() {
        super.onCreate();
        session = ((ReaderApplication) getApplication()).speechSession();
        // Back-link that lets the session call releasePlayback when speech stops.
        session.service = this;
        var manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.speech), NotificationManager.IMPORTANCE_LOW));
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iBouquiniste:Speech");
        // Without reference counting, one release frees the lock however often it was acquired.
        wake.setReferenceCounted(false);
        media = new MediaSession(this, "BookSpeech");
        media.setCallback(new MediaSession.Callback() {
            @Override
            public void onStop() { session.stop(); }

            @Override
            public void onPause() { session.stop(); }
        });
        audio = getSystemService(AudioManager.class);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> { if (change < 0) session.stop(); })
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // FLAG_UPDATE_CURRENT refreshes the extras, so the intent always carries the current book
        // id; SINGLE_TOP with CLEAR_TOP reuses an existing reader.
        var open = PendingIntent.getActivity(
                this,
                NOTIFICATION,
                new Intent(this, ReaderActivity.class)
                        .putExtra("book", session.bookId())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        var stop = PendingIntent.getService(
                this,
                NOTIFICATION,
                new Intent(this, SpeechPlaybackService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        var notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.speech))
                .setContentText(session.title())
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, getString(R.string.stop_speech), stop).build())
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(media.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
        // startForeground runs before any early return because the session starts this service
        // with startForegroundService, which requires it.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else startForeground(NOTIFICATION, notification);
        // A blocked app stops speech and tears the service down.
        if (AppVersionGate.blocked(this)) {
            session.stop();
            releasePlayback();
            return START_NOT_STICKY;
        }
        // The notification's stop action arrives here as a start command.
        if (intent != null && STOP.equals(intent.getAction())) session.stop();
        if (!session.active()) {
            releasePlayback();
            return START_NOT_STICKY;
        }
        // Cleared so onDestroy knows playback was live.
        released = false;
        media.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
        media.setActive(true);
        // Focus is requested only once; if it is refused, speech stops and an error is reported,
        // and no wake lock is taken.
        if (!focused) {
            focused = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!focused) {
                session.stop();
                session.error("Audio playback is currently unavailable");
                return START_NOT_STICKY;
            }
        }
        // The isHeld check avoids repeated acquires on later start commands.
        if (!wake.isHeld()) wake.acquire();
        return START_NOT_STICKY;
    }

    void releasePlayback() {
        // Later calls do nothing more for the wake lock or focus because of the isHeld and focused
        // checks.
        released = true;
        if (wake != null && wake.isHeld()) wake.release();
        if (media != null) media.setActive(false);
        if (focused) { audio.abandonAudioFocusRequest(focus); focused = false; }
        // Removes the notification and ends the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    boolean holdsWakeLock() {
        return wake != null && wake.isHeld();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        session.stop();
        releasePlayback();
    }

    @Override
    public void onDestroy() {
        // The link is cleared only if it still points to this instance.
        if (session.service == this) session.service = null;
        // Being destroyed while playback is live stops speech.
        if (!released) session.stop();
        releasePlayback();
        if (media != null) media.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands and the session.
        return null;
    }
}
