package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.normelix.movie.MainActivity;
import com.normelix.movie.PartyReplyReceiver;
import com.normelix.movie.R;

import java.io.Closeable;

import org.json.JSONObject;

public final class CloseHelper {
    public static final Object DELETED_MARKER = ObjectUtils.DELETED_MARKER;

    /**
     * Closes after a failure; a failure while closing is kept as suppressed on the first one.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            if (cause != null) {
                cause.addSuppressed(closeError);
            }
        }
    }

    /**
     * Posts a party notification tagged "mbn_party"; false while party notifications are off. The
     * id is the JSON's notification_id, else one per room, so a newer message replaces the
     * room's last one. A tap opens the room in MainActivity; unless can_reply is false, a reply
     * field sends the text to PartyReplyReceiver.
     */
    public static boolean showNotification(Context context, JSONObject notification) {
        if (!PartyPushManager.arePartyNotificationsEnabled(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(PlatformHelpers.createPartyMessagesChannel());
        }
        String room = notification.optString("room_id");
        int id = notification.optInt("notification_id", room.hashCode());
        Intent open = new Intent(context, MainActivity.class).putExtra("party_room", room).putExtra("party_message", notification.optLong("message_id")).putExtra("party_user", notification.optLong("user_id")).putExtra("party_app", notification.optString("app"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "party_messages").setSmallIcon(R.drawable.ic_party_notification).setContentTitle(notification.optString("title")).setContentText(notification.optString("body")).setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (notification.optBoolean("can_reply", true)) {
            // The notification id is the request code, so each notification keeps its own reply
            // intent; it is MUTABLE so that the system can add the typed text.
            Intent reply = new Intent(open).setClass(context, PartyReplyReceiver.class).putExtra("notification_id", id);
            PendingIntent replyIntent = PendingIntent.getBroadcast(context, id, reply, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String label = context.getString(R.string.party_reply);
            builder.addAction(new NotificationCompat.Action.Builder(0, label, replyIntent).addRemoteInput(new RemoteInput.Builder("reply").setLabel(label).build()).build());
        }
        new NotificationHelper(context).manager.notify("mbn_party", id, builder.build());
        return true;
    }
}
