package unnamed;

/**
 * A unit of work run for its result.
 */
public interface WorkUnit {
    Object execute();
}
