package unnamed;

import android.util.Log;

/**
 * The transport's logging; tags are cut to the 23 characters Log accepts before API 26.
 */
public final class dw {
    public static String P(String tag) {
        String full = "Transport." + tag;
        return full.length() > 23 ? full.substring(0, 23) : full;
    }

    public static void G(String tag, String message, Throwable error) {
        String fullTag = P(tag);
        if (Log.isLoggable(fullTag, Log.ERROR)) {
            Log.e(fullTag, message, error);
        }
    }

    public static void i(String tag, String format, Object arg) {
        String fullTag = P(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }
}
