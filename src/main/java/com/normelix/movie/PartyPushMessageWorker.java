/*
 * Handles one party push message in the background: after checking that the work still belongs to
 * the current session, it claims the message id from the server, shows the returned notification
 * at most once per user, then acknowledges receipt. The session from BackgroundTaskManager.manager
 * supplies user_id, app and receiver, and these must equal the work's input data. Display and the
 * shown-id record happen while holding the manager's lock, the same object PartyReplyWorker locks,
 * so those checks and writes do not interleave with other holders. Outcomes that retrying cannot
 * change return success; failed requests and unexpected statuses return retry.
 */
package com.normelix.movie;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackgroundTaskManager;
import unnamed.CloseHelper;
import unnamed.IntentListUtils;
import unnamed.KeyValuePair;
import unnamed.ObjectUtils;
import unnamed.PartyPushManager;

public final class PartyPushMessageWorker extends Worker {

    public PartyPushMessageWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = this.getApplicationContext();
        BackgroundTaskManager tm = BackgroundTaskManager.manager;
        JSONObject sess = tm.getSession(ctx);
        if (sess == null) return Result.success();
        // Stale or mismatched work is dropped as success so WorkManager does not run it again.
        // That covers notifications being off, BackgroundTaskManager.flag being set, the "expires"
        // time having passed, or the input user_id, app or receiver differing from the session. A
        // missing "expires" reads as 0, so such work is always dropped.
        if (!PartyPushManager.arePartyNotificationsEnabled(ctx)
                || BackgroundTaskManager.flag
                || System.currentTimeMillis() > getInputData().getLong("expires", 0L)
                || getInputData().getLong("user_id", 0L) != sess.optLong("user_id")
                || !ObjectUtils.areEqual(getInputData().getString("app"), sess.optString("app"))
                || !ObjectUtils.areEqual(getInputData().getString("receiver"), sess.optString("receiver"))) {
            return Result.success();
        }

        try {
            long id = getInputData().getLong("id", 0L);
            JSONObject payload = (new JSONObject()).put("app", sess.getString("app")).put("receiver", sess.getString("receiver")).put("id", id);
            KeyValuePair pair = PartyPushManager.sendHttpRequest(sess, "/api/party/fcm/claim", payload, "POST");
            int status = ((Number) pair.key).intValue();
            JSONObject body = (JSONObject) pair.value;
            // These client errors mean the claim cannot succeed later, so the work ends instead of
            // retrying.
            if (IntentListUtils.asList(new Integer[]{400, 401, 403, 404}).contains(status)) {
                return Result.success();
            }

            if (200 <= status && status < 300) {
                JSONObject notification = body.optJSONObject("notification");
                if (notification == null) {
                    return Result.success();
                }

                // The token, setting and flag are checked again under the lock because they may
                // have changed during the claim request.
                synchronized (tm) {
                    if (!PartyPushManager.matchesStoredToken(ctx, sess)
                            || !PartyPushManager.arePartyNotificationsEnabled(ctx)
                            || BackgroundTaskManager.flag) {
                        return Result.success();
                    }

                    String shownKey = "push_shown_" + sess.getLong("user_id");
                    SharedPreferences prefs = ctx.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE);
                    // Only ids above the last one shown for this user are displayed. For example,
                    // with 41 stored, id 42 is shown and 42 is stored; a repeat of 42 skips
                    // display but still reaches the receipt below.
                    if (id > prefs.getLong(shownKey, 0L)) {
                        boolean displayed = CloseHelper.showNotification(ctx, notification);
                        // If nothing was displayed, the id is not recorded and no receipt is sent.
                        if (!displayed) {
                            return Result.success();
                        }

                        prefs.edit().putLong(shownKey, id).commit();
                    }
                }

                // The claim payload is reused for the receipt, with the single id turned into a
                // one-element "ids" array.
                payload.remove("id");
                payload.put("ids", (new JSONArray()).put(id));
                int receivedStatus = ((Number) PartyPushManager.sendHttpRequest(sess, "/api/party/notifications/received", payload, "POST").key).intValue();
                if (200 <= receivedStatus && receivedStatus < 300) {
                    // The cursor only advances if the session still matches the stored token after
                    // the receipt request.
                    if (PartyPushManager.matchesStoredToken(ctx, sess)) {
                        tm.saveCursor(ctx, sess, id);
                    }
                    return Result.success();
                }
                return Result.retry();
            }
            return Result.retry();
        } catch (Exception e) {
            // On an exception, runs with attempt counts 0 to 4 retry and later runs fail.
            return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
        }
    }
}
