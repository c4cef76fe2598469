package unnamed;

/**
 * Values by int key in parallel arrays, keys sorted; the owner sizes and fills the arrays.
 */
public final class IntObjectMap {
    public int[] keys;
    public Object[] values;
    public int size;
}
