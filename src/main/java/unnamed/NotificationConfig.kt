package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a task's notifications look, per state, as the Dart side sends it. enqueuedTitle is the id
 * of the group notification the task belongs to ("" for none): enqueue posts the enqueued
 * notification only for a task in a group.
 */
@Serializable
class NotificationConfig(
    val running: Content?,
    val complete: Content?,
    val error: Content?,
    val paused: Content?,
    val canceled: Content?,
    val progressBar: Boolean,
    val tapOpensFile: Boolean,
    @SerialName("groupNotificationId")
    val enqueuedTitle: String
) {
    @Serializable
    class Content(val title: String, val body: String)
}
