/*
 * Reads the linked manifest as the system does: the application id and version, a book from
 * another app reaching the library screen, and the foreground service types the services start
 * with.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void applicationId() throws Exception {
        assertEquals(BuildConfig.APPLICATION_ID, context.getPackageName());
        var info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        assertEquals(BuildConfig.VERSION_CODE, info.getLongVersionCode());
        assertEquals(BuildConfig.VERSION_NAME, info.versionName);
    }

    /** A viewed content: book and a shared book stream both open the library screen. */
    @Test public void incomingBooks() {
        var view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://files/book.fb2"), "application/x-fictionbook+xml");
        var send = new Intent(Intent.ACTION_SEND).setType("application/epub+zip")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/book.epub"));
        for (Intent intent : new Intent[]{view, send})
            assertEquals(R.class.getPackageName() + ".MainActivity", context.getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test public void foregroundServiceTypes() throws Exception {
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, serviceType("CloudTransferService"));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, serviceType("SpeechPlaybackService"));
    }

    private int serviceType(String name) throws Exception {
        return context.getPackageManager().getServiceInfo(new ComponentName(context,
                R.class.getPackageName() + "." + name), 0).getForegroundServiceType();
    }
}
