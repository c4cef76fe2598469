// Stand-in for the event transport's upload scheduler (H the shared one; O only records the attempt
// each context would upload with and schedules nothing), merged with one upload request.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Merged: the transport's upload scheduler (O, H) and one upload request: f the URL, g the log
 * request, h the API key or null.
 */
public final class y1 {
    private static y1 shared;
    public final Object f;
    public final Object g;
    public final Object h;
    /**
     * The attempt number each scheduled context will upload with.
     */
    public final Map<l4, Integer> scheduled = new LinkedHashMap<>();

    public y1(Object f, Object g, Object h) {
        this.f = f;
        this.g = g;
        this.h = h;
    }

    /**
     * The shared scheduler, made on first use.
     */
    public static synchronized y1 H() {
        if (shared == null) {
            shared = new y1(null, null, null);
        }
        return shared;
    }

    /**
     * A context already scheduled keeps its attempt unless force is set.
     */
    public synchronized void O(l4 context, int attempt, boolean force) {
        if (force || !scheduled.containsKey(context)) {
            scheduled.put(context, attempt);
        }
    }
}
