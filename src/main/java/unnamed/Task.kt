package unnamed

import java.net.MalformedURLException
import java.net.URL

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A transfer task as the Dart side sends it. Every key of its JSON is declared, because the default
 * Json rejects unknown keys. baseDirectory and updates are the Dart enums' indexes; options is kept
 * as the Dart side wrote it.
 */
@Serializable
class Task(
    val taskId: String,
    val url: String,
    val urls: List<String>,
    val filename: String,
    val headers: Map<String, String>,
    val httpRequestMethod: String,
    val chunks: Int,
    val post: String?,
    val fileField: String,
    val mimeType: String,
    val fields: Map<String, String>,
    val directory: String,
    val baseDirectory: Int,
    val group: String,
    val updates: Int,
    val requiresWiFi: Boolean,
    val retries: Int,
    val retriesRemaining: Int,
    val allowPause: Boolean,
    val priority: Int,
    val metaData: String,
    val displayName: String,
    val creationTime: Long,
    val options: JsonObject?,
    val taskType: String
) {
    /**
     * The URL's host, which the holding queue counts running tasks by. A malformed URL gives "".
     */
    fun queueEntry(): String {
        return try {
            URL(url).host
        } catch (e: MalformedURLException) {
            ""
        }
    }
}
