/*
 * Builds LinkedHashSets, which drop duplicates and keep first-seen order, from an array or any
 * Iterable.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CollectionUtils {
    /**
     * For example {"a", "b", "a"} gives [a, b].
     */
    public static Set setOf(Object[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /**
     * A copy in iteration order.
     */
    public static Set toSet(Iterable items) {
        Set set = new LinkedHashSet<>();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }
}
