/*
 * Turns a task's status change into TaskStatusUpdate JSON and sends it to the Dart side as a
 * "statusUpdate" call on that task's channel. For a final status, it also drops the task from the
 * persisted task map. The channel call is posted to the main looper and runs later. The map
 * rewrite runs at once on the caller's thread under TaskStore.taskMapLock's write lock;
 * TaskPrefs.readTaskMap takes the read lock inside it, which the reentrant lock allows for the
 * same thread.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log

import kotlin.concurrent.write

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Reports task status changes to the Dart side.
 */
class StatusUpdates {
    /**
     * The one shared instance callers reach this through.
     */
    companion object {
        @JvmField
        val processor = StatusUpdates()
    }

    /**
     * Posts "statusUpdate" with the TaskStatusUpdate JSON on the task's channel, on the main thread.
     * A final status also takes the task out of the persisted task map. Failures are logged, never
     * thrown.
     */
    fun processStatusUpdate(
        task: Task, status: TaskStatus, prefs: SharedPreferences, taskException: TaskException?,
        responseBody: String?, responseHeaders: Map<String, String>?, responseStatusCode: Int?,
        mimeType: String?, charSet: String?, context: Context
    ) {
        try {
            // Encoding comes first, so a serialization failure skips both the send and the map
            // removal and lands in the outer catch.
            val update = Json.encodeToString(
                TaskStatusUpdate.serializer(),
                TaskStatusUpdate(
                    task, status, taskException, responseBody, responseStatusCode,
                    responseHeaders, mimeType, charSet
                )
            )
            val channel = BackgroundTaskManager.manager.getChannel(taskId = task.taskId)
            // With no channel the update is not sent, but a final status still leaves the map.
            if (channel != null) {
                // Flutter channel calls must be made on the main thread.
                Handler(Looper.getMainLooper()).post {
                    try {
                        channel.invokeMethod("statusUpdate", update, null)
                    } catch (e: Exception) {
                        // This runs later on the main thread, outside the outer try, so it needs
                        // its own catch.
                        Log.e("BackgroundDownloader", "Could not send status update for ${task.taskId}", e)
                    }
                }
            }
            // Relies on enum order: complete is 2, so complete, notFound, failed and canceled
            // match while enqueued (0) and running (1) do not.
            if (status.ordinal >= TaskStatus.complete.ordinal) {
                TaskStore.taskMapLock.write {
                    val taskMap = TaskPrefs.readTaskMap(prefs)
                    // Prefs are rewritten only when the task was actually in the map.
                    if (taskMap.remove(task.taskId) != null) {
                        prefs.edit().putString(
                            "com.bbflight.background_downloader.taskMap.v2",
                            Json.encodeToString(MapSerializer(String.serializer(), Task.serializer()), taskMap)
                        ).apply()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("BackgroundDownloader", "Could not process status update for ${task.taskId}", e)
        }
    }
}
