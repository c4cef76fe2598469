package unnamed;

/**
 * Turns a failure into a value, or rethrows it.
 */
public interface rb {
    Object a(fe exception);
}
