package unnamed

import android.content.SharedPreferences

import kotlin.concurrent.read

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The persisted task map: every task enqueued and not yet final, by task id.
 */
object TaskPrefs {
    /**
     * Returns a new mutable copy of the map, read under the read lock (which the thread holding the
     * write lock may also take).
     */
    fun readTaskMap(prefs: SharedPreferences): MutableMap<String, Task> {
        return TaskStore.taskMapLock.read {
            val json = prefs.getString("com.bbflight.background_downloader.taskMap.v2", "{}") ?: "{}"
            HashMap(Json.decodeFromString(MapSerializer(String.serializer(), Task.serializer()), json))
        }
    }
}
