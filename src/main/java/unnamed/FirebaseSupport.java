package unnamed;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The Firebase app registry: apps by name, guarded by LOCK. The default app comes from the app's
 * google_app_id string resource, so without it Firebase counts as not configured.
 */
public final class FirebaseSupport {
    public static final Object LOCK = new Object();
    public static final Map<String, FirebaseApp> pending = new HashMap<>();

    /**
     * Initialises the default app once and returns it; null when the resource is absent.
     */
    public static FirebaseApp findStoredToken(Context context) {
        synchronized (LOCK) {
            FirebaseApp app = pending.get("[DEFAULT]");
            if (app != null) {
                return app;
            }
            int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
            if (id == 0) {
                return null;
            }
            app = new FirebaseApp("[DEFAULT]", context.getString(id));
            pending.put(app.name, app);
            return app;
        }
    }

    /**
     * Throws IllegalStateException before the default app is initialised.
     */
    public static FirebaseApp getApp() {
        synchronized (LOCK) {
            FirebaseApp app = pending.get("[DEFAULT]");
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
            }
            return app;
        }
    }
}
