package unnamed;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/**
 * A one-shot completion (SecureStorage kind 4's "loaded" mark): done once complete is called.
 */
public class Completion {
    private final CompletableDeferred<Object> deferred = CompletableDeferredKt.CompletableDeferred(null);

    public boolean isDone() {
        return deferred.isCompleted();
    }

    /**
     * False when it was already complete.
     */
    public boolean complete(Object value) {
        return deferred.complete(value);
    }
}
