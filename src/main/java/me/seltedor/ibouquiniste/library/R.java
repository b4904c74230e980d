package me.seltedor.ibouquiniste.library;

/** Intentionally empty resource class. */
public final class R {
    private R() {}
}
