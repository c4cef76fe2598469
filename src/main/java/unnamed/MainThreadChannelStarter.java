package unnamed;

import android.content.Context;
import android.util.Log;

import kotlinx.coroutines.CompletableDeferred;

/**
 * Runs on the main thread: starts a headless engine on the Dart callback dispatcher that the app
 * stored, opens the callback channel on it and completes deferred with that channel. No stored
 * dispatcher (-1) or any failure completes it with null, so the waiting caller never hangs.
 */
public final class MainThreadChannelStarter implements Runnable {
    public final int kind;
    public final Context context;
    public final CompletableDeferred<MethodChannel> deferred;

    public MainThreadChannelStarter(int kind, Context context, CompletableDeferred<MethodChannel> deferred) {
        this.kind = kind;
        this.context = context;
        this.deferred = deferred;
    }

    @Override
    public void run() {
        try {
            long handle = SharedPrefsProvider.getPreferences(context)
                    .getLong("com.bbflight.background_downloader.callbackDispatcherRawHandle", -1L);
            if (handle == -1L) {
                deferred.complete(null);
                return;
            }
            FlutterEngine engine = new FlutterEngine(context);
            engine.executeDartCallback(handle);
            MethodChannel channel = new MethodChannel(engine, "com.bbflight.background_downloader.callbacks",
                    StandardMethodCodec.INSTANCE);
            CallbackChannels.channel = channel;
            deferred.complete(channel);
        } catch (Exception e) {
            Log.e("Callbacks", "Could not start the callback channel", e);
            deferred.complete(null);
        }
    }
}
