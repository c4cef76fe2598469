/*
 * Keeps the device's Firebase Cloud Messaging subscription for party notifications in step with
 * the server. It first unsubscribes each retired token stored under "fcm_retired", removing an
 * entry once the server accepts or finally rejects it. Then, if a session exists and notifications
 * are enabled, it fetches the current FCM token, stores it encrypted as "fcm_token" and registers
 * it with the session's cursor and the foreground flag. Session and setting are re-checked after
 * the token fetch because they can change while it waits. An exception or an unaccepted status
 * ends in retry until the attempt limit, then failure.
 */
package com.normelix.movie;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker.Result;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackgroundTaskManager;
import unnamed.FcmTokenTask;
import unnamed.FirebaseSupport;
import unnamed.IntentListUtils;
import unnamed.KeyValuePair;
import unnamed.ObjectUtils;
import unnamed.PartyPushManager;
import unnamed.TaskCompletion;

public final class PartyPushRegistrationWorker extends Worker {

    public PartyPushRegistrationWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = this.getApplicationContext();

        try {
            String storedRetired = BackgroundTaskManager.manager.readEncrypted(ctx, "fcm_retired");
            // A missing list is read as empty, so the loop is skipped.
            JSONArray retired = new JSONArray(storedRetired == null ? "[]" : storedRetired);
            int i = 0;

            for (int count = retired.length(); i < count; ++i) {
                JSONObject entry = retired.getJSONObject(i);
                JSONObject body = (new JSONObject()).put("app", entry.getString("app")).put("receiver", entry.getString("receiver")).put("token", entry.getString("fcm_token"));
                PartyPushManager mgr = PartyPushManager.getInstance();
                // The retired entry itself takes the place that the current session takes in the
                // later subscription call.
                KeyValuePair pair = PartyPushManager.sendHttpRequest(entry, "/api/party/fcm/subscriptions", body, "DELETE");
                Object statusObj = pair.key;
                int status = ((Number) statusObj).intValue();
                // A 2xx status or one of 400, 401, 403 and 404 clears the entry. Any other status
                // retries the whole work, which leaves this and later entries stored while earlier
                // ones are already removed.
                if (200 > status || status >= 300) {
                    if (!IntentListUtils.asList(new Integer[]{400, 401, 403, 404}).contains(status)) {
                        return Result.retry();
                    }
                }

                String entryJson = entry.toString();
                mgr.removeRetiredToken(ctx, entryJson);
            }

            BackgroundTaskManager manager = BackgroundTaskManager.manager;
            JSONObject session = manager.getSession(ctx);
            if (session == null) {
                return Result.success();
            } else if (!PartyPushManager.arePartyNotificationsEnabled(ctx)) {
                return Result.success();
            } else {
                ArrayList apps;
                synchronized (FirebaseSupport.LOCK) {
                    apps = new ArrayList<>(FirebaseSupport.pending.values());
                }

                // Registration is skipped when there are no pending Firebase apps and no stored
                // token; the copied list is used only for this emptiness check.
                if (apps.isEmpty() && FirebaseSupport.findStoredToken(ctx) == null) {
                    return Result.success();
                } else {
                    FirebaseMessaging messaging;
                    synchronized (FirebaseMessaging.class) {
                        messaging = FirebaseMessaging.getInstance(FirebaseSupport.getApp());
                    }

                    TaskCompletion completion = new TaskCompletion();
                    // The token is requested on Firebase's init executor and awaited through
                    // getWithTimeout with a limit of 20.
                    messaging.initExecutor.execute(new FcmTokenTask(8, messaging, completion));
                    String token = (String) ObjectUtils.getWithTimeout(completion.task, 20L);
                    // Re-checked after the wait so that a token is not stored or registered for a
                    // session that has since changed or turned notifications off.
                    if (!PartyPushManager.matchesStoredToken(ctx, session)) {
                        return Result.success();
                    } else if (!PartyPushManager.arePartyNotificationsEnabled(ctx)) {
                        return Result.success();
                    } else {
                        manager.writeEncrypted(ctx, "fcm_token", token);
                        JSONObject body = (new JSONObject()).put("app", session.getString("app")).put("receiver", session.getString("receiver")).put("token", token).put("cursor", BackgroundTaskManager.getCursor(ctx, session)).put("foreground", BackgroundTaskManager.flag);
                        KeyValuePair pair = PartyPushManager.sendHttpRequest(session, "/api/party/fcm/subscriptions", body, "POST");
                        Object statusObj = pair.key;
                        int status = ((Number) statusObj).intValue();
                        // Unlike the unsubscribe step, 404 is not accepted here, so a 404 falls
                        // through to retry.
                        if (200 <= status && status < 300
                                || IntentListUtils.asList(new Integer[]{400, 401, 403}).contains(status)) {
                            return Result.success();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Reached after an exception or an unaccepted status; attempt counts 0 to 7 retry and
        // later runs fail.
        return getRunAttemptCount() < 8 ? Result.retry() : Result.failure();
    }
}
