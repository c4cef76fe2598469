package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * Merged: the transport's start-up step (g the event store, h the scheduler) and the logger of
 * the native library search.
 */
public final class sg0 {
    public final Object g;
    public final Object h;

    public sg0(Object g, Object h) {
        this.g = g;
        this.h = h;
    }

    public void o(String format, Object[] args) {
        Log.v("NativeLibrary", String.format(Locale.US, format, args));
    }
}
