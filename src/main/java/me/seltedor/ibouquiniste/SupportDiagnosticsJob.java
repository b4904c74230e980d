/*
 * Runs DiagnosticJournal's job work inside a JobService and calls jobFinished at most once per
 * start, ignoring completions from a run the system has already stopped.
 */
package me.seltedor.ibouquiniste;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the diagnostic journal as a scheduled job. */
public final class SupportDiagnosticsJob extends JobService {
    private JobParameters active;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        active = parameters;
        DiagnosticJournal.runJob(this, finished -> {
            // A callback from a stopped or superseded run no longer matches active and is dropped.
            if (active == parameters) {
                active = null;
                jobFinished(parameters, finished);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        active = null;
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }
}
