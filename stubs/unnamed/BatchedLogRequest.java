// Stand-in for the event transport's batched log request: the log requests of one upload.
package unnamed;

import java.util.List;

public final class BatchedLogRequest {
    public final List<Object> logRequests;

    public BatchedLogRequest(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}
