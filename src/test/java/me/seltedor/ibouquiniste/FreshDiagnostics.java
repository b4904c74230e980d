/*
 * Drops the Diagnostics singleton, the installed diagnostics sink and any crash handler it added,
 * before and after a test. Diagnostics binds the first context it is given and statics survive
 * between tests in one sandbox, so a test that creates it (ReaderApplication does as an activity
 * starts) would otherwise leave later tests working on its application.
 */
package me.seltedor.ibouquiniste;

import java.lang.reflect.Field;

import me.seltedor.ibouquiniste.core.ReaderDiagnostics;

import org.junit.rules.ExternalResource;

public final class FreshDiagnostics extends ExternalResource {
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
        Field instance = Diagnostics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReaderDiagnostics.install(null);
    }
}
