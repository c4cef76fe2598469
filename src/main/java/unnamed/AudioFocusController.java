package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the media audio focus for one owner at a time; focusOwner is null while nobody holds it.
 */
public final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {
    public Integer focusOwner;
    private final AudioManager audioManager;

    public AudioFocusController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for lasting focus on the music stream; only a granted request records the owner.
     */
    public Object requestFocus(Integer owner) {
        boolean granted = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (granted) {
            focusOwner = owner;
        }
        return granted;
    }

    public void abandon() {
        audioManager.abandonAudioFocus(this);
        focusOwner = null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A lasting loss ends the hold; transient losses keep it.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            focusOwner = null;
        }
    }
}
