package unnamed;

/**
 * A value the JSON encoder has no encoder for.
 */
public final class fk extends RuntimeException {
    public fk(String message) {
        super(message);
    }
}
