// Stand-in for the event transport's upload scheduler (getShared the shared one; schedule only records the
// attempt each context would upload with and schedules nothing), merged with one upload request.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Merged: the transport's upload scheduler (schedule, getShared) and one upload request: the URL,
 * the log request, and the API key or null.
 */
public final class UploadScheduler {
    private static UploadScheduler shared;
    public final Object url;
    public final Object logRequest;
    public final Object apiKey;
    /**
     * The attempt number each scheduled context will upload with.
     */
    public final Map<TransportContext, Integer> scheduled = new LinkedHashMap<>();

    public UploadScheduler(Object url, Object logRequest, Object apiKey) {
        this.url = url;
        this.logRequest = logRequest;
        this.apiKey = apiKey;
    }

    /**
     * The shared scheduler, made on first use.
     */
    public static synchronized UploadScheduler getShared() {
        if (shared == null) {
            shared = new UploadScheduler(null, null, null);
        }
        return shared;
    }

    /**
     * A context already scheduled keeps its attempt unless force is set.
     */
    public synchronized void schedule(TransportContext context, int attempt, boolean force) {
        if (force || !scheduled.containsKey(context)) {
            scheduled.put(context, attempt);
        }
    }
}
