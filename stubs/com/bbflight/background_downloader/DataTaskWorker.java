// Stand-in for the transfer plugin's DataTaskWorker, which runs a data request; no transfer runs here.
package com.bbflight.background_downloader;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class DataTaskWorker extends Worker {
    public DataTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.failure();
    }
}
