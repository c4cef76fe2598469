package unnamed;

/**
 * Makes a component from the ones the container already holds.
 */
public interface pd {
    Object i(ComponentLookup container);
}
