package unnamed;

import android.util.Log;

public final class Logger {
    public static void error(String message) {
        Log.e("Downloads", message);
    }

    /**
     * Never returns: the caller's error path reports the exception.
     */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
