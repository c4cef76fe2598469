/*
 * Looks up a package's PackageInfo through a PackageManager, throwing NameNotFoundException for an
 * unknown name; packageInfoFlags builds the flags object with no bits set.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The API 33 flags-object form of getPackageInfo.
 */
public final class PackageInfoHelper {
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName,
            PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
