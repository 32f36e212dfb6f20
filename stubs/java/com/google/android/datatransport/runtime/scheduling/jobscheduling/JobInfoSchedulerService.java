// Stand-in for the datatransport JobService that app.moderation.TaskDispatcher (kind 10) finishes jobs for.
// Nothing schedules its jobs in this app, so a job that starts has no upload to run.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}
