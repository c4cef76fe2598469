/*
 * Builds the Flutter host's native side: onCreate makes the download export/import manager and the
 * audio focus controller first, because channel handlers are given them, then binds each channel
 * and creates the party-notification controller with the party channel. Picture-in-picture state
 * is written only by applyPipConfig from Dart and read by buildPipParams when the user leaves the
 * app. Results for request codes 4120 and 4121 and permission code 8216 each take their waiting
 * request out of its slot before answering it, so one request is answered at most once. onDestroy
 * undoes the receiver registration and releases audio focus.
 */
package com.normelix.movie;

import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import unnamed.AudioFocusController;
import unnamed.ChannelMethodHandler;
import unnamed.DevicePlugin;
import unnamed.DrawableTintManager;
import unnamed.ExportImportManager;
import unnamed.HostActivity;
import unnamed.MessageBus;
import unnamed.MethodCall;
import unnamed.MethodChannel;
import unnamed.MethodResult;
import unnamed.PendingSaveRequest;
import unnamed.PendingTransfer;
import unnamed.PlatformHelpers;
import unnamed.PlatformMethodHandler;
import unnamed.PlaybackReceiver;
import unnamed.SecureStorage;
import unnamed.StandardMethodCodec;

/**
 * The Flutter host: registers the app's six channels on the engine's messenger and routes the
 * activity results, the permission result and new intents to the code waiting for them.
 */
public final class MainActivity extends HostActivity {
    public static final String DEVICE_CHANNEL = "com.normelix.movie/device";
    public static final String AUDIO_FOCUS_CHANNEL = "com.normelix.movie/audio_focus";
    public static final String PARTY_CHANNEL = "com.normelix.movie/party_notifications";
    public static final String IMAGE_SAVE_CHANNEL = "com.normelix.movie/image_save";
    public static final String PIP_CHANNEL = "com.normelix.movie/pip";
    public static final String BACKGROUND_SYNC_CHANNEL = "com.normelix.movie/background_sync";

