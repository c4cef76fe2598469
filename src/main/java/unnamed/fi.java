package unnamed;

import android.app.Activity;
import android.media.AudioManager;

/**
 * The device plugin's state: f is the host activity, g its ExportImportManager.
 */
public final class fi {
    public final Object f;
    public final Object g;

    public fi(Activity activity, ExportImportManager downloads) {
        this.f = activity;
        this.g = downloads;
    }

    /**
     * The media volume as a fraction of its steps, the inverse of setMediaVolume: index / max(1, max).
     */
    public Object B() {
        AudioManager audioManager = (AudioManager) ((Activity) f).getSystemService("audio");
        // 3 = STREAM_MUSIC
        return audioManager.getStreamVolume(3) / (double) Math.max(1, audioManager.getStreamMaxVolume(3));
    }
}
