// Stand-in for the Flutter engine's native bridge: only its log sink is called here.
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public static void log(String message) {
        Log.v("FlutterJNI", message);
    }
}
