package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

public final class ContextKeys {
    // The key of a context's Job.
    public static final CoroutineContext.Key<Job> JOB = Job.Key;
}
