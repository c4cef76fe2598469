package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AuthBridgeChecker {
    /**
     * Only a package signed like this app may exchange the auth session with it. A package that
     * is not installed gives SIGNATURE_UNKNOWN_PACKAGE, so false.
     */
    public static boolean isAllowed(Context context, String packageName) {
        return context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
                == PackageManager.SIGNATURE_MATCH;
    }
}
