// Stand-in for the messaging service's wake lock holder: a is the lock held once for each
// wakeful intent being handled, and l ends that hold for one intent.
package unnamed;

import android.content.Intent;
import android.os.PowerManager;

public final class tx0 {
    public static final String WAKEFUL = "unnamed.tx0.wakeful";
    public static PowerManager.WakeLock a;

    public static synchronized void l(Intent intent) {
        // the flag is cleared first, so an intent releases its hold once
        if (a != null && intent.getBooleanExtra(WAKEFUL, false)) {
            intent.putExtra(WAKEFUL, false);
            a.release();
        }
    }
}
