/*
 * Follows the device's default network and reports whether it has validated internet access.
 * Network callbacks track the current default network, drop repeated values and post changes to
 * the main looper. There, update stores the state and calls the consumer only when it actually
 * changes. start registers once; stop unregisters and forces a false report. The Registration
 * interface lets the class run without a real ConnectivityManager.
 */
package me.seltedor.ibouquiniste;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

// Reports whether the default network has validated internet access.
final class CloudConnectivity {
    /**
     * The Context constructor fills this with registerDefaultNetworkCallback and
     * unregisterNetworkCallback.
     */
    interface Registration {
        void register(ConnectivityManager.NetworkCallback callback);
        void unregister(ConnectivityManager.NetworkCallback callback);
    }

    private final Registration registration;
    private final Consumer<Boolean> changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback subscription;
    /**
     * Starts false, so an initial false is never passed to the consumer.
     */
    private boolean available;

    CloudConnectivity(Registration registration, Consumer<Boolean> changed) {
        this.registration = registration;
        this.changed = changed;
    }

    CloudConnectivity(Context context, Consumer<Boolean> changed) {
        this(new Registration() {
            private final ConnectivityManager manager =
                    context.getSystemService(ConnectivityManager.class);
            @Override public void register(ConnectivityManager.NetworkCallback callback) {
                manager.registerDefaultNetworkCallback(callback);
            }
            @Override public void unregister(ConnectivityManager.NetworkCallback callback) {
                manager.unregisterNetworkCallback(callback);
            }
        }, changed);
    }

    private void update(boolean next) {
        if (available == next) return;
        available = next;
        changed.accept(next);
    }

    void start() {
        // Calling start again while subscribed does nothing.
        if (subscription != null) return;
        subscription = new ConnectivityManager.NetworkCallback() {
            private Network network;
            // Null until the first delivery, so the first value is always posted even when it is
            // false.
            private Boolean lastSent;

            private void deliver(boolean next) {
                // Only changes are posted to the main thread.
                if (lastSent != null && lastSent == next) return;
                lastSent = next;
                main.post(() -> {
                    // stop() can run between dispatch and main-looper delivery.
                    if (subscription == this) update(next);
                });
            }

            @Override public void onAvailable(Network value) {
                // A new default network reports false until its capabilities show it is validated;
                // a repeated onAvailable for the same network is ignored.
                if (value.equals(network)) return;
                network = value;
                deliver(false);
            }

            @Override public void onCapabilitiesChanged(Network value, NetworkCapabilities capabilities) {
                // Capability changes for any network other than the tracked one are ignored.
                if (!value.equals(network)) return;
                deliver(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && capabilities.hasCapability(
                                NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }

            @Override public void onLost(Network value) {
                if (!value.equals(network)) return;
                network = null;
                deliver(false);
            }
        };
        try {
            registration.register(subscription);
        } catch (RuntimeException registrationFailure) {
            // Clearing the subscription lets a later start try again; false is reported before the
            // failure is rethrown.
            subscription = null;
            update(false);
            throw registrationFailure;
        }
    }

    void stop() {
        ConnectivityManager.NetworkCallback value = subscription;
        // Cleared before unregistering, so posts already queued by the old callback fail the
        // subscription check and are dropped.
        subscription = null;
        if (value != null) {
            try {
                registration.unregister(value);
            } finally {
                // False is reported even if unregistering throws.
                update(false);
            }
        } else update(false);
    }
}
