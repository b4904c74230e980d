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

public final class CloudAuthUi$$ExternalSyntheticApiModelOutline0 {
    public static OnBackInvokedDispatcher m(CatalogActivity catalogActivity) {
        return catalogActivity.getOnBackInvokedDispatcher();
    }

    public static OnBackInvokedDispatcher m(ReaderActivity readerActivity) {
        return readerActivity.getOnBackInvokedDispatcher();
    }

    public static void m(CloudTransferService cloudTransferService, int i, Notification notification, int i2) {
        cloudTransferService.startForeground(i, notification, i2);
    }

    public static void m(SpeechPlaybackService speechPlaybackService, int i, Notification notification, int i2) {
        speechPlaybackService.startForeground(i, notification, i2);
    }

    public static HardwareRenderer m() {
        return new HardwareRenderer();
    }

    public static RenderNode m(String str) {
        return new RenderNode(str);
    }

    public static void m(SplashScreenView splashScreenView) {
        splashScreenView.remove();
    }
}
