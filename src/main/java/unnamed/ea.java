package unnamed;

/**
 * A marker: the merged role it names declares no method of its own.
 */
public interface ea {
}
