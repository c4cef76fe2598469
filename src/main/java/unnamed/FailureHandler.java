package unnamed;

/**
 * Turns a failure into a value, or rethrows it.
 */
public interface FailureHandler {
    Object handle(Failure exception);
}
