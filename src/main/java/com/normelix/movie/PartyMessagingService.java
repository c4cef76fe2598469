package com.normelix.movie;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import unnamed.PartyPushManager;

/**
 * Hands each party push to PartyPushMessageWorker, one unique work per message id, and registers
 * again when the messaging token changes.
 */
public final class PartyMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Data.Builder input = new Data.Builder().putString("app", data.get("app")).putString("receiver", data.get("receiver"));
        // Push data is text; the worker reads these as longs, and one left out reads as 0.
        for (String key : new String[]{"id", "expires", "user_id"}) {
            if (data.get(key) != null) {
                input.putLong(key, Long.parseLong(data.get(key)));
            }
        }
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PartyPushMessageWorker.class).setInputData(input.build()).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
        // Below API 31 expedited work would need a foreground notification from the worker.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        // KEEP: the same id delivered again while its work is pending is not queued twice.
        WorkManager.getInstance(this).enqueueUniqueWork("mbn_party_push_" + data.get("id"), ExistingWorkPolicy.KEEP, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        PartyPushManager.schedulePushRegistration(this);
    }
}
