package com.brivanix.kuaiya.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        params.getExtras().getString("body");
        // Returning false means the job is finished, and jobFinished is never called.
        return false;
    }

    // Called if the requirements of the job (network type,
    // charging conditions, etc.) are no longer met.
    // If returned true,
    // the job will be retried with exponential backoff, otherwise the Job will be dropped.
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
