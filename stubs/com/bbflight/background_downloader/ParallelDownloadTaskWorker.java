// Stand-in for the transfer plugin's ParallelDownloadTaskWorker, which runs a chunked download; no transfer runs here.
package com.bbflight.background_downloader;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ParallelDownloadTaskWorker extends Worker {
    public ParallelDownloadTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.failure();
    }
}
