// Stand-in for the transfer plugin's worker that updates a task's notification; nothing is shown here.
package com.bbflight.background_downloader;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class UpdateNotificationWorker extends Worker {
    public UpdateNotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.failure();
    }
}
