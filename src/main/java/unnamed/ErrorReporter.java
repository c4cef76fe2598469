/*
 * Static helpers that throw IllegalStateException or NullPointerException with the given message.
 */
package unnamed;

public final class ErrorReporter {
    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void nullValue(String message) {
        throw new NullPointerException(message);
    }
}
