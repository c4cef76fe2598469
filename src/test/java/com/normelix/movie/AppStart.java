/*
 * Boots the app under Robolectric in a fixed order. It starts a local PartyServer, registers the
 * startup and auth bridge content providers, and installs Dart-side handlers that log and
 * acknowledge calls on the party and PiP channels. Only then does it build MainActivity. It then
 * plays each line of the calls file: java() turns the JSON argument into Dart-like values,
 * TestDevice.send delivers it, and the reply is awaited while the main looper is idled. Each call
 * and its reply are printed.
 */
package com.normelix.movie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import androidx.startup.InitializationProvider;

import devicekeystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

import partyserver.PartyServer;
import unnamed.EnvelopeException;
import unnamed.FlutterEngine;
import unnamed.MethodCall;
import unnamed.StandardMethodCodec;

/**
 * The start (README): launches MainActivity under Robolectric as Android does, prints the channels
 * it registered, then plays the Dart side for each line of the calls file given by -Dcalls.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    /**
     * Set from the server before any calls line is parsed; java() substitutes it for
     * "$PARTY_BASE".
     */
    private String base;

    @Test
    public void start() throws Exception {
        // Keystore provider and device setup come before any provider or activity is created
        // below.
        AndroidKeyStoreProvider.install();
        TestDevice.debugInstall();
        PartyServer server = new PartyServer();
        base = server.baseUrl();
        // The printed line below gives this user's id 1 and token demo for use in the calls file.
        server.addUser("demo", 1L);
        System.out.println("party server " + base + " (user 1, token demo)");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.normelix.movie.androidx-startup");
        ((ShadowContentProvider) Shadow.extract(Robolectric.setupContentProvider(AuthBridgeProvider.class,
                "com.normelix.movie.auth_bridge"))).setCallingPackage("com.normelix.movie");
        // The device this start plays supports picture-in-picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Handlers go in before the activity is built, so calls MainActivity makes to Dart during
        // setup get a reply.
        for (String channel : new String[]{MainActivity.PARTY_CHANNEL, MainActivity.PIP_CHANNEL}) {
            FlutterEngine.setDartHandler(channel, (message, reply) -> {
                MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message);
                System.out.println("dart <- " + channel + " " + call.method + " " + call.arguments);
                // Every Dart-bound call is answered with a null success envelope.
                reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
            });
        }
        // setup() takes the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        System.out.println("registered " + activity.getMessenger().channels());
        // Without -Dcalls, only start-up and the channel listing run.
        String calls = System.getProperty("calls");
        if (calls != null) {
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                // Limit 3 keeps the JSON argument whole even if it contains spaces: "pip enter
                // {"enabled": true}" splits into pip, enter and the full JSON text.
                String[] parts = line.trim().split("\\s+", 3);
                // A blank line trims and splits to a single empty part, so it is skipped like a #
                // comment line.
                if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                    continue;
                }
                // A line with only a channel and a method sends null arguments.
                Object args = parts.length > 2 ? java(new JSONTokener(parts[2]).nextValue()) : null;
                TestDevice.Reply reply = TestDevice.send(activity, parts[0], parts[1], args);
                // Replies that come from another thread (a copy, a worker) get a moment to arrive.
                for (int i = 0; i < 50 && !reply.answered; i++) {
                    // Up to 50 rounds of 100 ms (about 5 seconds), idling the main looper each
                    // round so replies posted there are delivered.
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("> " + parts[0] + " " + parts[1] + " " + args);
                System.out.println("< " + (reply.answered ? show(reply) : "(no reply yet)"));
            }
        }
        server.stop();
    }

    /**
     * Renders a reply: the NOT_IMPLEMENTED sentinel as notImplemented, a value as success, and the
     * EnvelopeException value() throws as its code, message and details.
     */
    private static String show(TestDevice.Reply reply) {
        try {
            Object value = reply.value();
            return value == TestDevice.NOT_IMPLEMENTED ? "notImplemented" : "success " + value;
        } catch (EnvelopeException e) {
            return "error " + e.code + " " + e.getMessage() + " " + e.details;
        }
    }

    /** JSON as the Dart side's values: maps, lists, numbers, strings, byte arrays. */
    private Object java(Object json) {
        // JSON null becomes Java null.
        if (json == JSONObject.NULL) {
            return null;
        }
        // Only an exact "$PARTY_BASE" string value is replaced, at any depth; map keys are left
        // alone.
        if ("$PARTY_BASE".equals(json)) {
            return base;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(java(((JSONArray) json).opt(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            // An object holding "$bytes" becomes a byte array from that Base64 text; its other
            // members are ignored.
            if (object.has("$bytes")) {
                return Base64.decode(object.optString("$bytes"), Base64.DEFAULT);
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, java(object.opt(key)));
            }
            return map;
        }
        // Numbers, booleans and strings pass through as JSONTokener produced them.
        return json;
    }
}
