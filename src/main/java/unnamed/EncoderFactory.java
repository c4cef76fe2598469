package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts delayed runnables on the main thread: SecureStorage kind 13 schedules on its handler, and
 * kind 9 keeps one (kind 2) beside its channel.
 */
public class EncoderFactory {
    public final int kind;
    public final Handler handler;

    public EncoderFactory(int kind) {
        this.kind = kind;
        this.handler = new Handler(Looper.getMainLooper());
    }
}
