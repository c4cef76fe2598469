package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Queues one inline reply with the room, message, user and app of the notification it was typed
 * into, then schedules the reply worker. The broadcast is finished in every case, also when the
 * queue already holds its 30 replies and this one is dropped.
 */
public final class ReplyRunnable implements Runnable {
    public final Intent intent;
    public final Context context;
    public final String text;
    public final BroadcastReceiver.PendingResult result;

    public ReplyRunnable(Intent intent, Context context, String text, BroadcastReceiver.PendingResult result) {
        this.intent = intent;
        this.context = context;
        this.text = text;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // The nonce stays with the reply, so a resend cannot post it twice.
            JSONObject reply = new JSONObject().put("room_id", intent.getStringExtra("party_room")).put("message_id", intent.getLongExtra("party_message", 0L)).put("user_id", intent.getLongExtra("party_user", 0L)).put("app", intent.getStringExtra("party_app")).put("notification_id", intent.getIntExtra("notification_id", 0)).put("body", text).put("nonce", UUID.randomUUID().toString()).put("created_at", System.currentTimeMillis());
            BackgroundTaskManager.manager.addReply(context, reply);
            PartyPushManager.schedulePartyReplies(context);
        } catch (Exception e) {
            Log.w("PartyReply", "Reply not queued", e);
        } finally {
            result.finish();
        }
    }
}
