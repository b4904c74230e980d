/*
 * Starts the diagnostics work when the system runs this job, and reports completion only for the
 * run that is still active.
 */
package me.seltedor.ibouquiniste;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DiagnosticsJob extends JobService {
  private JobParameters active;

  @Override public boolean onStartJob(JobParameters params) {
    active = params;
    Diagnostics.get(this).runJob(again -> {
      // A stopped or replaced run has cleared or changed active, so its late callback never calls
      // jobFinished.
      if (active == params) {
        active = null;
        jobFinished(params, again);
      }
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    active = null;
    return true;
  }
}
