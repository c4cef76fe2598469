package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    /**
     * Keeps the pairs' order; a later pair with the same key replaces the earlier value.
     */
    public static Map<String, Object> build(KeyValuePair... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValuePair pair : pairs) {
            map.put((String) pair.key, pair.value);
        }
        return map;
    }
}
