/*
 * Immutable reading position; the compact constructor turns a negative chapter or offset into
 * zero, so Location(-3, 5) equals Location(0, 5).
 */
package me.seltedor.ibouquiniste.core;

/// A reading position: a chapter and an offset within it, both clamped to zero or more.
public record Location(int chapter, int offset) {
  public static final Location START = new Location(0, 0);

  public Location {
    chapter = Math.max(0, chapter);
    offset = Math.max(0, offset);
  }
}
