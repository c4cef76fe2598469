package unnamed;

/**
 * Builds a component from the ones it depends on, looked up in the container.
 */
public interface EnvelopeHandler {
    Object create(ComponentLookup container);
}
