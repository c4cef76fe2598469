package unnamed;

/**
 * Hands out a value on each call (SecureStorage's factory role builds a new instance).
 */
public interface ValueProvider {
    Object get();
}
