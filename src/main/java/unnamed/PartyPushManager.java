/*
 * Collects several unrelated roles behind one type: party notification helpers, a JSON-over-HTTP
 * call, WorkManager scheduling, JSON text codecs for method calls and result envelopes, a
 * transport scheduler config, a worker factory and an encrypted list of retired push tokens. The
 * codecs pair up: encodeMethodCall and decodeMethodCall share the "method"/"args" keys, and
 * encodeSuccessEnvelope and encodeErrorEnvelope emit the one- and three-element arrays that
 * decodeEnvelope reads back. sendHttpRequest takes the base URL and bearer token from a config
 * object and returns the status code with the parsed body. retireToken and removeRetiredToken
 * share the "fcm_token" and "fcm_retired" entries of BackgroundTaskManager.manager's encrypted
 * storage and are synchronized per instance.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.NetworkRequestCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.components.ComponentRegistrar;
import com.normelix.movie.PartyPushRegistrationWorker;
import com.normelix.movie.PartyReplyWorker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PartyPushManager implements MessageCodec, ReplyHandler, BinaryCodec, FlowCollector, TaskRunner, ResponseCodec, EnvelopeHandler, StreamHandler {
    /**
     * Lazily set by getInstance and kept apart from the eight role constants below, so it is a
     * ninth object.
     */
    public static PartyPushManager instance;

    /**
     * The class has no instance fields, so these instances behave alike; each name only marks
     * which interface role a caller uses it for. Synchronized methods lock per object, so two
     * callers exclude each other only when they use the same instance.
     */
    public static final PartyPushManager MESSAGE_CODEC = new PartyPushManager();
    public static final PartyPushManager REPLY_HANDLER = new PartyPushManager();
    public static final PartyPushManager BINARY_CODEC = new PartyPushManager();
    public static final PartyPushManager FLOW_COLLECTOR = new PartyPushManager();
    public static final PartyPushManager TASK_RUNNER = new PartyPushManager();
    public static final PartyPushManager RESPONSE_CODEC = new PartyPushManager();
    public static final PartyPushManager ENVELOPE_HANDLER = new PartyPushManager();
    public static final PartyPushManager STREAM_HANDLER = new PartyPushManager();

    /**
     * All three must hold: the app's own opt-in flag (false until written), the system-wide
     * switch, and on API 33+ the POST_NOTIFICATIONS runtime grant.
     */
    public static boolean arePartyNotificationsEnabled(Context context) {
        // The && chain short-circuits: the preference is read first, and NotificationHelper is
        // built only when the opt-in flag is true.
        return context.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).getBoolean("enabled", false) && new NotificationHelper(context).manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || IntentLauncher.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Synchronized on the class, so two threads racing on the first call still create only one
     * instance.
     */
    public static synchronized PartyPushManager getInstance() {
        PartyPushManager partyPushManager = PartyPushManager.instance;
        if (partyPushManager == null) {
            partyPushManager = new PartyPushManager();
            PartyPushManager.instance = partyPushManager;
        }
        return partyPushManager;
    }

    /**
     * A null stored session is never current. A key missing on both sides still matches, because
     * opt* returns the same default for both.
     */
    public static boolean matchesStoredToken(Context context, JSONObject session) {
        JSONObject stored = BackgroundTaskManager.manager.getSession(context);
        // user_id is compared as a long, and optLong coerces numeric strings, so "5" and 5 count
        // as the same user.
        if (stored == null || stored.optLong("user_id") != session.optLong("user_id") || !ObjectUtils.areEqual(stored.optString("token"), session.optString("token")) || !ObjectUtils.areEqual(stored.optString("receiver"), session.optString("receiver")) || !ObjectUtils.areEqual(stored.optString("app"), session.optString("app"))) {
            return false;
        }
        return true;
    }

    public static void cancelConnectionNotification(Context context) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        // Cancels by a null tag plus id 8215, so only a notification posted under that exact tag
        // and id pair is removed.
        notificationHelper.cancel(null, 8215);
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only from API 26, so the channel is deleted only there.
            PlatformHelpers.deletePartyConnectionChannel(context.getSystemService(NotificationManager.class));
        }
    }

    public static KeyValuePair sendHttpRequest(JSONObject config, String path, JSONObject body, String method) throws IOException, JSONException {
        // getString throws JSONException when "base" is missing, and the exception propagates to
        // the caller.
        String base = config.getString("base");
        // drop trailing '/' characters from the base URL
        int length = base.length();
        while (length > 0 && base.charAt(length - 1) == '/') {
            length--;
        }
        String trimmedBase = base.substring(0, length);
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(trimmedBase + path).openConnection();
        try {
            // Connect and read each time out after 8 seconds, surfacing as an IOException.
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx comes back as its own status code with the
            // error-stream body or "{}".
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setRequestMethod(method);
            // A body is always written, so every call sends body whatever method is.
            httpURLConnection.setDoOutput(true);
            // A missing "token" throws JSONException before anything is sent; the finally block
            // still disconnects.
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + config.getString("token"));
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            Charset charset;
            try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
                String requestText = body.toString();
                // Set inside the try-with-resources and reused below to decode the response as
                // UTF-8.
                charset = StandardCharsets.UTF_8;
                byte[] bytes = requestText.getBytes(charset);
                outputStream.write(bytes);
            }
            int responseCode = httpURLConnection.getResponseCode();
            // Only 2xx reads the normal stream; any other status reads the error stream, which can
            // be null when the server sent no body.
            InputStream responseStream = 200 <= responseCode && responseCode < 300 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
            String textBody = "{}";
            if (responseStream != null) {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream, charset), 8192)) {
                    textBody = TextStreamsKt.readText(bufferedReader);
                }
            }
            JSONObject responseBody;
            // A body that is not a JSON object, such as HTML or an empty string, becomes an empty
            // JSONObject, so callers must rely on the status code.
            try {
                responseBody = new JSONObject(textBody);
            } catch (Exception unused) {
                responseBody = new JSONObject();
            }
            return new KeyValuePair(Integer.valueOf(responseCode), responseBody);
        } finally {
            // Runs on every path, including timeouts and parse failures.
            httpURLConnection.disconnect();
        }
    }

    public static void schedulePushRegistration(Context context) {
        // The connection notification is dismissed before registration is queued.
        cancelConnectionNotification(context);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PartyPushRegistrationWorker.class);
        LinkedHashSet set = new LinkedHashSet<>();
        NetworkRequestCompat networkRequest = new NetworkRequestCompat(null);
        Set triggers = CollectionUtils.toSet(set);
        NetworkType networkType = NetworkType.CONNECTED;
        // The only requirement is a connected network: no charging, idle, battery or storage
        // condition, and an empty trigger set.
        Constraints constraints = new Constraints(networkRequest, networkType, false, false, false, false, -1L, -1L, triggers);
        builder.setConstraints(constraints);
        builder.setInitialDelay(30L, TimeUnit.SECONDS);
        OneTimeWorkRequest request = builder.build();
        // With APPEND_OR_REPLACE, a new request runs after pending work under this name, or
        // replaces that chain if it failed or was cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork("mbn_party_push_registration", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /**
     * Unlike schedulePushRegistration, this leaves the connection notification in place.
     */
    public static void schedulePartyReplies(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PartyReplyWorker.class);
        LinkedHashSet set = new LinkedHashSet<>();
        NetworkRequestCompat networkRequest = new NetworkRequestCompat(null);
        Set triggers = CollectionUtils.toSet(set);
        NetworkType networkType = NetworkType.CONNECTED;
        Constraints constraints = new Constraints(networkRequest, networkType, false, false, false, false, -1L, -1L, triggers);
        builder.setConstraints(constraints);
        // Expedited work is requested only on API 31+. WorkManager rejects a delayed expedited
        // request, so the delay applies only below API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            // expedited, falling back to regular work when out of quota
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        } else {
            builder.setInitialDelay(15L, TimeUnit.SECONDS);
        }
        // Same unique-work policy as registration, under its own name, so the two queues never
        // block each other.
        WorkManager.getInstance(context).enqueueUniqueWork("mbn_party_replies", ExistingWorkPolicy.APPEND_OR_REPLACE, builder.build());
    }

    /**
     * An offset past the array end throws ArrayIndexOutOfBoundsException; a negative length makes
     * the end smaller than the start, and copyOfRange then throws IllegalArgumentException.
     */
    @Override
    public byte[] copyRange(byte[] bytes, int offset, int length) {
        // length is a count, not an end index: copyRange(b, 4, 3) returns b[4..6]. If offset + length
        // runs past the array, the copy is padded with zeros.
        return Arrays.copyOfRange(bytes, offset, length + offset);
    }

    @Override
    public Object onEntry(Task result) throws IOException {
        // On failure the original exception is kept as the cause. The debug line is logged only
        // when the "Rpc" tag allows DEBUG.
        if (result.isSuccessful()) {
            // The successful result is cast to Bundle, so any other result type throws
            // ClassCastException here.
            return (Bundle) result.getResult();
        }
        if (Log.isLoggable("Rpc", Log.DEBUG)) {
            Log.d("Rpc", "Error making request: " + result.getException());
        }
        throw new IOException("SERVICE_NOT_AVAILABLE", result.getException());
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        // A success is a one-element array [result], the exact shape decodeEnvelope returns as a
        // plain value.
        JSONArray envelope = new JSONArray().put(MathUtils.wrap(result));
        if (envelope == null) {
            return null;
        }
        // The array's JSON text is handed to TextMessageCodec to become the message bytes.
        Object wrapped = MathUtils.wrap(envelope);
        if (wrapped instanceof String) {
            return TextMessageCodec.encodeMessage(JSONObject.quote((String) wrapped));
        }
        return TextMessageCodec.encodeMessage(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        try {
            // When the arguments wrap to null, JSONObject.put drops the "args" key, and
            // decodeMethodCall's opt then yields null again, so null arguments round-trip.
            JSONObject call = new JSONObject();
            call.put("method", methodCall.method);
            call.put("args", MathUtils.wrap(methodCall.arguments));
            Object wrapped = MathUtils.wrap(call);
            if (wrapped instanceof String) {
                return TextMessageCodec.encodeMessage(JSONObject.quote((String) wrapped));
            }
            return TextMessageCodec.encodeMessage(wrapped.toString());
        } catch (JSONException e) {
            // Any JSONException while building the object reaches the caller as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeErrorWithStacktrace(String message, String stackTrace) {
        // Builds a four-element array ["error", message, null, stackTrace]. decodeEnvelope in this
        // class accepts only lengths 1 and 3, so it reports this form as "Invalid envelope".
        JSONArray envelope = new JSONArray().put("error").put(MathUtils.wrap(message)).put(JSONObject.NULL).put(MathUtils.wrap(stackTrace));
        if (envelope == null) {
            return null;
        }
        Object wrapped = MathUtils.wrap(envelope);
        if (wrapped instanceof String) {
            return TextMessageCodec.encodeMessage(JSONObject.quote((String) wrapped));
        }
        return TextMessageCodec.encodeMessage(wrapped.toString());
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object data) {
        // Builds [code, message, data], which decodeEnvelope turns back into an EnvelopeException
        // with the same three parts.
        JSONArray envelope = new JSONArray().put(code).put(MathUtils.wrap(message)).put(MathUtils.wrap(data));
        if (envelope == null) {
            return null;
        }
        Object wrapped = MathUtils.wrap(envelope);
        if (wrapped instanceof String) {
            return TextMessageCodec.encodeMessage(JSONObject.quote((String) wrapped));
        }
        return TextMessageCodec.encodeMessage(wrapped.toString());
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            Object decoded;
            // A null message decodes to null, which fails the instanceof test below and throws
            // "Invalid method call: null".
            if (message == null) {
                decoded = null;
            } else {
                String text = TextMessageCodec.decodeMessage(message);
                JSONTokener tokener = new JSONTokener(text);
                try {
                    decoded = tokener.nextValue();
                    // Text after the first value is rejected, so "{} x" fails even though "{}"
                    // alone parses.
                    if (tokener.more()) {
                        throw new IllegalArgumentException("Invalid JSON");
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Invalid JSON", e);
                }
            }
            if (decoded instanceof JSONObject) {
                // get throws JSONException when "method" is absent; the outer catch rethrows it as
                // "Invalid JSON".
                Object method = ((JSONObject) decoded).get("method");
                Object arguments = ((JSONObject) decoded).opt("args");
                // An explicit JSON null for "args" becomes Java null, matching the case where the
                // key is absent.
                if (arguments == JSONObject.NULL) {
                    arguments = null;
                }
                // A non-string method, such as 3, falls through to "Invalid method call".
                if (method instanceof String) {
                    return new MethodCall((String) method, arguments);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + decoded);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public Object get() {
        BackgroundTaskManager taskManager = new BackgroundTaskManager(29);
        HashMap map = new HashMap<>();
        // Collections.EMPTY_SET is never null, so each null check below passes and control reaches
        // the priority count check.
        Set set = Collections.EMPTY_SET;
        if (set != null) {
            // DEFAULT gets 30000 ms (30 s) and 86400000 ms (24 h) with no flags.
            ScheduleConfigValue defaultValue = new ScheduleConfigValue(30000L, 86400000L, set);
            map.put(TransportPriority.DEFAULT, defaultValue);
            if (set != null) {
                // HIGHEST gets 1000 ms (1 s) and the same 24 h.
                ScheduleConfigValue highestValue = new ScheduleConfigValue(1000L, 86400000L, set);
                map.put(TransportPriority.HIGHEST, highestValue);
                if (set != null) {
                    ScheduleFlag[] flags = {ScheduleFlag.DEVICE_IDLE};
                    Set idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(flags)));
                    if (idleFlags != null) {
                        // VERY_LOW gets 24 h for both values and requires the DEVICE_IDLE flag.
                        ScheduleConfigValue veryLowValue = new ScheduleConfigValue(86400000L, 86400000L, idleFlags);
                        map.put(TransportPriority.VERY_LOW, veryLowValue);
                        // The map holds three keys, so a config is returned only if
                        // TransportPriority declares at most three values; otherwise the error is
                        // reported and null is returned.
                        if (map.keySet().size() >= TransportPriority.values().length) {
                            new HashMap<>();
                            return new SchedulerConfigImpl(taskManager, map);
                        }
                        ErrorReporter.illegalState("Not all priorities have been configured");
                        return null;
                    }
                    ErrorReporter.nullValue("Null flags");
                    return null;
                }
                ErrorReporter.nullValue("Null flags");
                return null;
            }
            ErrorReporter.nullValue("Null flags");
            return null;
        }
        ErrorReporter.nullValue("Null flags");
        return null;
    }

    @Override
    public Object decodeEnvelope(ByteBuffer message) {
        try {
            Object decoded;
            // Unlike decodeMethodCall, there is no null check before decoding the message.
            String text = TextMessageCodec.decodeMessage(message);
            JSONTokener tokener = new JSONTokener(text);
            try {
                decoded = tokener.nextValue();
                if (tokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON", e);
            }
            // A one-element array is a success: "[42]" returns 42, and "[null]" returns Java null.
            if ((decoded instanceof JSONArray) && ((JSONArray) decoded).length() == 1) {
                Object value = ((JSONArray) decoded).opt(0);
                if (value == JSONObject.NULL) {
                    return null;
                }
                return value;
            }
            // Example: ["E1","bad",{"x":1}] throws EnvelopeException("E1", "bad", {"x":1}). A JSON
            // null or a number as the code fails the String test.
            if ((decoded instanceof JSONArray) && ((JSONArray) decoded).length() == 3) {
                Object code = ((JSONArray) decoded).get(0);
                Object rawErrorMessage = ((JSONArray) decoded).opt(1);
                Object errorMessage = rawErrorMessage == JSONObject.NULL ? null : rawErrorMessage;
                Object rawDetails = ((JSONArray) decoded).opt(2);
                Object details = rawDetails != JSONObject.NULL ? rawDetails : null;
                if (code instanceof String && (errorMessage == null || errorMessage instanceof String)) {
                    throw new EnvelopeException((String) code, (String) errorMessage, details);
                }
            }
            // Any other shape, such as "{}", a two-element array, or a three-element array whose
            // message is a number, ends here.
            throw new IllegalArgumentException("Invalid envelope: " + decoded);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public Object create(ComponentLookup container) {
        // Fetches the Executor registered under the ExecutorQualifier key and returns what
        // IntentLauncher.asDispatcher builds from it.
        Object executor = container.get(new QualifiedKey(ExecutorQualifier.class, Executor.class));
        return IntentLauncher.asDispatcher((Executor) executor);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        // Every call succeeds with a null result, whatever the method name or arguments.
        methodResult.success(null);
    }

    /**
     * The class must extend ListenableWorker and have an accessible (Context, WorkerParameters)
     * constructor. Failures are logged and then rethrown unchanged.
     */
    public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<? extends ListenableWorker> workerClass;
        try {
            // asSubclass throws ClassCastException for a class that is not a ListenableWorker;
            // like ClassNotFoundException, it is logged and rethrown unchanged.
            workerClass = Class.forName(workerClassName).asSubclass(ListenableWorker.class);
        } catch (Throwable th) {
            androidx.work.Logger.get().error(androidx.work.Logger.tagWithPrefix("WorkerFactory"), "Invalid class: ".concat(workerClassName), th);
            throw th;
        }
        ListenableWorker listenableWorker;
        try {
            listenableWorker = workerClass.getDeclaredConstructor(Context.class, WorkerParameters.class).newInstance(appContext, workerParameters);
        } catch (Throwable th) {
            androidx.work.Logger.get().error(androidx.work.Logger.tagWithPrefix("WorkerFactory"), "Could not instantiate " + workerClassName, th);
            throw th;
        }
        // isUsed reports a worker that has already been started, so the factory refuses to hand
        // the same object out again.
        if (listenableWorker.isUsed()) {
            throw new IllegalStateException("WorkerFactory (" + getClass().getName() + ") returned an instance of a ListenableWorker (" + workerClassName + ") which has already been invoked. createWorker() must always return a new instance of a ListenableWorker.");
        }
        return listenableWorker;
    }

    /**
     * Every element must be Serializable, or writeObject throws NotSerializableException. DEFAULT
     * inserts line breaks every 76 characters and a trailing newline.
     */
    public String serialize(List list) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        // The whole list is written as one object graph.
        objectOutputStream.writeObject(list);
        objectOutputStream.flush();
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onStartup() {
    }

    @Override
    public void onEvent(int event, Object value) {
    }

    public List emitAll(ComponentRegistrar componentRegistrar) {
        ComponentEntry entry;
        ArrayList entries = new ArrayList();
        // Order is kept. Entries with a name are rebuilt with the same fields except the factory,
        // which becomes a WrappedFactory over the name and the original entry; unnamed entries are
        // passed through as the same object.
        for (ComponentEntry componentEntry : (List<ComponentEntry>) componentRegistrar.getComponents()) {
            String name = componentEntry.name;
            if (name != null) {
                entry = new ComponentEntry(name, componentEntry.providedTypes, componentEntry.dependencies, componentEntry.instantiation, componentEntry.type, new WrappedFactory(0, name, componentEntry), componentEntry.publishedEvents);
            } else {
                entry = componentEntry;
            }
            entries.add(entry);
        }
        return entries;
    }

    public synchronized void removeRetiredToken(Context context, String invalidToken) throws JSONException {
        // A missing list is treated as empty.
        String stored = BackgroundTaskManager.manager.readEncrypted(context, "fcm_retired");
        if (stored == null) {
            stored = "[]";
        }
        JSONArray retired = new JSONArray(stored);
        JSONArray remaining = new JSONArray();
        int length = retired.length();
        for (int i = 0; i < length; i++) {
            // Matches by comparing each entry's full JSON text to invalidToken, so the argument
            // must equal the stored object's toString, key order included. Every match is removed;
            // other entries keep their order. An element that is not an object makes getJSONObject
            // throw.
            if (!ObjectUtils.areEqual(retired.getJSONObject(i).toString(), invalidToken)) {
                remaining.put(retired.getJSONObject(i));
            }
        }
        // Rewritten even when nothing matched.
        BackgroundTaskManager.manager.writeEncrypted(context, "fcm_retired", remaining.toString());
    }

    /**
     * Does nothing when session is null or no current "fcm_token" is stored. The toString round
     * trip adds the token to a copy, leaving the caller's object unchanged.
     */
    public synchronized void retireToken(Context context, JSONObject session) throws JSONException {
        if (session == null) {
            return;
        }
        BackgroundTaskManager backgroundTaskManager = BackgroundTaskManager.manager;
        String token = backgroundTaskManager.readEncrypted(context, "fcm_token");
        if (token == null) {
            return;
        }
        String stored = backgroundTaskManager.readEncrypted(context, "fcm_retired");
        JSONArray retired = new JSONArray(stored == null ? "[]" : stored);
        // keep at most 30 retired entries
        if (retired.length() >= 30) {
            retired.remove(0);
        }
        // The copy gets the current "fcm_token", replacing any value under that key in the
        // session.
        retired.put(new JSONObject(session.toString()).put("fcm_token", token));
        backgroundTaskManager.writeEncrypted(context, "fcm_retired", retired.toString());
    }
}