    /** The party-notification controller (SecureStorage kind 7). */
    public SecureStorage secureStorage;
    /**
     * The image save waiting for the document picker; onActivityResult clears it before finishing,
     * so a repeated result with saveRequestCode finds null and does nothing.
     */
    public PendingSaveRequest pendingSave;
    public final int saveRequestCode = 4121;
    /**
     * Set only through applyPipConfig; pipEnabled and pipActive together decide automatic entry in
     * onUserLeaveHint.
     */
    public boolean pipEnabled;
    public boolean pipActive;
    /**
     * Chooses the single window action: true shows pause, false shows play.
     */
    public boolean pipPlaying;
    /**
     * Stays null until Dart sends a sourceRect; buildPipParams then adds no hint.
     */
    public Rect pipSourceRect;
    public ExportImportManager downloads;
    public AudioFocusController audioFocus;
    public PlaybackReceiver playbackReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlatformHelpers.onCreateHook();
        DrawableTintManager.install();
        MessageBus messenger = getMessenger();
        // Built before the channels because the device handler and the audio focus handler receive
        // these instances.
        downloads = new ExportImportManager(this);
        audioFocus = new AudioFocusController(this);
        new MethodChannel(messenger, DEVICE_CHANNEL, StandardMethodCodec.INSTANCE)
                .setMethodCallHandler(new PlatformMethodHandler(3, new DevicePlugin(this, downloads)));
        new MethodChannel(messenger, AUDIO_FOCUS_CHANNEL, StandardMethodCodec.INSTANCE)
                .setMethodCallHandler(new PlatformMethodHandler(4, audioFocus));
        // Kept in a local because the party controller and its handler both need this same
        // channel.
        MethodChannel party = new MethodChannel(messenger, PARTY_CHANNEL, StandardMethodCodec.INSTANCE);
        party.setMethodCallHandler(new ChannelMethodHandler(this, 1));
        new MethodChannel(messenger, IMAGE_SAVE_CHANNEL, StandardMethodCodec.INSTANCE)
                .setMethodCallHandler(new ChannelMethodHandler(this, 2));
        // Kept in a local so that the playback receiver can forward window button presses on this
        // channel.
        MethodChannel pip = new MethodChannel(messenger, PIP_CHANNEL, StandardMethodCodec.INSTANCE);
        pip.setMethodCallHandler(new ChannelMethodHandler(this, 3));
        new MethodChannel(messenger, BACKGROUND_SYNC_CHANNEL, StandardMethodCodec.INSTANCE)
                .setMethodCallHandler(new ChannelMethodHandler(this, 0));
        // Reads a tapped party notification from the launching intent and tells the Dart side.
        secureStorage = new SecureStorage(this, party);
        // Registered only where picture-in-picture exists; below API 26 playbackReceiver stays
        // null, which onDestroy checks.
        if (Build.VERSION.SDK_INT >= 26) {
            playbackReceiver = new PlaybackReceiver(pip);
            PlatformHelpers.registerPlaybackReceiver(this, playbackReceiver, new IntentFilter(PlaybackReceiver.ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlatformHelpers.onResumeHook();
    }

    @Override
    protected void onDestroy() {
        PlatformHelpers.onDestroyHook();
        // Null below API 26, where no receiver was registered and unregistering would fail.
        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
        }
        // Releases focus and clears focusOwner so no owner is left after the activity ends.
        audioFocus.abandon();
        super.onDestroy();
    }

    /**
     * The new intent replaces the old one, so takeHandoff reads its handoff; a party tap opens the room.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        secureStorage.handlePartyIntent(intent);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving a playing video enters picture-in-picture while the Dart side marks it active.
        if (pipEnabled && pipActive) {
            enterPip();
        }
    }

    /**
     * Both checks are needed: API 26 for the params API and the device feature for the mode
     * itself.
     */
    public boolean isPipSupported() {
        return Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Keys of the Dart config: enabled, active, playing and sourceRect {left, top, right, bottom};
     * an absent key keeps the current value.
     */
    public void applyPipConfig(MethodCall call) {
        Object enabled = call.argument("enabled");
        Object active = call.argument("active");
        Object playing = call.argument("playing");
        Object rect = call.argument("sourceRect");
        if (enabled instanceof Boolean) {
            pipEnabled = (Boolean) enabled;
        }
        if (active instanceof Boolean) {
            pipActive = (Boolean) active;
        }
        if (playing instanceof Boolean) {
            pipPlaying = (Boolean) playing;
        }
        // Each of the four bounds must be present as a Number; Dart integers may arrive as Integer
        // or Long, hence intValue. For example {left: 0, top: 100, right: 1080, bottom: 707} gives
        // Rect(0, 100, 1080, 707).
        if (rect instanceof Map) {
            Map bounds = (Map) rect;
            pipSourceRect = new Rect(((Number) bounds.get("left")).intValue(), ((Number) bounds.get("top")).intValue(),
                    ((Number) bounds.get("right")).intValue(), ((Number) bounds.get("bottom")).intValue());
        }
    }

    /**
     * While enabled the window shows one action: pause while playing, play otherwise.
     */
    public PictureInPictureParams buildPipParams() {
        PictureInPictureParams.Builder builder = PlatformHelpers.createPictureInPictureParamsBuilder();
        if (pipSourceRect != null) {
            PlatformHelpers.setSourceRectHint(builder, pipSourceRect);
        }
        if (pipEnabled) {
            // The same word serves as the broadcast's action extra, the title and the description.
            String action = pipPlaying ? "pause" : "play";
            Intent intent = new Intent(PlaybackReceiver.ACTION).setPackage(getPackageName()).putExtra("action", action);
            // Request codes 1 and 2 keep the pause and play broadcasts as separate PendingIntents,
            // since extras alone do not make intents differ; FLAG_UPDATE_CURRENT refreshes the
            // extra on reuse.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, pipPlaying ? 1 : 2, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Icon icon = Icon.createWithResource(this, pipPlaying ? R.drawable.ic_pip_pause : R.drawable.ic_pip_play);
            PlatformHelpers.setPictureInPictureActions(builder, Collections.singletonList(
                    PlatformHelpers.createRemoteAction(icon, action, action, pendingIntent)));
        } else {
            // Clearing matters when Dart disables the feature after actions were set on earlier
            // params.
            PlatformHelpers.clearPictureInPictureActions(builder);
        }
        return builder.build();
    }

    public boolean enterPip() {
        // Short-circuits: where picture-in-picture is unsupported the params are never built and
        // the answer is false.
        return isPipSupported() && enterPictureInPictureMode(buildPipParams());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a result without data gives null, which each finisher answers as
        // cancelled.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == 4120) {
            PendingTransfer transfer = downloads.pendingTransfer;
            // Cleared before finishing so a second result for 4120 cannot answer the same call
            // again.
            downloads.pendingTransfer = null;
            if (transfer != null) {
                finishTransfer(transfer, uri);
            }
        } else if (requestCode == saveRequestCode) {
            PendingSaveRequest save = pendingSave;
            pendingSave = null;
            if (save != null) {
                finishSave(save, uri);
            }
        } else {
            // Any other request code belongs to the base host.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Export copies the download to the picked document; import copies the picked document next to
     * its destination, checks the expected size and only then moves it in place, never over a file.
     * A cancelled picker answers false.
     */
    private void finishTransfer(PendingTransfer transfer, Uri uri) {
        MethodResult result = transfer.result;
        if (uri == null) {
            result.success(false);
            return;
        }
        // Copies run on the manager's executor, off the UI thread; each answer is posted back with
        // runOnUiThread because Flutter results must be sent from the platform thread.
        ExportImportManager.executor.execute(() -> {
            // Only import writes this file; on an export failure the delete below finds nothing to
            // remove.
            File partial = new File(transfer.file.getPath() + ".part");
            try {
                if (!transfer.isImport) {
                    try (InputStream in = new FileInputStream(transfer.file);
                         OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                        copy(in, out);
                    }
                } else {
                    File parent = transfer.file.getParentFile();
                    // The destination folder may not exist yet; failing to create it ends the
                    // import with import_failed.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream out = new FileOutputStream(partial)) {
                        copy(in, out);
                    }
                    // A negative expectedBytes skips the check; with 1000 expected and 998 copied,
                    // the import fails and the partial file is deleted.
                    if (transfer.expectedBytes >= 0 && partial.length() != transfer.expectedBytes) {
                        throw new IOException("Size " + partial.length() + " != " + transfer.expectedBytes);
                    }
                    // An existing destination is never replaced: it fails the import just as a
                    // failed rename does.
                    if (transfer.file.exists() || !partial.renameTo(transfer.file)) {
                        throw new IOException("Cannot move into " + transfer.file);
                    }
                }
                runOnUiThread(() -> result.success(true));
            } catch (Exception e) {
                // Removes a partial import so a failed copy leaves nothing behind; the error code
                // names the direction.
                partial.delete();
                runOnUiThread(() -> result.error(transfer.isImport ? "import_failed" : "export_failed", e.getMessage(), null));
            }
        });
    }

    /**
     * The picked document gets the image bytes; the reply is its uri, as on API 29+, or null when
     * the picker was cancelled.
     */
    private void finishSave(PendingSaveRequest save, Uri uri) {
        if (uri == null) {
            save.result.success(null);
            return;
        }
        // Runs on the UI thread and writes the whole array at once; any failure, including
        // opening, answers save_failed.
        try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
            out.write(save.bytes);
            save.result.success(uri.toString());
        } catch (Exception e) {
            save.result.error("save_failed", e.getMessage(), null);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read reports end of stream; the streams are closed by the
        // caller's try blocks.
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Answers the "enable" call that waited for the notification permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only 8216 is the notification permission request; other codes are left to the base
        // class.
        if (requestCode != 8216) {
            return;
        }
        // The waiting result is taken and cleared first, so a repeated permission callback answers
        // nothing.
        MethodResult result = (MethodResult) secureStorage.third;
        secureStorage.third = null;
        if (result != null) {
            try {
                // The controller answers the result itself; an exception it throws becomes a
                // party_notifications error.
                secureStorage.syncNotificationPreference(result);
            } catch (Exception e) {
                result.error("party_notifications", e.getMessage(), null);
            }
        }
    }
}
