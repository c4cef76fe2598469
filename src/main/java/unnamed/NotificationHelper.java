/*
 * Wraps NotificationManagerCompat for the given context, so callers can cancel a posted
 * notification by its tag and id.
 */
package unnamed;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class NotificationHelper {
    public final NotificationManagerCompat manager;

    public NotificationHelper(Context context) {
        this.manager = NotificationManagerCompat.from(context);
    }

    public void cancel(String tag, int id) {
        manager.cancel(tag, id);
    }
}
