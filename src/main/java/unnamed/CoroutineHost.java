package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * The scope a SecureStorage kind-9 actor lives in, handed in by its caller.
 */
public interface CoroutineHost {
    CoroutineContext coroutineContext();
}
