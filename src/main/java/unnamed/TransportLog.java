/*
 * Builds "Transport."-prefixed tags and writes error and debug lines only when Log.isLoggable
 * allows that tag's level.
 */
package unnamed;

import android.util.Log;

/**
 * The transport's logging; tags are cut to the 23 characters Log accepts before API 26.
 */
public final class TransportLog {
    public static String tag(String tag) {
        String full = "Transport." + tag;
        // Example: "Uploader" gives "Transport.Uploader", 18 characters, kept whole.
        return full.length() > 23 ? full.substring(0, 23) : full;
    }

    public static void error(String tag, String message, Throwable error) {
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.ERROR)) {
            Log.e(fullTag, message, error);
        }
    }

    public static void debug(String tag, String format, Object arg) {
        String fullTag = tag(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            // Formatting happens only after the level check.
            Log.d(fullTag, String.format(format, arg));
        }
    }
}
