// Stand-in for the transfer plugin's service for user-initiated transfer jobs; no transfer runs here.
package com.bbflight.background_downloader;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class UIDTJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
