package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job

/**
 * A scope's Job as SecureStorage kind 9 waits for its end.
 */
class Cancellable(private val job: Job) {
    fun onCompletion(handler: (Throwable?) -> Unit): DisposableHandle = job.invokeOnCompletion(handler)
}

/**
 * The context's element under key; a Job comes back as a Cancellable.
 */
fun CoroutineContext.lookup(key: CoroutineContext.Key<*>): Any? = get(key).let { if (it is Job) Cancellable(it) else it }
