package unnamed;

/**
 * A value the JSON encoder has no encoder for.
 */
public final class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
