/*
 * Static wrappers, each making one platform call for the class it is given: fetching an activity's
 * OnBackInvokedDispatcher, starting a service in the foreground with a notification and an extra
 * int argument, creating a HardwareRenderer or a named RenderNode, and removing a
 * SplashScreenView. They add no logic of their own, so their results and errors are exactly those
 * of the calls they forward to.
 */
package me.seltedor.ibouquiniste;

import android.app.Notification;
import android.graphics.HardwareRenderer;
import android.graphics.RenderNode;
import android.window.OnBackInvokedDispatcher;
import android.window.SplashScreenView;

public final class PlatformCalls {
    public static OnBackInvokedDispatcher backDispatcher(CatalogActivity catalogActivity) {
        return catalogActivity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher backDispatcher(ReaderActivity readerActivity) {
        return readerActivity.getOnBackInvokedDispatcher();
    }

    public static void startForeground(CloudTransferService cloudTransferService, int id, Notification notification, int foregroundServiceType) {
        cloudTransferService.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(SpeechPlaybackService speechPlaybackService, int id, Notification notification, int foregroundServiceType) {
        speechPlaybackService.startForeground(id, notification, foregroundServiceType);
    }

    public static HardwareRenderer hardwareRenderer() {
        return new HardwareRenderer();
    }

    public static RenderNode renderNode(String name) {
        return new RenderNode(name);
    }

    public static void removeSplashScreen(SplashScreenView splashScreenView) {
        splashScreenView.remove();
    }
}
