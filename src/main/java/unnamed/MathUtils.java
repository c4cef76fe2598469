package unnamed;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;

public final class MathUtils {
    /**
     * Converts a value for JSON: null becomes JSONObject.NULL, maps, collections and arrays become
     * JSON objects and arrays.
     */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }

    /**
     * Removes a migration's backup copies (named in backup, under the store's prefix) once the
     * data is safe again; the config names no entry of its own.
     */
    public static void deleteBackup(SharedPreferences preferences, Map<String, ?> backup, Delegate config, String prefix) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String name : backup.keySet()) {
            editor.remove(prefix + name);
        }
        editor.commit();
    }
}
