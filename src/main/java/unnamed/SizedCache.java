package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxSize values; a get or put makes an entry the newest, and the least recently
 * used one is dropped when the size is passed.
 */
public final class SizedCache implements Cache {
    public final LinkedHashMap<Integer, Object> entries;

    public SizedCache(int maxSize) {
        this.entries = new LinkedHashMap<Integer, Object>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    @Override
    public Object get(int key) {
        return this.entries.get(key);
    }

    @Override
    public void put(int key, Object value) {
        this.entries.put(key, value);
    }
}
