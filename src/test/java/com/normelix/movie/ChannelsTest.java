/*
 * Drives MainActivity's image_save, pip and background_sync channels through TestDevice, each test
 * on an activity launched fresh in setUp. tearDown stops the device and resets the SDK level that
 * one test lowers. error() turns a thrown EnvelopeException into its code, so tests can assert
 * error codes, and returns null when the call succeeds.
 */
package com.normelix.movie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.EnvelopeException;
import unnamed.FlutterEngine;
import unnamed.StandardMethodCodec;
import unnamed.WorkManagerBridge;

/** Image save, picture-in-picture and background sync, through MainActivity's channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestDevice.start();
        activity = TestDevice.launch();
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field, so the 28 set by the picker test would otherwise carry into
        // later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        TestDevice.stop();
    }

    private static Map<String, Object> image(byte[] bytes, String name) {
        Map<String, Object> args = new HashMap<>();
        args.put("bytes", bytes);
        args.put("fileName", name);
        return args;
    }

    private static String error(Runnable call) {
        try {
            call.run();
        } catch (EnvelopeException e) {
            return e.code;
        }
        return null;
    }

    @Test
    public void saveImageLandsInDownloadsAndRejectsBadInput() throws Exception {
        byte[] bytes = {1, 2, 3};
        // At the runner's SDK level, saveImage replies at once with a URI string whose content
        // reads back as the three bytes.
        String uri = (String) TestDevice.call(activity, "image_save", "saveImage", image(bytes, "a.jpg"));
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // Null bytes are rejected with code invalid.
        assertEquals("invalid", error(() -> TestDevice.call(activity, "image_save", "saveImage", image(null, "a.jpg"))));
        // A whitespace-only file name is also invalid.
        assertEquals("invalid", error(() -> TestDevice.call(activity, "image_save", "saveImage", image(bytes, " "))));
    }

    @Test
    public void saveImageUpToApi28GoesThroughThePicker() throws Exception {
        // At SDK 28, saveImage goes through the document picker instead of replying at once.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // send, not call: the reply stays open until the picker result comes back.
        TestDevice.Reply pending = TestDevice.send(activity, "image_save", "saveImage", image(new byte[]{7}, "b.png"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertFalse(pending.answered);
        // A second save while one awaits the picker is refused with save_busy.
        assertEquals("save_busy", error(() -> TestDevice.call(activity, "image_save", "saveImage", image(new byte[]{8}, "c.png"))));
        // The picker result returns a file URI in the cache directory as the chosen location.
        File target = new File(activity.getCacheDir(), "b.png");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The pending reply resolves with the chosen URI, and the file holds the first request's
        // byte 7.
        assertEquals(Uri.fromFile(target).toString(), pending.value());
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void pipConfiguresEntersAndForwardsWindowActions() throws Exception {
        // Reports false until the device has the picture-in-picture feature.
        assertEquals(false, TestDevice.call(activity, "pip", "isSupported", null));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        List<Object> actions = new ArrayList<>();
        // Records the arguments of each call MainActivity sends on the PiP channel.
        FlutterEngine.setDartHandler(MainActivity.PIP_CHANNEL, (message, reply) -> {
            actions.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message).arguments);
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
        });
        Map<String, Object> config = new HashMap<>();
        config.put("enabled", true);
        config.put("active", true);
        config.put("playing", true);
        assertEquals(true, TestDevice.call(activity, "pip", "enter", config));
        // Firing the first remote action while playing reaches Dart as a "pause" call once the
        // main looper idles.
        activity.buildPipParams().getActions().get(0).getActionIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("pause"), actions);
        TestDevice.call(activity, "pip", "deactivate", null);
        // deactivate clears both flags, and the parameters built afterwards carry no actions.
        assertFalse(activity.pipEnabled || activity.pipActive);
        assertTrue(activity.buildPipParams().getActions().isEmpty());
        // Removes the recording handler so it does not outlive this test.
        FlutterEngine.setDartHandler(MainActivity.PIP_CHANNEL, null);
    }

    @Test
    public void backgroundSyncForegroundCancelsFinalSync() throws Exception {
        WorkManager workManager = WorkManager.getInstance(activity);
        // A one-hour delay keeps the unique work enqueued, so its state can only change by being
        // cancelled.
        workManager.enqueueUniqueWork("mbn_final_sync", androidx.work.ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(PartyReplyWorker.class).setInitialDelay(1, TimeUnit.HOURS).build());
        assertEquals(null, TestDevice.call(activity, "background_sync", "foreground", null));
        assertTrue(WorkManagerBridge.cancelRequested);
        // foreground both sets the bridge flag and cancels the queued final sync.
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("mbn_final_sync").get().get(0).getState());
    }
}
