package unnamed

import kotlinx.serialization.Serializable

/**
 * Why a task failed: the kind of failure, the HTTP code when there was one, and a description.
 */
@Serializable
class TaskException(
    val type: String,
    val httpResponseCode: Int,
    val description: String
)
