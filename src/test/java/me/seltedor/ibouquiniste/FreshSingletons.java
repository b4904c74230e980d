/*
 * Drops the CloudSync and Diagnostics singletons, the installed diagnostics sink and any crash
 * handler Diagnostics added, before and after a test. Both singletons bind the first context they
 * are given and statics survive between tests in one sandbox, so a test that creates them
 * (ReaderApplication does as an activity starts) would otherwise leave later tests working on its
 * application.
 */
package me.seltedor.ibouquiniste;

import java.lang.reflect.Field;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.junit.rules.ExternalResource;

public final class FreshSingletons extends ExternalResource {
    private Thread.UncaughtExceptionHandler handler;

    @Override protected void before() throws Exception {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        forget();
    }

    @Override protected void after() {
        try {
            forget();
        } catch (ReflectiveOperationException impossible) {
            throw new IllegalStateException(impossible);
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private static void forget() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{CloudSync.class, Diagnostics.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) instanceof CloudSync sync) sync.close();
            instance.set(null, null);
        }
        ReaderDiagnostics.install(null);
    }
}
