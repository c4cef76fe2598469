package unnamed;

import android.os.Build;

/**
 * Merged: the emulator check, and the flutter/deferredcomponent handler that
 * BackgroundTaskManager type 16 registers. This app ships no deferred components, so every call
 * there is answered as not implemented.
 */
public final class EmulatorDetector implements TaskRunner {
    public final BackgroundTaskManager owner;

    public EmulatorDetector(BackgroundTaskManager owner) {
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        result.notImplemented();
    }

    /**
     * True when the build fields carry the marks of the SDK's emulator images.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.contains("sdk_gphone") || Build.PRODUCT.equals("google_sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
