/*
 * Sends queued inline replies, stored encrypted under "replies", to their party rooms. An entry is
 * posted only if it belongs to the current session's user and app and is at most an hour old;
 * other entries are removed unsent. Results are applied while holding
 * BackgroundTaskManager.manager, the lock PartyPushMessageWorker also uses, after re-checking that
 * the session still matches the stored token. Success removes the reply and cancels its
 * notification; a final rejection removes it and shows a notice with can_reply false; other
 * statuses retry.
 */
package com.normelix.movie;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BackgroundTaskManager;
import unnamed.CloseHelper;
import unnamed.IntentListUtils;
import unnamed.KeyValuePair;
import unnamed.NotificationHelper;
import unnamed.ObjectUtils;
import unnamed.PartyPushManager;

public final class PartyReplyWorker extends Worker {

    public PartyReplyWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = this.getApplicationContext();
        BackgroundTaskManager manager = BackgroundTaskManager.manager;
        JSONObject sess = manager.getSession(ctx);
        if (sess == null) return Result.success();

        try {
            String storedReplies = manager.readEncrypted(ctx, "replies");
            // The array is a parsed snapshot, so removeReply changes the stored list and not this
            // copy being iterated.
            JSONArray replies = new JSONArray(storedReplies == null ? "[]" : storedReplies);
            int n = replies.length();
            for (int i = 0; i < n; i++) {
                // Checked before every entry so the batch stops early when the work is cancelled
                // or the session token changes.
                if (isStopped() || !PartyPushManager.matchesStoredToken(ctx, sess)) {
                    return Result.success();
                }
                JSONObject reply = replies.getJSONObject(i);
                // 3600000 ms is one hour: a reply created 59 minutes ago is sent, while one
                // created 61 minutes ago is removed below.
                if (reply.getLong("user_id") == sess.getLong("user_id") && ObjectUtils.areEqual(reply.getString("app"), sess.getString("app")) && System.currentTimeMillis() - reply.getLong("created_at") <= 3600000L) {
                    String path = "/api/party/rooms/" + reply.getString("room_id") + "/messages";
                    JSONObject payload = (new JSONObject()).put("app", sess.getString("app")).put("kind", "text").put("body", reply.getString("body")).put("nonce", reply.getString("nonce")).put("reply_to", reply.getLong("message_id"));
                    KeyValuePair pair = PartyPushManager.sendHttpRequest(sess, path, payload, "POST");
                    int statusCode = ((Number) pair.key).intValue();
                    synchronized (BackgroundTaskManager.manager) {
                        if (!PartyPushManager.matchesStoredToken(ctx, sess)) {
                            return Result.success();
                        }
                        if (200 <= statusCode && statusCode < 300) {
                            BackgroundTaskManager.manager.removeReply(ctx, reply.getString("nonce"));
                            new NotificationHelper(ctx).cancel("mbn_party", reply.getInt("notification_id"));
                        } else {
                            // 400, 401, 403, 404 and 409 are treated as final. Any other status
                            // returns retry and leaves this reply and all later ones queued.
                            if (!IntentListUtils.asList(new Integer[]{400, 401, 403, 404, 409}).contains(statusCode)) {
                                return Result.retry();
                            }

                            BackgroundTaskManager.manager.removeReply(ctx, reply.getString("nonce"));
                            // The reply entry itself is passed to showNotification, with its
                            // title, body and can_reply overwritten by fixed values.
                            CloseHelper.showNotification(ctx, reply.put("title", "\u067e\u0627\u0633\u062e \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f").put("body", "\u0628\u0631\u0627\u06cc \u0628\u0631\u0631\u0633\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc \u0648\u0627\u0631\u062f \u06af\u0641\u062a\u200c\u0648\u06af\u0648 \u0634\u0648.").put("can_reply", false));
                        }
                    }
                    continue;
                }
                // Expired or belongs to another session: drop it.
                BackgroundTaskManager.manager.removeReply(ctx, reply.getString("nonce"));
            }
            return Result.success();
        } catch (Exception e) {
            // On an exception, attempt counts 0 to 5 retry and later runs fail; replies already
            // removed stay removed.
            return getRunAttemptCount() < 6 ? Result.retry() : Result.failure();
        }
    }
}
