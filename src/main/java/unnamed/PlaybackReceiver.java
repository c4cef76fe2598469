package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the picture-in-picture window's action buttons and passes the action ("play" or
 * "pause") to the Dart side on the picture-in-picture channel.
 */
public final class PlaybackReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.normelix.movie.PIP_ACTION";

    public final MethodChannel channel;

    public PlaybackReceiver(MethodChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        channel.invokeMethod("action", intent.getStringExtra("action"), null);
    }
}
