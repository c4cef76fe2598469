package unnamed;

public final class Require {
    /**
     * Never returns: a failed requirement is an IllegalArgumentException.
     */
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
