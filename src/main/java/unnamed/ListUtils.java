/*
 * List helpers that copy a list, drop a prefix, or join items with a separator.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    public static List copyOf(List list) {
        return new ArrayList<>(list);
    }

    /**
     * The list without its first n elements.
     */
    public static List drop(int n, List list) {
        // Math.min clamps n, so dropping more than the size gives an empty list instead of
        // throwing.
        return new ArrayList<>(list.subList(Math.min(n, list.size()), list.size()));
    }

    public static void joinTo(List items, StringBuilder builder, String separator) {
        for (int i = 0; i < items.size(); i++) {
            // The separator goes only between items, so an empty list appends nothing.
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items.get(i));
        }
    }
}
