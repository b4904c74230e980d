/*
 * Runs cloud transfers as a foreground service that keeps the device awake while the application's
 * cloud work proceeds. Each start posts an ongoing low-importance notification, registers the
 * instance in the application's cloudService field, acquires a partial wake lock and calls
 * updateCloudWork(false). Later, finishBatch or onDestroy clears that registration and releases
 * the lock. onTimeout cancels both the sync and all transfers before finishing.
 */
package me.seltedor.ibouquiniste;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class CloudTransferService extends Service {
    private static final int NOTIFICATION = 742;
    private static final String CHANNEL = "cloud-transfers";
    private ReaderApplication app;
    private PowerManager.WakeLock wake;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ReaderApplication) getApplication();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.cloud), NotificationManager.IMPORTANCE_LOW));
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iBouquiniste:CloudTransfer");
        // The lock is not reference-counted, so the single release in finishBatch or onDestroy
        // frees it however many starts acquired it, and the isHeld checks keep acquire and release
        // from repeating.
        wake.setReferenceCounted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent open = new Intent(this, CloudActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.cloud))
                .setContentText(getString(R.string.cloud_transfer_active))
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_PROGRESS).build();
        // The startForeground overload that takes a foreground-service type exists from API 29;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION, notification);
        }
        app.cloudService = this;
        if (!wake.isHeld()) wake.acquire();
        app.updateCloudWork(false);
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        CloudSync.get(this).cancel();
        app.cloudTransfers.cancelAll();
        finishBatch();
    }

    void finishBatch() {
        // The identity check clears the shared fields only while this instance is still the
        // registered one.
        if (app.cloudService == this) {
            app.cloudService = null;
            app.cloudServiceRequested = false;
        }
        if (wake.isHeld()) wake.release();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (app.cloudService == this) {
            app.cloudService = null;
            app.cloudServiceRequested = false;
        }
        if (wake.isHeld()) wake.release();
        super.onDestroy();
    }
}
