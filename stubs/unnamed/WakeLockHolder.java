// Stand-in for the messaging service's wake lock holder: wakeLock is the lock held once for each
// wakeful intent being handled, and completeWakefulIntent ends that hold for one intent.
package unnamed;

import android.content.Intent;
import android.os.PowerManager;

public final class WakeLockHolder {
    public static final String WAKEFUL = "unnamed.WakeLockHolder.wakeful";
    public static PowerManager.WakeLock wakeLock;

    public static synchronized void completeWakefulIntent(Intent intent) {
        // the flag is cleared first, so an intent releases its hold once
        if (wakeLock != null && intent.getBooleanExtra(WAKEFUL, false)) {
            intent.putExtra(WAKEFUL, false);
            wakeLock.release();
        }
    }
}
