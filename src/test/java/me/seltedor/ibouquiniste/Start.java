/*
 * The start: runs the app in its host, Robolectric, as Android would. It starts the stand-in
 * servers (reached through the hosts file and trust store the build passes) and the stand-in
 * Keystore provider, lets Robolectric create the manifest's ReaderApplication, launches the
 * launcher activity by the launcher intent, shows the app a validated default network, and runs
 * the main looper in step with the clock until the library shows. It then prints the texts on
 * screen and saves the window as target/screens/library.png. Run by the README's start command;
 * the library job tests launch the app through launch as well.
 */
package me.seltedor.ibouquiniste;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class, shadows = Start.SystemSplash.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        View window = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))
                .getWindow().getDecorView();
        print(window);
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        Path screens = Files.createDirectories(Path.of("target", "screens"));
        try (OutputStream file = Files.newOutputStream(screens.resolve("library.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    /** Shows the active network to the app as up and validated, as Android reports a working one. */
    static void validatedNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
    }

    /**
     * Does the host's part from the intent to the first screen: the stand-ins and Keystore
     * provider, the activity the manifest resolves the intent to, created, resumed and focused,
     * the validated network told to the app's callbacks, the splash screen handed over, then the
     * main looper until the startup cover is gone or the activity has started the next one.
     * Returns the launched activity.
     */
    static Activity launch(Intent intent) throws Exception {
        StandIns.start();
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        Class<? extends Activity> screen = Class.forName(context.getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> launched = Robolectric.buildActivity(screen, intent).create();
        Activity activity = launched.get();
        View window = activity.getWindow().getDecorView();
        render(window);
        launched.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
        // Android tells the default-network callbacks, which the app registers once an activity
        // starts, that the network is up and validated.
        validatedNetwork(context);
        // Once the window has drawn, Android lays its splash screen view over it and hands the
        // view to the activity's exit listener, when the activity set one.
        IBinder token = activity.getActivityToken();
        SplashScreen.SplashScreenManagerGlobal splashes = SplashScreen.SplashScreenManagerGlobal.getInstance();
        if (splashes.containsExitListener(token)) {
            SplashScreenView splash = new SplashScreenView.Builder(activity).build();
            splash.attachHostWindow(activity.getWindow());
            ((ViewGroup) window).addView(splash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            splashes.handOverSplashScreenView(token, splash);
        }
        run(() -> window.findViewWithTag("startup-cover") == null || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** Runs the main looper, its clock in step with the real one, until done holds (20 s at most). */
    static void run(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * The renderer's and compositor's part, which Robolectric leaves out: right after each
     * traversal of the window, the window is drawn when it has changed, and the frame is then
     * committed, which runs the frame commit callbacks registered up to the draw.
     */
    private static void render(View window) {
        Handler main = new Handler(Looper.getMainLooper());
        Canvas[] frame = new Canvas[1];
        Runnable draw = () -> {
            List<Runnable> committed = ReflectionHelpers.callInstanceMethod(window.getViewTreeObserver(),
                    "captureFrameCommitCallbacks");
            if (window.isDirty() && window.getWidth() > 0 && window.getHeight() > 0) {
                if (frame[0] == null || frame[0].getWidth() != window.getWidth() || frame[0].getHeight() != window.getHeight())
                    frame[0] = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
                window.draw(frame[0]);
            }
            if (committed != null) main.postAtFrontOfQueue(() -> committed.forEach(Runnable::run));
        };
        window.getViewTreeObserver().addOnPreDrawListener(() -> {
            main.postAtFrontOfQueue(draw);
            return true;
        });
    }

    /** Android's splash screen for an activity, which keeps the exit listener Robolectric's drops. */
    @Implements(Activity.class)
    public static class SystemSplash extends ShadowActivity {
        @RealObject private Activity activity;
        private SplashScreen splash;

        @Implementation(minSdk = Build.VERSION_CODES.S)
        @Override protected synchronized Object getSplashScreen() {
            if (splash == null) splash = new SplashScreen.SplashScreenImpl(activity);
            return splash;
        }
    }

    /** Prints the text of each shown text view under view, and the description of other views. */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView label && label.getText().length() > 0) System.out.println(label.getText());
        else if (view.getContentDescription() != null) System.out.println("[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }
}
