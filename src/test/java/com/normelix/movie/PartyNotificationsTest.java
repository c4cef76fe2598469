/*
 * Drives the party-notification channel end to end under Robolectric. Dart-side calls go through
 * TestDevice into MainActivity, and a push is delivered by starting PartyMessagingService with an
 * intent. The WorkManager jobs that follow are run by hand through the test driver. A local
 * PartyServer seeded in setUp records subscriptions, messages and receipts for the tests to assert
 * on. State shared across calls lives in BackgroundTaskManager.manager's encrypted preferences and
 * the static BackgroundTaskManager.flag. Most tests must call signIn, which runs enable and then
 * configure, before anything that needs a session.
 */
package com.normelix.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import partyserver.PartyServer;
import unnamed.BackgroundTaskManager;
import unnamed.EnvelopeException;

/** The party-notification jobs as Dart, a push, a notification and WorkManager drive them. */
@RunWith(RobolectricTestRunner.class)
public final class PartyNotificationsTest {
    private Context ctx;
    /**
     * A new server is created for each test, and tearDown stops it, so users, rooms and messages
     * never carry over.
     */
    private PartyServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        ctx = TestDevice.start();
        server = new PartyServer();
        // User 7 holds token t1, and the tests sign in as 7, so a push addressed to user 8 is
        // expected to be dropped.
        server.addUser("t1", 7);
        server.addRoom("r1", "Room", 7L, 9L);
        // Granting POST_NOTIFICATIONS before launch lets enable answer at once;
        // enableAsksPermissionThenDisable denies it again to test the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity = TestDevice.launch();
    }

    @After
    public void tearDown() {
        // The flag is static, so a foreground value set by one test would leak into later tests in
        // the same process without this reset.
        BackgroundTaskManager.flag = false;
        server.stop();
        TestDevice.stop();
    }

    /**
     * Returns a decoded call on the party_notifications channel; an error envelope surfaces as
     * EnvelopeException thrown from TestDevice.call.
     */
    private Object party(String method, Object args) {
        return TestDevice.call(activity, "party_notifications", method, args);
    }

    /**
     * The cursor starts at 0, which is the value the registration test later expects the server to
     * hold.
     */
    private Map<String, Object> config(String base, String token, long user) {
        Map<String, Object> map = new HashMap<>();
        map.put("base", base);
        map.put("token", token);
        map.put("app", "movie");
        map.put("receiver", "phone");
        map.put("user_id", user);
        map.put("cursor", 0L);
        return map;
    }

    /**
     * Enable must answer true before configure runs; configure answers null on success and throws
     * on a refused base.
     */
    private void signIn(String token, long user) {
        assertEquals(true, party("enable", null));
        assertNull(party("configure", config(server.baseUrl(), token, user)));
    }

    /** Runs every queued work of the unique name off the main thread, as WorkManager would. */
    private List<WorkInfo> run(String name) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        // Three passes run work that earlier runs enqueued under the same unique name, up to three
        // rounds deep; anything enqueued after the last pass stays ENQUEUED.
        for (int round = 0; round < 3; round++) {
            for (WorkInfo info : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    // The worker is released on a separate thread, and join waits for it to finish
                    // before the next WorkInfo is handled.
                    Thread thread = new Thread(() -> {
                        driver.setAllConstraintsMet(info.getId());
                        driver.setInitialDelayMet(info.getId());
                    });
                    thread.start();
                    thread.join();
                }
            }
        }
        // Idling the main looper delivers anything the workers posted to the main thread before
        // their states are read.
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get();
    }

    /**
     * Reads what the shadow NotificationManager holds right now, so a cancelAll in a test empties
     * the result.
     */
    private Notification[] shown() {
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().toArray(new Notification[0]);
    }

    /**
     * Every extra is sent as a string; expires is in epoch milliseconds because the tests derive
     * it from System.currentTimeMillis.
     */
    private void push(long id, long expires, long user) {
        Intent intent = new Intent().putExtra("id", "" + id).putExtra("expires", "" + expires).putExtra("user_id", "" + user).putExtra("app", "movie").putExtra("receiver", "phone");
        Robolectric.buildService(PartyMessagingService.class, intent).create().startCommand(0, 1);
    }

    // Sign in stores the session encrypted and registers the token; a new token retires the old one.
    @Test
    public void signInRegistersAndNewTokenRetiresOld() throws Exception {
        signIn("t1", 7);
        // The session lives in the party_notifications_v1 preferences; a non-empty value with no
        // brace shows it is not stored as plain JSON.
        String raw = ctx.getSharedPreferences("party_notifications_v1", 0).getString("session", "");
        assertFalse(raw.isEmpty() || raw.contains("{"));
        // getSession decrypts the stored value, so reading t1 back proves the encrypt and decrypt
        // round trip.
        assertEquals("t1", BackgroundTaskManager.manager.getSession(ctx).getString("token"));
        run("mbn_party_push_registration");
        List<JSONObject> subs = server.getSubscriptions();
        assertEquals(1, subs.size());
        assertEquals(7, subs.get(0).getLong("user_id"));
        // A cursor of 0 and foreground false come from config's starting cursor and the flag's
        // default.
        assertEquals(0, subs.get(0).getLong("cursor"));
        assertFalse(subs.get(0).getBoolean("foreground"));
        String token = subs.get(0).getString("token");

        server.addUser("t2", 8);
        // Reconfiguring as user 8 with token t2 must replace the subscription, not add one: a
        // single entry remains with the new user id and the same push token, and the retired list
        // ends empty.
        party("configure", config(server.baseUrl(), "t2", 8));
        run("mbn_party_push_registration");
        subs = server.getSubscriptions();
        assertEquals(1, subs.size());
        assertEquals(8, subs.get(0).getLong("user_id"));
        assertEquals(token, subs.get(0).getString("token"));
        assertEquals("[]", BackgroundTaskManager.manager.readEncrypted(ctx, "fcm_retired"));
    }

    // Errors: an http base to another host is refused; sign-out drops a retired token the server rejects for good.
    @Test
    public void refusedBaseAndSignOut() throws Exception {
        try {
            // An http base on another host is refused with error code party_notifications, and the
            // refused call saves no session.
            party("configure", config("http://example.com", "t1", 7));
            throw new AssertionError("accepted");
        } catch (EnvelopeException e) {
            assertEquals("party_notifications", e.code);
        }
        assertNull(BackgroundTaskManager.manager.getSession(ctx));

        signIn("t1", 7);
        run("mbn_party_push_registration");
        // The server now knows t1 as another user, so the retired token's DELETE gets a final 404.
        server.addUser("t1", 99);
        // A notification posted under tag mbn_party should be cleared by sign-out, which the zero
        // count from shown() checks.
        ctx.getSystemService(NotificationManager.class).notify("mbn_party", 3, new Notification.Builder(ctx, "x").setSmallIcon(R.drawable.ic_party_notification).build());
        // Calling configure with null signs out.
        assertNull(party("configure", null));
        assertEquals(0, shown().length);
        // Every registration job succeeds even though the DELETE got a final 404, because the
        // rejected retired token is dropped instead of retried.
        for (WorkInfo info : run("mbn_party_push_registration")) {
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        }
        assertEquals("[]", BackgroundTaskManager.manager.readEncrypted(ctx, "fcm_retired"));
        assertEquals(1, server.getSubscriptions().size());
        assertNull(BackgroundTaskManager.manager.getSession(ctx));
    }

    // Enable asks for POST_NOTIFICATIONS and answers after the result; disable turns it off.
    @Test
    public void enableAsksPermissionThenDisable() {
        // Denying the permission here forces the request path, even though setUp granted it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(false, party("enabled", null));
        TestDevice.Reply reply = TestDevice.send(activity, "party_notifications", "enable", null);
        // While the permission is missing, enable holds back its reply until the permission result
        // arrives.
        assertFalse(reply.answered);
        assertEquals(8216, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The result arrives with the request code from the previous check and PERMISSION_GRANTED
        // (0), which completes the pending enable reply.
        activity.onRequestPermissionsResult(8216, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        // value() idles the main looper again before reading, so a reply posted after the
        // permission result is seen.
        assertEquals(true, reply.value());
        assertEquals(true, party("enabled", null));
        assertNull(party("disable", null));
        assertEquals(false, party("enabled", null));
    }

    // The cursor only grows; foreground sets the shared flag.
    @Test
    public void cursorAndForeground() {
        // With no sign-in yet, there is no cursor value at all.
        assertNull(party("cursorValue", null));
        signIn("t1", 7);
        party("cursor", 12L);
        // 4 is below 12, so it is ignored: sending 12 then 4 leaves the cursor at 12.
        party("cursor", 4L);
        assertEquals(12L, party("cursorValue", null));
        party("foreground", true);
        assertTrue(BackgroundTaskManager.flag);
        // Passing null clears the flag, the same as passing false.
        party("foreground", null);
        assertFalse(BackgroundTaskManager.flag);
    }

    // A push is claimed, shown once, reported and its tap opens the room; expired and foreign pushes are dropped.
    @Test
    public void pushShownOnceAndTapOpensRoom() throws Exception {
        signIn("t1", 7);
        long id = server.addMessage("r1", 9, "movie", "hello");
        // later is one minute ahead. The first push expired a millisecond ago and the second is
        // for user 8, not the signed-in 7, so neither is shown or reported as received.
        long later = System.currentTimeMillis() + 60000;
        push(id, System.currentTimeMillis() - 1, 7);
        // Each push runs as its own unique work, named from the message id.
        run("mbn_party_push_" + id);
        push(id, later, 8);
        run("mbn_party_push_" + id);
        assertEquals(0, shown().length);
        assertFalse(server.getNotification(7, id).getBoolean("received"));

        push(id, later, 7);
        run("mbn_party_push_" + id);
        Notification[] shown = shown();
        assertEquals(1, shown.length);
        assertEquals("hello", shown[0].extras.getString(Notification.EXTRA_TEXT));
        assertTrue(server.getNotification(7, id).getBoolean("received"));
        // Showing the message raises the cursor to that message's id.
        assertEquals(id, party("cursorValue", null));

        // After cancelAll, a second push of the same id shows nothing, so a message is claimed
        // once even after its notification is gone.
        ctx.getSystemService(NotificationManager.class).cancelAll();
        push(id, later, 7);
        run("mbn_party_push_" + id);
        assertEquals(0, shown().length);

        // shown still holds the array taken before cancelAll, so its content intent belongs to the
        // notification that was displayed.
        Intent tap = shadowOf(shown[0].contentIntent).getSavedIntent();
        MainActivity opened = TestDevice.launch(tap);
        // takeOpen hands out the room and message once; the second call returns null.
        Map open = (Map) TestDevice.call(opened, "party_notifications", "takeOpen", null);
        assertEquals("r1", open.get("room_id"));
        assertEquals(id, open.get("message_id"));
        assertNull(TestDevice.call(opened, "party_notifications", "takeOpen", null));
    }

    /**
     * Fills the intent with a RemoteInput result under the key reply, as an inline reply does,
     * then idles so the receiver runs.
     */
    private void reply(PendingIntent intent, String text) throws Exception {
        Bundle results = new Bundle();
        results.putCharSequence("reply", text);
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply").build()}, fill, results);
        intent.send(ctx, 0, fill);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the receiver's thread to queue the reply worker for the n-th time. */
    private void queued(int n) throws Exception {
        // Polls at most 100 times at 20 ms each, about two seconds, and returns without failing if
        // the count is never reached; the asserts that follow catch that.
        for (int i = 0; i < 100 && WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("mbn_party_replies").get().size() < n; i++) {
            Thread.sleep(20);
        }
    }

    // An inline reply is queued, posted to the room and its notification cleared; blank and over-long text is dropped;
    // a reply the server refuses for good is dropped with a notice.
    @Test
    public void inlineReply() throws Exception {
        signIn("t1", 7);
        long id = server.addMessage("r1", 9, "movie", "hello");
        push(id, System.currentTimeMillis() + 60000, 7);
        run("mbn_party_push_" + id);
        PendingIntent replyIntent = shown()[0].actions[0].actionIntent;
        // Whitespace-only text and 4001 characters are both dropped before anything is queued,
        // which the empty unique-work list checks.
        reply(replyIntent, "   ");
        reply(replyIntent, new String(new char[4001]).replace('\0', 'a'));
        assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("mbn_party_replies").get().isEmpty());

        // Surrounding spaces are trimmed, so the server receives ok.
        reply(replyIntent, " ok ");
        queued(1);
        run("mbn_party_replies");
        // Index 1 is the reply, because addMessage put the original hello at index 0.
        JSONObject sent = server.getMessages().get(1);
        assertEquals("ok", sent.getString("body"));
        assertEquals(id, sent.getLong("reply_to"));
        assertEquals(7, sent.getLong("user_id"));
        assertEquals(0, shown().length);
        // The encrypted replies queue is empty again once the post succeeds.
        assertEquals("[]", BackgroundTaskManager.manager.readEncrypted(ctx, "replies"));

        // Re-adding r1 with changed values makes the server refuse the next reply.
        server.addRoom("r1", "Room", 9L);
        reply(replyIntent, "again");
        queued(2);
        run("mbn_party_replies");
        // Still two messages: the refused reply was not posted, and the empty queue below shows it
        // was dropped, not kept for a retry.
        assertEquals(2, server.getMessages().size());
        assertEquals("[]", BackgroundTaskManager.manager.readEncrypted(ctx, "replies"));
        // The notice replaces the notification with one that has no actions, so no further inline
        // reply is offered.
        assertNull(shown()[0].actions);
    }

    // The reply queue is encrypted, holds at most 30 and removes by nonce.
    @Test
    public void replyQueue() throws Exception {
        // Thirty entries fill the queue, so the thirty-first add throws IllegalStateException.
        for (int i = 0; i < 30; i++) {
            BackgroundTaskManager.manager.addReply(ctx, new JSONObject().put("nonce", "n" + i));
        }
        try {
            BackgroundTaskManager.manager.addReply(ctx, new JSONObject().put("nonce", "x"));
            throw new AssertionError("31 queued");
        } catch (IllegalStateException expected) {
        }
        // Removal matches on nonce and keeps the rest in order, so n1 moves to the front.
        BackgroundTaskManager.manager.removeReply(ctx, "n0");
        JSONArray left = new JSONArray(BackgroundTaskManager.manager.readEncrypted(ctx, "replies"));
        assertEquals(29, left.length());
        assertEquals("n1", left.getJSONObject(0).getString("nonce"));
        // Stored as Base64 ciphertext, never as the JSON text.
        assertFalse(ctx.getSharedPreferences("party_notifications_v1", 0).getString("replies", "[").contains("["));
    }
}
