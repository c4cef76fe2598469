package unnamed;

/**
 * A clock: the current time in milliseconds.
 */
public interface wk0 {
    long b();
}
