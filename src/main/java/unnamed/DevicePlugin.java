package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * The device plugin's state: the host activity and its ExportImportManager.
 */
public final class DevicePlugin {
    public final Object activity;
    public final Object downloads;

    public DevicePlugin(Activity activity, ExportImportManager downloads) {
        this.activity = activity;
        this.downloads = downloads;
    }

    /**
     * The media volume as a fraction of its steps, the inverse of setMediaVolume: index / max(1, max).
     */
    public Object getMediaVolume() {
        AudioManager audioManager = (AudioManager) ((Activity) activity).getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                / (double) Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
}
