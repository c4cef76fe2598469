package unnamed

import kotlinx.serialization.Serializable

/**
 * A task's new status with what the server answered, as sent to and returned from the Dart side.
 */
@Serializable
class TaskStatusUpdate(
    val task: Task,
    val taskStatus: TaskStatus,
    val exception: TaskException?,
    val responseBody: String?,
    val responseStatusCode: Int?,
    val responseHeaders: Map<String, String>?,
    val mimeType: String?,
    val charSet: String?
)
