// Stand-in for the transfer plugin's UploadTaskWorker, which runs an upload; no transfer runs here.
package com.bbflight.background_downloader;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class UploadTaskWorker extends Worker {
    public UploadTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.failure();
    }
}
