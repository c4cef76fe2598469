// Stand-in for the transfer plugin's DownloadTaskWorker, which runs a download; no transfer runs here.
package com.bbflight.background_downloader;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class DownloadTaskWorker extends Worker {
    public DownloadTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.failure();
    }
}
