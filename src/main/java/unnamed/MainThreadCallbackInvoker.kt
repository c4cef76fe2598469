package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Runs on the main thread: calls methodName on the callback channel with the task's JSON, or the
 * status update's when there is no task, and completes deferred with the Dart side's string answer.
 * An error, no handler or an answer that is not a string gives null; a failing call fails deferred.
 */
class MainThreadCallbackInvoker(
    val task: Task?,
    val statusUpdate: TaskStatusUpdate?,
    val methodName: String,
    val channel: MethodChannel,
    val deferred: CompletableDeferred<String?>
) : Runnable {
    override fun run() {
        try {
            val argument = if (task != null) {
                Json.encodeToString(Task.serializer(), task)
            } else {
                Json.encodeToString(TaskStatusUpdate.serializer().nullable, statusUpdate)
            }
            channel.invokeMethod(methodName, argument, object : MethodResult {
                override fun success(result: Any?) {
                    deferred.complete(result as? String)
                }

                override fun error(code: String?, message: String?, details: Any?) {
                    deferred.complete(null)
                }

                override fun notImplemented() {
                    deferred.complete(null)
                }
            })
        } catch (e: Exception) {
            deferred.completeExceptionally(e)
        }
    }
}
