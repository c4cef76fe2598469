package unnamed

import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.bbflight.background_downloader.UpdateNotificationWorker

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.Json

/**
 * The group notifications that tasks share, and the worker that updates a task's notification
 * from outside a running transfer.
 */
object TaskNotifications {
    /** One group notification: its config and the ids of the tasks it shows. */
    class Group(val notificationConfig: NotificationConfig) {
        val taskIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    private val groups = ConcurrentHashMap<String, Group>()

    /** The group that shows the task, or null when none does. */
    fun notificationDataFor(taskId: String): Group? {
        return groups.values.firstOrNull { taskId in it.taskIds }
    }

    /**
     * An enqueued task joins the group its config names and a task in a final status leaves it.
     * Then the notification worker is enqueued with the task, the config and the status ordinal.
     */
    fun postNotification(context: Context, taskJson: String, configJson: String, status: Int) {
        val config = Json.decodeFromString(NotificationConfig.serializer(), configJson)
        if (config.enqueuedTitle.isNotEmpty()) {
            val taskId = Json.decodeFromString(Task.serializer(), taskJson).taskId
            val group = groups.getOrPut(config.enqueuedTitle) { Group(config) }
            if (status == TaskStatus.enqueued.ordinal) {
                group.taskIds.add(taskId)
            } else if (status >= TaskStatus.complete.ordinal) {
                group.taskIds.remove(taskId)
            }
        }
        val inputData = Data.Builder()
            .putString("Task", taskJson)
            .putString("notificationConfig", configJson)
            .putInt("taskStatusOrdinal", status)
            .build()
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequest.Builder(UpdateNotificationWorker::class.java).setInputData(inputData).build()
        )
    }
}
