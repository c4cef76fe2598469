/*
 * Tests helpers reached through PartyPushManager's static fields and getInstance(): a JSON method
 * codec, upload scheduler settings, component and executor glue, a worker factory, and small byte
 * and serialization utilities. Each test calls these directly, with no activity and no WorkManager
 * setup.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.android.gms.tasks.Tasks;
import com.normelix.movie.PartyReplyWorker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JSON method codec and the library roles: scheduler settings, component lookups, workers. */
@RunWith(RobolectricTestRunner.class)
public final class PartyPushManagerTest {
    /**
     * Arguments decode as org.json objects rather than maps.
     */
    private final MessageCodec codec = PartyPushManager.MESSAGE_CODEC;

    @Test
    public void jsonCodec() throws Exception {
        MethodCall call = codec.decodeMethodCall(codec.encodeMethodCall(new MethodCall("open", Collections.singletonMap("room_id", "r1"))));
        assertEquals("open", call.method);
        assertEquals("r1", ((JSONObject) call.arguments).getString("room_id"));
        // Numbers and null both round-trip through a success envelope.
        assertEquals(5, codec.decodeEnvelope(codec.encodeSuccessEnvelope(5)));
        assertEquals(null, codec.decodeEnvelope(codec.encodeSuccessEnvelope(null)));
        try {
            // An error envelope throws EnvelopeException carrying its code, message and details.
            codec.decodeEnvelope(codec.encodeErrorEnvelope("busy", "later", "x"));
            fail();
        } catch (EnvelopeException e) {
            assertEquals("busy", e.code);
            assertEquals("later", e.getMessage());
            assertEquals("x", e.details);
        }
        try {
            // A text with two JSON values is rejected with Invalid JSON.
            codec.decodeEnvelope(TextMessageCodec.encodeMessage("[1] 2"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid JSON", e.getMessage());
        }
        try {
            // decodeEnvelope rejects the error-with-stacktrace shape as an invalid envelope.
            codec.decodeEnvelope(codec.encodeErrorWithStacktrace("boom", "at x"));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(true, e.getMessage().startsWith("Invalid envelope"));
        }
    }

    // The upload scheduler's settings on the wall clock.
    @Test
    public void schedulerConfig() {
        // RESPONSE_CODEC.get() builds a SchedulerConfigImpl with three priority entries.
        SchedulerConfigImpl config = (SchedulerConfigImpl) PartyPushManager.RESPONSE_CODEC.get();
        assertEquals(3, config.values.size());
        // HIGHEST has a 1000 ms delta, and VERY_LOW adds the DEVICE_IDLE flag.
        assertEquals(1000L, ((ScheduleConfigValue) config.values.get(TransportPriority.HIGHEST)).delta);
        assertEquals(Collections.singleton(ScheduleFlag.DEVICE_IDLE), ((ScheduleConfigValue) config.values.get(TransportPriority.VERY_LOW)).flags);
        // The config's clock tracks the wall clock, staying within a minute of currentTimeMillis.
        assertTrue(Math.abs(config.clock.getTime() - System.currentTimeMillis()) < 60000);
    }

    // Executor lookup, registrar wrapping and the RPC continuation.
    @Test
    public void firebaseGlue() throws Exception {
        Executor executor = Runnable::run;
        // create looks up the executor under the ExecutorQualifier key and wraps it as a coroutine
        // dispatcher.
        Object dispatcher = PartyPushManager.ENVELOPE_HANDLER.create(key -> key.equals(new QualifiedKey(ExecutorQualifier.class, Executor.class)) ? executor : null);
        assertSame(executor, ((ExecutorCoroutineDispatcher) dispatcher).getExecutor());

        // An entry with a name gets its factory wrapped, while an entry without a name passes
        // through as the same object.
        ComponentEntry named = new ComponentEntry("c", Collections.emptySet(), Collections.emptySet(), 0, 0, lookup -> lookup.get(null), Collections.emptySet());
        ComponentEntry unnamed = new ComponentEntry(null, null, null, 0, 0, null, null);
        List out = PartyPushManager.getInstance().emitAll(() -> Arrays.asList(named, unnamed));
        // The wrapped factory still calls the lookup it is given, which here returns made.
        assertEquals("made", ((ComponentEntry) out.get(0)).factory.create(key -> "made"));
        assertSame(unnamed, out.get(1));

        Bundle bundle = new Bundle();
        // A successful task yields its bundle; a failed one becomes an IOException with message
        // SERVICE_NOT_AVAILABLE.
        assertSame(bundle, PartyPushManager.REPLY_HANDLER.onEntry(Tasks.forResult(bundle)));
        try {
            PartyPushManager.REPLY_HANDLER.onEntry(Tasks.forException(new IllegalStateException()));
            fail();
        } catch (IOException e) {
            assertEquals("SERVICE_NOT_AVAILABLE", e.getMessage());
        }
    }

    // Workers by class name; byte ranges, list encoding and the catch-all handler.
    @Test
    public void workerFactoryAndUtilities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkerParameters[] params = new WorkerParameters[1];
        // This factory just captures the WorkerParameters the builder makes and returns null,
        // which provides real parameters for createWorker.
        TestListenableWorkerBuilder.from(context, PartyReplyWorker.class).setWorkerFactory(new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context c, String name, WorkerParameters p) {
                params[0] = p;
                return null;
            }
        }).build();
        // createWorker builds the worker from its class name; a class that is not a
        // ListenableWorker fails with ClassCastException.
        assertTrue(PartyPushManager.getInstance().createWorker(context, PartyReplyWorker.class.getName(), params[0]) instanceof PartyReplyWorker);
        try {
            PartyPushManager.getInstance().createWorker(context, "java.lang.String", params[0]);
            fail();
        } catch (ClassCastException expected) {
        }

        // copyRange takes offset 4 and length 3, which gives bytes 4, 5 and 6.
        assertArrayEquals(new byte[]{4, 5, 6}, PartyPushManager.BINARY_CODEC.copyRange(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, 4, 3));
        String encoded = PartyPushManager.getInstance().serialize(Arrays.asList("a", 1L));
        // serialize writes the list with Java serialization and Base64, so decoding with flags 0
        // (DEFAULT) and reading the object back gives an equal list.
        assertEquals(Arrays.asList("a", 1L), new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, 0))).readObject());
        // answer starts as unset, so the final check shows that success was called with null.
        Object[] answer = {"unset"};
        // TASK_RUNNER answers any method with success(null).
        PartyPushManager.TASK_RUNNER.onMethodCall(new MethodCall("any", null), new MethodResult() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
        assertEquals(null, answer[0]);
    }
}
