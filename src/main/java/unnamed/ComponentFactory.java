package unnamed;

/**
 * Makes a component from the ones the container already holds.
 */
public interface ComponentFactory {
    Object create(ComponentLookup container);
}
