/*
 * Sets up and tears down device state for Robolectric tests, and lets those tests act as the Dart
 * side of the app's method channels. start installs the keystore provider, marks the app
 * debuggable and initialises WorkManager with a synchronous executor. stop closes the work
 * database, clears the WorkManager delegate and removes the provider. send encodes a MethodCall
 * with StandardMethodCodec onto com.normelix.movie/<channel>; Reply collects the raw answer, and
 * call decodes it.
 */
package com.normelix.movie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import devicekeystore.AndroidKeyStoreProvider;

import java.nio.ByteBuffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.BinaryReply;
import unnamed.MethodCall;
import unnamed.StandardMethodCodec;

/** The device's part in tests: keystore, WorkManager, launching MainActivity, Dart-side calls. */
public final class TestDevice {
    /** The reply of a call the platform answered with notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object();

    public static Context start() {
        AndroidKeyStoreProvider.install();
        Context context = debugInstall();
        // SynchronousExecutor runs WorkManager's internal work on the calling thread, so an
        // enqueue or a state change shows up as soon as the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder()
                .setExecutor(new SynchronousExecutor()).setMinimumLoggingLevel(Log.DEBUG).build());
        return context;
    }

    /** Marks the installed app as a debug build, as a debug install on a device is. */
    public static Context debugInstall() {
        Context context = RuntimeEnvironment.getApplication();
        // The |= keeps the existing flags and only adds FLAG_DEBUGGABLE.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        return context;
    }

    public static void stop() {
        WorkManagerTestInitHelper.closeWorkDatabase();
        // Clearing the delegate means the next start installs a new test WorkManager instead of
        // reusing this one.
        WorkManagerImpl.setDelegate(null);
        AndroidKeyStoreProvider.uninstall();
    }

    public static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its channels are
        // registered before a test calls them.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** One call as the Dart side sends it; answered is false until the platform replies. */
    public static Reply send(MainActivity activity, String channel, String method, Object args) {
        Reply reply = new Reply();
        // The channel name is the package prefix plus the short name: for example,
        // party_notifications becomes com.normelix.movie/party_notifications.
        activity.getMessenger().sendFromDart("com.normelix.movie/" + channel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, args)), reply);
        // Idling runs the main-thread handler before returning; a handler that defers its reply
        // leaves answered false.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** The decoded reply; an error reply throws unnamed.EnvelopeException. */
    public static Object call(MainActivity activity, String channel, String method, Object args) {
        return send(activity, channel, method, args).value();
    }

    public static final class Reply implements BinaryReply {
        public boolean answered;
        public ByteBuffer raw;

        @Override
        public void reply(ByteBuffer reply) {
            answered = true;
            raw = reply;
        }

        public Object value() {
            shadowOf(Looper.getMainLooper()).idle();
            // An unanswered call fails here instead of returning a stale or empty value.
            if (!answered) {
                throw new AssertionError("no reply");
            }
            // A null buffer is how notImplemented arrives, so it maps to the sentinel; otherwise
            // decodeEnvelope returns the success value or throws for an error envelope.
            return raw == null ? NOT_IMPLEMENTED : StandardMethodCodec.INSTANCE.decodeEnvelope(raw);
        }
    }
}
