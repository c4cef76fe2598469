/*
 * Checks that a launched MainActivity lists the six expected channels on its messenger, and that
 * one sample method on each channel returns the expected decoded reply. Setup and teardown wrap
 * the test in TestDevice.start and stop, so keystore and WorkManager state stays within this test.
 */
package com.normelix.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity starts, registers its six channels, and each answers a call through the messenger. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestDevice.start();
    }

    @After
    public void tearDown() {
        TestDevice.stop();
    }

    @Test
    public void startsAndAnswersOnEveryChannel() {
        MainActivity activity = TestDevice.launch();
        // Set equality ignores order, so the channels may be registered in any order, but an extra
        // or a missing channel fails the test.
        assertEquals(new TreeSet<>(Arrays.asList(MainActivity.DEVICE_CHANNEL, MainActivity.AUDIO_FOCUS_CHANNEL,
                MainActivity.PARTY_CHANNEL, MainActivity.IMAGE_SAVE_CHANNEL, MainActivity.PIP_CHANNEL,
                MainActivity.BACKGROUND_SYNC_CHANNEL)), activity.getMessenger().channels());
        // The abi reply passes if it is a substring of this text, such as one of the three ABI
        // names or "unsupported".
        assertEquals("arm64-v8a x86_64 armeabi-v7a unsupported".contains(
                (String) TestDevice.call(activity, "device", "abi", null)), true);
        assertEquals(Boolean.TRUE, TestDevice.call(activity, "audio_focus", "acquire", Collections.singletonMap("owner", 1)));
        assertEquals(Boolean.FALSE, TestDevice.call(activity, "party_notifications", "enabled", null));
        // An unknown method returns a null raw reply, which TestDevice maps to NOT_IMPLEMENTED.
        assertEquals(TestDevice.NOT_IMPLEMENTED, TestDevice.call(activity, "image_save", "unknown", null));
        assertEquals(Boolean.FALSE, TestDevice.call(activity, "pip", "isInPipMode", null));
        assertNull(TestDevice.call(activity, "background_sync", "foreground", null));
    }
}
