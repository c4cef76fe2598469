package unnamed

import android.os.Handler
import android.os.Looper

/**
 * A parallel download: one task whose file comes in chunk tasks that the Dart side runs.
 */
class ParallelDownloadRunner(val task: Task, val chunkTaskIds: List<String>) {
    /**
     * Asks the Dart side, over the task's channel on the main thread, to cancel every chunk task.
     */
    suspend fun cancelChunkTasks() {
        val channel = BackgroundTaskManager.manager.getChannel(taskId = task.taskId) ?: return
        Handler(Looper.getMainLooper()).post {
            channel.invokeMethod("cancelTasksWithId", chunkTaskIds, null)
        }
    }
}
