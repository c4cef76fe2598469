package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs one background-sync call off the main thread (kind 2). The reply is posted back to the main
 * thread, where channel replies belong.
 */
public final class MethodCallRunnable implements Runnable {
    public final MethodCall call;
    public final Context context;
    public final MethodResult result;
    public final int kind;

    public MethodCallRunnable(MethodCall call, Context context, MethodResult result, int kind) {
        this.call = call;
        this.context = context;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        // This build serves no background-sync method besides "foreground", which the channel
        // handler answers itself.
        new Handler(Looper.getMainLooper()).post(result::notImplemented);
    }
}
