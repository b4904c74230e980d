package me.seltedor.ibouquiniste.reader;

public final class R {
    private R() {
    }
}
