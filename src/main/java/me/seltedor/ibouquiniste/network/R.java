package me.seltedor.ibouquiniste.network;

public final class R {
  private R() {}
}
