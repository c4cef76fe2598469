package unnamed

import android.content.Context

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex

/**
 * Holds tasks back until their turn and tracks the ones handed on to a scheduler. Whoever changes
 * the queue holds mutex, so cancelTaskIds and cancelTask never take it themselves.
 */
class HoldingQueue {
    val mutex = Mutex()

    /** The tasks held back, in their order. */
    val heldTasks: MutableList<Task> = Collections.synchronizedList(ArrayList())

    /** The host (queueEntry) of each task handed on, by task id. */
    val enqueuedTasks: MutableMap<String, String> = ConcurrentHashMap()

    /** Ids the queue handed on after reporting them enqueued, so enqueue does not report them again. */
    val activeTaskIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Takes the held tasks with these ids out of the queue, reports each canceled and returns their ids.
     */
    suspend fun cancelTaskIds(context: Context, taskIds: Iterable<String>): List<String> {
        val ids = taskIds.toSet()
        val removed = synchronized(heldTasks) {
            val matching = heldTasks.filter { it.taskId in ids }
            heldTasks.removeAll(matching)
            matching
        }
        val prefs = SharedPrefsProvider.getPreferences(context)
        for (task in removed) {
            StatusUpdates.processor.processStatusUpdate(
                task, TaskStatus.canceled, prefs, null,
                null, null, null, null, null, context
            )
        }
        return removed.map { it.taskId }
    }

    /**
     * Frees the place of a task that was handed on.
     */
    suspend fun cancelTask(task: Task) {
        enqueuedTasks.remove(task.taskId)
        activeTaskIds.remove(task.taskId)
    }
}
