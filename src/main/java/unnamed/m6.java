package unnamed;

/**
 * A unit of work run for its result.
 */
public interface m6 {
    Object a();
}
