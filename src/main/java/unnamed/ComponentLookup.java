package unnamed;

/**
 * The container a component factory reads its dependencies from.
 */
public interface ComponentLookup {
    Object get(QualifiedKey key);
}
