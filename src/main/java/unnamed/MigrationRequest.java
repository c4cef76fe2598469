package unnamed;

import android.content.SharedPreferences;

import java.util.Map;

/**
 * A biometric migration waiting for its second authentication: who to tell, the storage and
 * config it runs on, the preferences holding the data and the backup made before it began
 * (backup copies by entry name).
 */
public class MigrationRequest {
    public final ResultCallback callback;
    public final BiometricStorage storage;
    public final Delegate config;
    public final SharedPreferences preferences;
    public final Map<String, ?> backup;

    public MigrationRequest(ResultCallback callback, BiometricStorage storage, Delegate config,
            SharedPreferences preferences, Map<String, ?> backup) {
        this.callback = callback;
        this.storage = storage;
        this.config = config;
        this.preferences = preferences;
        this.backup = backup;
    }
}
