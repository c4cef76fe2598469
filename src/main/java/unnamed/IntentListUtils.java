/*
 * Views an array as a fixed-size List backed by it.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class IntentListUtils {
    public static List asList(Object[] items) {
        return Arrays.asList(items);
    }
}
