package unnamed;

import android.app.NotificationManager;
import android.content.Context;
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
import java.net.URLConnection;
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

/**
 * Holds no instance fields, so each role constant below behaves the same; the constants only name
 * which interface a caller goes through.
 */
public final class PartyPushManager implements MessageCodec, ReplyHandler, BinaryCodec, FlowCollector, TaskRunner, ResponseCodec, EnvelopeHandler, StreamHandler {
    public static PartyPushManager instance;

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
     * switch, and on API 33+ the POST_NOTIFICATIONS runtime grant (0 is PERMISSION_GRANTED).
     */
    public static boolean arePartyNotificationsEnabled(Context context) {
        Context context2 = context;
        return context2.getSharedPreferences("party_notifications_v1", 0).getBoolean("enabled", false) && new NotificationHelper(context2).manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || IntentLauncher.checkSelfPermission(context2, "android.permission.POST_NOTIFICATIONS") == 0);
    }

    /**
     * Created lazily under the class lock; it is a separate object from the role constants, so
     * synchronized methods called through it do not exclude calls made through them.
     */
    public static synchronized PartyPushManager getInstance() {
        PartyPushManager partyPushManager;
        partyPushManager = PartyPushManager.instance;
        if (partyPushManager == null) {
            partyPushManager = new PartyPushManager();
            PartyPushManager.instance = partyPushManager;
        }
        return partyPushManager;
    }

    /**
     * A null stored cursor is never current. A key missing on both sides still matches, because
     * opt* returns the same default for both.
     */
    public static boolean matchesStoredToken(Context context, JSONObject jSONObject) {
        JSONObject cursor = BackgroundTaskManager.manager.getSession(context);
        if (cursor == null || cursor.optLong("user_id") != jSONObject.optLong("user_id") || !ObjectUtils.areEqual(cursor.optString("token"), jSONObject.optString("token")) || !ObjectUtils.areEqual(cursor.optString("receiver"), jSONObject.optString("receiver")) || !ObjectUtils.areEqual(cursor.optString("app"), jSONObject.optString("app"))) {
            return false;
        }
        return true;
    }

    /**
     * Cancels the untagged notification with id 8215; channel cleanup runs only on API 26+, where
     * channels exist.
     */
    public static void cancelConnectionNotification(Context context) {
        NotificationHelper notificationHelper = new NotificationHelper(context);
        notificationHelper.cancel(null, 8215);
        if (Build.VERSION.SDK_INT >= 26) {
            PlatformHelpers.deletePartyConnectionChannel(context.getSystemService(NotificationManager.class));
        }
    }

    /**
     * Throws JSONException when the config lacks "base" or "token". Redirects are not followed, so
     * a 3xx status comes back as-is with its body.
     */
    public static KeyValuePair sendHttpRequest(JSONObject jSONObject, String str, JSONObject jSONObject2, String str2) throws IOException, JSONException {
        String string = jSONObject.getString("base");
        // drop trailing '/' characters from the base URL
        int length = string.length();
        while (length > 0 && string.charAt(length - 1) == '/') {
            length--;
        }
        String string2 = string.substring(0, length);
        URLConnection uRLConnectionOpenConnection = new URL(string2 + str).openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) uRLConnectionOpenConnection;
        try {
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setRequestMethod(str2);
            // A body is always written, so every call sends jSONObject2 whatever str2 is.
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + jSONObject.getString("token"));
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Declared outside the try so the response is decoded with the same charset used for
            // the request body.
            Charset charset;
            try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
                String string3 = jSONObject2.toString();
                charset = StandardCharsets.UTF_8;
                byte[] bytes = string3.getBytes(charset);
                outputStream.write(bytes);
            }
            int responseCode = httpURLConnection.getResponseCode();
            // The error stream can be null when the server sends no body; the "{}" default covers
            // that.
            InputStream responseStream = 200 <= responseCode && responseCode < 300 ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();
            String textBody = "{}";
            if (responseStream != null) {
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream, charset), 8192)) {
                    textBody = TextStreamsKt.readText(bufferedReader);
                }
            }
            JSONObject responseBody;
            // A body that is not a JSON object becomes an empty object, so callers tell failures
            // apart only by the status code.
            try {
                responseBody = new JSONObject(textBody);
            } catch (Exception unused) {
                responseBody = new JSONObject();
            }
            return new KeyValuePair(Integer.valueOf(responseCode), responseBody);
        } finally {
            // Runs even when reading the status or the body throws.
            httpURLConnection.disconnect();
        }
    }

    /**
     * Clears the connection notification before scheduling. Reuses a fixed unique name, so
     * repeated calls share one chain instead of piling up separate requests.
     */
    public static void schedulePushRegistration(Context context) {
        cancelConnectionNotification(context);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PartyPushRegistrationWorker.class);
        Object networkDefaults = NetworkRequestCompat.Companion;
        LinkedHashSet set = new LinkedHashSet<>();
        NetworkRequestCompat networkRequest = new NetworkRequestCompat(null);
        Set triggers = CollectionUtils.toSet(set);
        Object noConstraints = Constraints.NONE;
        NetworkType networkType = NetworkType.CONNECTED;
        // Only the connected-network requirement is set; the four boolean flags stay off.
        Constraints constraints = new Constraints(networkRequest, networkType, false, false, false, false, -1L, -1L, triggers);
        builder.setConstraints(constraints);
        builder.setInitialDelay(30L, TimeUnit.SECONDS);
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(context).enqueueUniqueWork("mbn_party_push_registration", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    public static void schedulePartyReplies(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PartyReplyWorker.class);
        Object networkDefaults = NetworkRequestCompat.Companion;
        LinkedHashSet set = new LinkedHashSet<>();
        NetworkRequestCompat networkRequest = new NetworkRequestCompat(null);
        Set triggers = CollectionUtils.toSet(set);
        Object noConstraints = Constraints.NONE;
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
        WorkManager.getInstance(context).enqueueUniqueWork("mbn_party_replies", ExistingWorkPolicy.APPEND_OR_REPLACE, builder.build());
    }

    @Override
    public byte[] copyRange(byte[] bArr, int i, int i2) {
        // i2 is a length, not an end index: copyRange(b, 4, 3) returns b[4..6]. If i + i2 runs
        // past the array, the copy is padded with zeros.
        return Arrays.copyOfRange(bArr, i, i2 + i);
    }

    @Override
    public Object onEntry(Task result) throws IOException {
        // On failure the original exception is kept as the cause. The debug line is logged only
        // when the "Rpc" tag allows level 3 (DEBUG).
        if (result.isSuccessful()) {
            return (Bundle) result.getResult();
        }
        if (Log.isLoggable("Rpc", 3)) {
            Log.d("Rpc", "Error making request: " + result.getException());
        }
        throw new IOException("SERVICE_NOT_AVAILABLE", result.getException());
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object obj) {
        // A success is a one-element array [value]; decodeEnvelope reads length 1 as success.
        JSONArray jSONArrayPut = new JSONArray().put(MathUtils.wrap(obj));
        if (jSONArrayPut == null) {
            return null;
        }
        Object objP = MathUtils.wrap(jSONArrayPut);
        if (objP instanceof String) {
            String strQuote = JSONObject.quote((String) objP);
            return TextMessageCodec.encodeMessage(strQuote);
        }
        String string = objP.toString();
        return TextMessageCodec.encodeMessage(string);
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("method", (String) methodCall.method);
            jSONObject.put("args", MathUtils.wrap(methodCall.arguments));
            Object objP = MathUtils.wrap(jSONObject);
            if (objP instanceof String) {
                String strQuote2 = JSONObject.quote((String) objP);
                return TextMessageCodec.encodeMessage(strQuote2);
            }
            String string = objP.toString();
            return TextMessageCodec.encodeMessage(string);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeErrorWithStacktrace(String message, String stackTrace) {
        // Produces four elements ["error", message, null, stackTrace]. decodeEnvelope here accepts
        // only lengths 1 and 3.
        JSONArray jSONArrayPut = new JSONArray().put("error").put(MathUtils.wrap(message)).put(JSONObject.NULL).put(MathUtils.wrap(stackTrace));
        if (jSONArrayPut == null) {
            return null;
        }
        Object objP = MathUtils.wrap(jSONArrayPut);
        if (objP instanceof String) {
            String strQuote = JSONObject.quote((String) objP);
            return TextMessageCodec.encodeMessage(strQuote);
        }
        String string = objP.toString();
        return TextMessageCodec.encodeMessage(string);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object data) {
        // Three elements [code, message, data], matching the error branch of decodeEnvelope.
        JSONArray jSONArrayPut = new JSONArray().put(code).put(MathUtils.wrap(message)).put(MathUtils.wrap(data));
        if (jSONArrayPut == null) {
            return null;
        }
        Object objP = MathUtils.wrap(jSONArrayPut);
        if (objP instanceof String) {
            String strQuote = JSONObject.quote((String) objP);
            return TextMessageCodec.encodeMessage(strQuote);
        }
        String string = objP.toString();
        return TextMessageCodec.encodeMessage(string);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            Object objExec;
            if (message == null) {
                objExec = null;
            } else {
                String string = TextMessageCodec.decodeMessage(message);
                JSONTokener jSONTokener = new JSONTokener(string);
                try {
                    objExec = jSONTokener.nextValue();
                    if (jSONTokener.more()) {
                        throw new IllegalArgumentException("Invalid JSON");
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException("Invalid JSON", e);
                }
            }
            if (objExec instanceof JSONObject) {
                Object objH = ((JSONObject) objExec).get("method");
                Object objOpt = ((JSONObject) objExec).opt("args");
                if (objOpt == JSONObject.NULL) {
                    objOpt = null;
                }
                if (objH instanceof String) {
                    return new MethodCall((String) objH, objOpt);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + objExec);
        } catch (JSONException e2) {
            throw new IllegalArgumentException("Invalid JSON", e2);
        }
    }

    @Override
    public Object get() {
        BackgroundTaskManager taskManager = new BackgroundTaskManager(29);
        HashMap map = new HashMap<>();
        Set set = Collections.EMPTY_SET;
        if (set != null) {
            ScheduleConfigValue defaultValue = new ScheduleConfigValue(30000L, 86400000L, set);
            map.put(TransportPriority.DEFAULT, defaultValue);
            if (set != null) {
                ScheduleConfigValue highestValue = new ScheduleConfigValue(1000L, 86400000L, set);
                map.put(TransportPriority.HIGHEST, highestValue);
                if (set != null) {
                    ScheduleFlag[] flags = {ScheduleFlag.DEVICE_IDLE};
                    Set idleFlags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(flags)));
                    if (idleFlags != null) {
                        ScheduleConfigValue veryLowValue = new ScheduleConfigValue(86400000L, 86400000L, idleFlags);
                        map.put(TransportPriority.VERY_LOW, veryLowValue);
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
            Object objExec;
            String string = TextMessageCodec.decodeMessage(message);
            JSONTokener jSONTokener = new JSONTokener(string);
            try {
                objExec = jSONTokener.nextValue();
                if (jSONTokener.more()) {
                    throw new IllegalArgumentException("Invalid JSON");
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON", e);
            }
            if ((objExec instanceof JSONArray) && ((JSONArray) objExec).length() == 1) {
                Object objN = ((JSONArray) objExec).opt(0);
                if (objN == JSONObject.NULL) {
                    return null;
                }
                return objN;
            }
            if ((objExec instanceof JSONArray) && ((JSONArray) objExec).length() == 3) {
                Object obj = ((JSONArray) objExec).get(0);
                Object objOpt = ((JSONArray) objExec).opt(1);
                Object objOpt2 = objOpt == JSONObject.NULL ? null : objOpt;
                Object objOpt3 = ((JSONArray) objExec).opt(2);
                Object objOpt4 = objOpt3 != JSONObject.NULL ? objOpt3 : null;
                if (obj instanceof String && (objOpt2 == null || objOpt2 instanceof String)) {
                    throw new EnvelopeException((String) obj, (String) objOpt2, objOpt4);
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + objExec);
        } catch (JSONException e2) {
            throw new IllegalArgumentException("Invalid JSON", e2);
        }
    }

    @Override
    public Object create(ComponentLookup container) {
        Object executor = container.get(new QualifiedKey(ExecutorQualifier.class, Executor.class));
        return IntentLauncher.asDispatcher((Executor) executor);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        // Every call is answered with success(null), whatever its method.
        methodResult.success(null);
    }

    /**
     * The class must extend ListenableWorker and have an accessible (Context, WorkerParameters)
     * constructor. Failures are logged and then rethrown unchanged.
     */
    public ListenableWorker createWorker(Context appContext, String workerClassName, WorkerParameters workerParameters) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Class<? extends ListenableWorker> clsAsSubclass;
        try {
            clsAsSubclass = Class.forName(workerClassName).asSubclass(ListenableWorker.class);
        } catch (Throwable th2) {
            androidx.work.Logger.get().error(androidx.work.Logger.tagWithPrefix("WorkerFactory"), "Invalid class: ".concat(workerClassName), th2);
            throw th2;
        }
        ListenableWorker listenableWorker;
        try {
            listenableWorker = clsAsSubclass.getDeclaredConstructor(Context.class, WorkerParameters.class).newInstance(appContext, workerParameters);
        } catch (Throwable th) {
            androidx.work.Logger.get().error(androidx.work.Logger.tagWithPrefix("WorkerFactory"), "Could not instantiate " + workerClassName, th);
            throw th;
        }
        // A worker already marked used cannot run again, so each call must produce a fresh
        // instance.
        if (listenableWorker.isUsed()) {
            throw new IllegalStateException("WorkerFactory (" + getClass().getName() + ") returned an instance of a ListenableWorker (" + workerClassName + ") which has already been invoked. createWorker() must always return a new instance of a ListenableWorker.");
        }
        return listenableWorker;
    }

    /**
     * Every element must be Serializable, or writeObject throws NotSerializableException. Flag 0
     * (DEFAULT) inserts line breaks every 76 characters and a trailing newline.
     */
    public String serialize(List list) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(list);
        objectOutputStream.flush();
        String strEncodeToString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
        return strEncodeToString;
    }

    @Override
    public void onStartup() {
    }

    @Override
    public void onEvent(int i, Object value) {
    }

    /**
     * Order is kept. Named entries get their factory wrapped; unnamed ones pass through unchanged.
     */
    public List emitAll(ComponentRegistrar componentRegistrar) {
        ComponentEntry componentEntry2;
        ArrayList arrayList = new ArrayList();
        for (ComponentEntry componentEntry : (List<ComponentEntry>) componentRegistrar.getComponents()) {
            String str = componentEntry.name;
            if (str != null) {
                componentEntry2 = new ComponentEntry(str, componentEntry.providedTypes, componentEntry.dependencies, componentEntry.instantiation, componentEntry.type, new WrappedFactory(0, str, componentEntry), componentEntry.publishedEvents);
            } else {
                componentEntry2 = componentEntry;
            }
            arrayList.add(componentEntry2);
        }
        return arrayList;
    }

    /**
     * Matches by comparing an entry's whole JSON text with invalidToken, so key order and spacing
     * must match exactly. A missing store counts as empty. An element that is not an object throws
     * JSONException.
     */
    public synchronized void removeRetiredToken(Context context, String invalidToken) throws JSONException {
        String strReadEncrypted = BackgroundTaskManager.manager.readEncrypted(context, "fcm_retired");
        if (strReadEncrypted == null) {
            strReadEncrypted = "[]";
        }
        JSONArray jSONArray = new JSONArray(strReadEncrypted);
        JSONArray jSONArray2 = new JSONArray();
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            if (!ObjectUtils.areEqual(jSONArray.getJSONObject(i).toString(), invalidToken)) {
                jSONArray2.put(jSONArray.getJSONObject(i));
            }
        }
        BackgroundTaskManager.manager.writeEncrypted(context, "fcm_retired", jSONArray2.toString());
    }

    /**
     * Does nothing when jSONObject is null or no current "fcm_token" is stored. The toString round
     * trip adds the token to a copy, leaving the caller's object unchanged.
     */
    public synchronized void retireToken(Context context, JSONObject jSONObject) throws JSONException {
        if (jSONObject == null) {
            return;
        }
        BackgroundTaskManager backgroundTaskManager = BackgroundTaskManager.manager;
        String strReadEncrypted = backgroundTaskManager.readEncrypted(context, "fcm_token");
        if (strReadEncrypted == null) {
            return;
        }
        String strReadEncrypted2 = backgroundTaskManager.readEncrypted(context, "fcm_retired");
        JSONArray jSONArray = new JSONArray(strReadEncrypted2 == null ? "[]" : strReadEncrypted2);
        // keep at most 30 retired entries
        if (jSONArray.length() >= 30) {
            // Drops only the oldest entry, so a store of 30 stays at 30 after the append.
            jSONArray.remove(0);
        }
        jSONArray.put(new JSONObject(jSONObject.toString()).put("fcm_token", strReadEncrypted));
        backgroundTaskManager.writeEncrypted(context, "fcm_retired", jSONArray.toString());
    }
}
