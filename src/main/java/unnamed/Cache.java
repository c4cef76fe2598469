package unnamed;

/**
 * Values kept by int key; DrawableManager holds its color filters in one.
 */
public interface Cache {
    Object get(int key);

    void put(int key, Object value);
}
