package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * Merged: the transport's start-up step (its event store and scheduler) and the logger of
 * the native library search.
 */
public final class TransportStartup {
    public final Object eventStore;
    public final Object scheduler;

    public TransportStartup(Object eventStore, Object scheduler) {
        this.eventStore = eventStore;
        this.scheduler = scheduler;
    }

    public void log(String format, Object[] args) {
        Log.v("NativeLibrary", String.format(Locale.US, format, args));
    }
}
