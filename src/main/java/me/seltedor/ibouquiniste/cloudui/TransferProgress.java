/*
 * Holds one transfer's stage and byte counts; fraction() caps real progress at 0.97 and returns -1
 * when total is unknown.
 */
package me.seltedor.ibouquiniste.cloudui;

public record TransferProgress(Stage stage, boolean manual, long bytes, long total) {
  public enum Stage {
    QUEUED,
    COPYING,
    FINISHING
  }

  float fraction() {
    if (stage == Stage.FINISHING) return 0.97f;
    if (stage == Stage.QUEUED) return 0f;
    return total > 0 ? Math.min(1f, bytes / (float) total) * 0.97f : -1f;
  }
}
