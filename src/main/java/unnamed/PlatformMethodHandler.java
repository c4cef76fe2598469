/*
 * Answers several callback interfaces from one class. In each callback, kind picks the branch and
 * target supplies the object that branch casts and works on. As a method-channel handler for kind
 * 3, it answers device queries and actions for the host activity, and for other kinds it
 * arbitrates audio focus between numbered owners. The remaining callbacks cover event-store
 * cleanup and upload scheduling, gzip-compressed JSON upload over HTTP, cleanup when a task
 * completes, and key-event replies that are forwarded to a responder held by another handler. The
 * class holds only its two final fields, and each callback reads them again, so no other state
 * carries over between calls.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared implementation of several callbacks; {@code kind} selects which behaviour
 * applies to {@code target}.
 */
public final class PlatformMethodHandler implements WorkUnit, TaskRunner, OnCompleteListener, MessageReply {
    /**
     * kind selects the behaviour and fixes what target must be: 3 expects a DevicePlugin holding the host
     * activity and the export manager, 5 an Uploader, 6 an Intent, 7 a BindRequest. Pairing a kind
     * with the wrong target type fails with a ClassCastException on first use.
     */
    public final int kind;
    /**
     * The object each callback casts and acts on. For key-event replies it is another
     * PlatformMethodHandler whose own target is the responder.
     */
    public final Object target;

    public PlatformMethodHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Every path ends in exactly one reply. A value goes through result.success, an unknown or
     * null method through result.notImplemented, and any thrown exception through result.error
     * with code "DEVICE" and the exception's simple class name.
     */
    private final void dispatchMethodCall(MethodCall call, MethodResult result) {
        // These casts run before the try block, so they are not turned into a DEVICE error reply.
        DevicePlugin plugin = (DevicePlugin) target;
        // Shared static auth store, used by saveAuthBridge and clearAuthBridge.
        BackgroundTaskManager authStore = BackgroundTaskManager.variant1;
        ExportImportManager downloads = (ExportImportManager) plugin.downloads;
        HostActivity activity = (HostActivity) plugin.activity;
        try {
            String method = call.method;
            // A switch on a null String would throw, so a null method is answered before the
            // switch is reached.
            if (method == null) {
                result.notImplemented();
                return;
            }
            switch (method) {
                case "takeHandoff": {
                    // The handoff is read once and then removed from the intent, so a second call
                    // returns null until a new intent carries the extra again.
                    Intent intent = activity.getIntent();
                    String handoff = intent != null ? intent.getStringExtra("mbn_handoff") : null;
                    if (intent != null) {
                        intent.removeExtra("mbn_handoff");
                    }
                    result.success(handoff);
                    return;
                }
                case "batteryLevel": {
                    BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
                    int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    // Readings outside 0..100 are reported as null instead of a percentage, for
                    // example a negative value from a device that lacks the property.
                    result.success(level < 0 || level >= 101 ? null : Integer.valueOf(level));
                    return;
                }
                case "setScreenBrightness": {
                    Double value = (Double) call.argument("value");
                    // A missing value becomes -1.0, and a negative window brightness means the
                    // system setting applies. Out-of-range input is clamped, so 1.7 becomes 1.0.
                    double brightness = RangesKt.coerceIn(value != null ? value.doubleValue() : -1.0, -1.0, 1.0);
                    WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                    attributes.screenBrightness = (float) brightness;
                    activity.getWindow().setAttributes(attributes);
                    result.success(null);
                    return;
                }
                case "openApp": {
                    String packageName = (String) call.argument("package");
                    if (packageName == null) {
                        packageName = "";
                    }
                    String handoff = (String) call.argument("handoff");
                    boolean launched = false;
                    // An empty package name skips the lookup and replies false.
                    if (packageName.length() != 0) {
                        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent != null) {
                            // CLEAR_TOP with SINGLE_TOP reuses an existing top instance of the
                            // target activity instead of stacking a new one. The handoff extra
                            // uses the same key that takeHandoff reads and consumes.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (handoff != null) {
                                launchIntent.putExtra("mbn_handoff", handoff);
                            }
                            try {
                                activity.startActivity(launchIntent);
                                launched = true;
                            } catch (Exception e) {
                                // launch failed; reported as false
                            }
                        }
                    }
                    // The reply is false when the package is empty, has no launch intent, or
                    // startActivity throws.
                    result.success(launched);
                    return;
                }
                case "storageGranted": {
                    boolean granted = false;
                    try {
                        // Storage counts as granted only if the download directory exists as a
                        // directory; any exception counts as not granted.
                        granted = downloads.getDownloadDirectory().isDirectory();
                    } catch (Exception e) {
                        // inaccessible storage counts as not granted
                    }
                    result.success(granted);
                    return;
                }
                case "restoreLegacyDownload": {
                    String path = (String) call.argument("path");
                    String safePath = path == null ? "" : path;
                    Number expectedBytes = (Number) call.argument("expectedBytes");
                    // startImport receives result and owns the reply. A missing expectedBytes is
                    // passed as -1.
                    downloads.startImport(safePath, expectedBytes != null ? expectedBytes.longValue() : -1L, result);
                    return;
                }
                case "wirelessDisplay": {
                    boolean opened = false;
                    // Cast settings are tried first and display settings second; the first one
                    // that starts ends the loop.
                    Iterator iterator = IntentListUtils.asList(new Intent[]{new Intent("android.settings.CAST_SETTINGS"),
                            new Intent("android.settings.DISPLAY_SETTINGS")}).iterator();
                    while (iterator.hasNext()) {
                        Intent intent = (Intent) iterator.next();
                        try {
                            // Only ActivityNotFoundException moves on to the next intent. Any
                            // other exception reaches the outer catch and becomes a DEVICE error.
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            continue;
                        }
                        opened = true;
                        break;
                    }
                    result.success(opened);
                    return;
                }
                case "mediaVolume":
                    result.success(plugin.getMediaVolume());
                    return;
                case "saveAuthBridge":
                    // Null token or email arguments are passed through unchanged, and the reply is
                    // TRUE whenever setAuthSession returns normally.
                    authStore.setAuthSession(activity, (String) call.argument("token"), (String) call.argument("email"));
                    result.success(Boolean.TRUE);
                    return;
                case "performanceInfo": {
                    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    Integer sdk = Build.VERSION.SDK_INT;
                    // totalMem is divided by 1048576 with integer division, so 3221225472 bytes
                    // reports 3072. The television flag uses the same test as isTelevision.
                    result.success(MapBuilder.build(new KeyValuePair("sdk", sdk), new KeyValuePair("emulator", EmulatorDetector.isEmulator()),
                            new KeyValuePair("lowRam", activityManager.isLowRamDevice()),
                            new KeyValuePair("totalMemoryMb", memoryInfo.totalMem / 1048576L),
                            new KeyValuePair("television", uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                                    || activity.getPackageManager().hasSystemFeature("android.software.leanback"))));
                    return;
                }
                case "downloadsDirectory":
                    result.success(downloads.getDownloadDirectory().getAbsolutePath());
                    return;
                case "abi": {
                    String[] abis = Build.SUPPORTED_ABIS;
                    // 64-bit ARM is preferred. A device listing both ARM ABIs gets "arm64-v8a",
                    // and one listing neither gets "unsupported".
                    String abi = "arm64-v8a";
                    if (!ArraysKt.contains(abis, "arm64-v8a")) {
                        abi = "armeabi-v7a";
                        if (!ArraysKt.contains(abis, "armeabi-v7a")) {
                            abi = "unsupported";
                        }
                    }
                    result.success(abi);
                    return;
                }
                case "readSiblingAuth": {
                    String packageName = (String) call.argument("package");
                    try {
                        if (packageName == null) {
                            packageName = "";
                        }
                        // A request for this app's own package, or for one that AuthBridgeChecker
                        // rejects, returns null without querying any provider.
                        if (packageName.equals(activity.getPackageName())
                                || !AuthBridgeChecker.isAllowed(activity, packageName)) {
                            result.success(null);
                            return;
                        }
                        Uri uri = Uri.parse("content://" + packageName + ".auth_bridge");
                        BaseBundle bundle = activity.getContentResolver().call(uri, "getAuthToken", null, null);
                        String token = bundle != null ? bundle.getString("token") : null;
                        String email = bundle != null ? bundle.getString("email") : null;
                        // A token that is missing or empty gives null; when a token is present, a
                        // missing email is sent as "".
                        if (token != null && token.length() != 0) {
                            result.success(MapBuilder.build(new KeyValuePair("token", token), new KeyValuePair("email", email == null ? "" : email)));
                            return;
                        }
                        result.success(null);
                    } catch (Exception e) {
                        // Any failure, such as a missing provider, is reported as null instead of
                        // an error.
                        result.success(null);
                    }
                    return;
                }
                case "setPlayerLandscape":
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    result.success(null);
                    return;
                case "requestStorage":
                    // Replies null without requesting anything.
                    result.success(null);
                    return;
                case "exportDownload": {
                    String path = (String) call.argument("path");
                    // startExport receives result and sends the reply itself; a missing path
                    // becomes "".
                    downloads.startExport(path == null ? "" : path, result);
                    return;
                }
                case "clearAuthBridge":
                    // The token argument goes to the auth store, and the reply is TRUE whenever
                    // that call returns normally.
                    authStore.clearSessionIfMatches(activity, (String) call.argument("token"));
                    result.success(Boolean.TRUE);
                    return;
                case "isTelevision": {
                    UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
                    // Either a television UI mode or the leanback feature is enough.
                    result.success(uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                            || activity.getPackageManager().hasSystemFeature("android.software.leanback"));
                    return;
                }
                case "isAppInstalled": {
                    String packageName = (String) call.argument("package");
                    if (packageName == null) {
                        packageName = "";
                    }
                    boolean installed = false;
                    if (packageName.length() != 0) {
                        try {
                            // From API 33 the lookup goes through the helper and its flags object;
                            // older levels use the int-flag overload.
                            if (Build.VERSION.SDK_INT >= 33) {
                                PackageInfoHelper.getPackageInfo(activity.getPackageManager(), packageName,
                                        PackageInfoHelper.packageInfoFlags());
                            } else {
                                activity.getPackageManager().getPackageInfo(packageName, 0);
                            }
                            // Installed requires both a known package and a launch intent, so a
                            // package with no launcher entry reports false.
                            installed = activity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
                        } catch (PackageManager.NameNotFoundException e) {
                            installed = false;
                        }
                    }
                    result.success(installed);
                    return;
                }
                case "isVpnActive": {
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network[] networks = connectivityManager.getAllNetworks();
                    boolean vpnActive = false;
                    // Stops at the first network with a VPN transport. Networks whose capabilities
                    // come back null are skipped.
                    for (Network network : networks) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            vpnActive = true;
                            break;
                        }
                    }
                    result.success(vpnActive);
                    return;
                }
                case "openDownloads": {
                    // Document URI for the primary volume's Download/MBNMovie folder in the
                    // external-storage documents provider.
                    Uri downloadsUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                            "primary:Download/MBNMovie");
                    Intent[] intents = new Intent[2];
                    intents[0] = new Intent("android.intent.action.VIEW")
                            .setDataAndType(downloadsUri, "vnd.android.document/directory")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intents[1] = new Intent("android.intent.action.VIEW_DOWNLOADS");
                    boolean opened = false;
                    // Tries the directory view first, then the generic downloads screen, and
                    // replies true for the first that starts.
                    Iterator iterator = IntentListUtils.asList(intents).iterator();
                    while (iterator.hasNext()) {
                        Intent intent = (Intent) iterator.next();
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            continue;
                        }
                        opened = true;
                        break;
                    }
                    result.success(opened);
                    return;
                }
                case "systemUiState": {
                    // Returns raw values: the decor view's visibility bits, the window
                    // FLAG_FULLSCREEN bit, the configuration orientation, the requested
                    // orientation constant and the display rotation.
                    Integer flags = activity.getWindow().getDecorView().getSystemUiVisibility();
                    Boolean windowFullscreen =
                            (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                    Integer orientation = activity.getResources().getConfiguration().orientation;
                    Integer requestedOrientation = activity.getRequestedOrientation();
                    Integer rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    result.success(MapBuilder.build(new KeyValuePair("flags", flags), new KeyValuePair("windowFullscreen", windowFullscreen),
                            new KeyValuePair("orientation", orientation), new KeyValuePair("requestedOrientation", requestedOrientation),
                            new KeyValuePair("rotation", rotation)));
                    return;
                }
                case "setMediaVolume": {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // steps is at least 1. A fraction is scaled and truncated, so a maximum of 15
                    // with value 0.5 sets index 7. A missing value means 1.0, the maximum. The
                    // system volume UI is shown unless showUi is exactly false, so an absent
                    // showUi still shows it.
                    int steps = maxVolume < 1 ? 1 : maxVolume;
                    Double value = (Double) call.argument("value");
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            (int) (RangesKt.coerceIn(value != null ? value.doubleValue() : 1.0, 0.0, 1.0) * steps),
                            !ObjectUtils.areEqual(call.argument("showUi"), Boolean.FALSE) ? AudioManager.FLAG_SHOW_UI : 0);
                    // Replies with the volume read back from the plugin, not the requested
                    // fraction.
                    result.success(plugin.getMediaVolume());
                    return;
                }
                case "screenBrightness": {
                    // Example of the system fallback: a stored value of 128 gives 128/255, about
                    // 0.502. A missing setting also defaults to 128.
                    float brightness = activity.getWindow().getAttributes().screenBrightness;
                    // a negative window value means "use the system setting" (0..255)
                    result.success(RangesKt.coerceIn(brightness >= 0.0F ? brightness
                            : Settings.System.getInt(activity.getContentResolver(), "screen_brightness", 128) / 255.0,
                            0.0, 1.0));
                    return;
                }
                case "playLocalVideo": {
                    String path = (String) call.argument("path");
                    // Canonical paths resolve ".." segments and links, so the prefix checks below
                    // compare real locations.
                    File videoFile = new File(path == null ? "" : path).getCanonicalFile();
                    File publicFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "MBNMovie").getCanonicalFile();
                    // Appending the separator keeps a sibling folder such as MBNMovieX from
                    // matching the MBNMovie prefix.
                    String separator = File.separator;
                    // only files inside one of the app's download folders may be handed to a player
                    if (!videoFile.isFile()
                            || (!videoFile.getPath().startsWith(publicFolder.getPath() + separator)
                            && !videoFile.getPath().startsWith(
                                    new File(downloads.getDownloadDirectory(), "MBNMovie").getCanonicalPath() + separator))) {
                        // Both this rejection and an unknown player reach the outer catch and
                        // reply with a DEVICE error named IllegalArgumentException.
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    String player = (String) call.argument("player");
                    String playerPackage;
                    // Maps each of the three accepted player keys to a fixed package so the intent
                    // targets that app alone.
                    if ("vlc".equals(player)) {
                        playerPackage = "org.videolan.vlc";
                    } else if ("mxPlayerPro".equals(player)) {
                        playerPackage = "com.mxtech.videoplayer.pro";
                    } else if ("mxPlayer".equals(player)) {
                        playerPackage = "com.mxtech.videoplayer.ad";
                    } else {
                        throw new IllegalArgumentException("Unknown player");
                    }
                    // The authority must match a FileProvider declared in the manifest whose paths
                    // cover these folders, otherwise getUriForFile throws. The ClipData together
                    // with FLAG_GRANT_READ_URI_PERMISSION lets the chosen player read the
                    // file.
                    Uri videoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", videoFile);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(videoUri, "video/*");
                    intent.setPackage(playerPackage);
                    intent.setClipData(ClipData.newRawUri("video", videoUri));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra("title", (String) call.argument("title"));
                    try {
                        activity.startActivity(intent);
                        // The reply is "launched" when the target app accepted the intent, and
                        // "missing" when no matching activity exists.
                        result.success("launched");
                    } catch (ActivityNotFoundException e) {
                        result.success("missing");
                    }
                    return;
                }
                default:
                    break;
            }
            // Reached only by method names that no case handles.
            result.notImplemented();
        } catch (Exception e) {
            // The error detail carries only the exception's simple class name, not its message.
            result.error("DEVICE", e.getClass().getSimpleName(), null);
        }
    }

    /**
     * Kind 5 maintains an Uploader's event store; every other kind treats target as a
     * TransportStartup. Both branches return null.
     */
    @Override
    public Object execute() {
        switch (kind) {
            case 5: {
                // Clears all dropped-event rows and stamps last_metrics_upload_ms with the store
                // clock's current time.
                EventStore eventStore = ((Uploader) target).eventStore;
                SQLiteDatabase database = eventStore.getDatabase();
                database.beginTransaction();
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute();
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms="
                            + eventStore.clock.getTime()).execute();
                    database.setTransactionSuccessful();
                } finally {
                    // endTransaction in finally commits only if setTransactionSuccessful was
                    // reached; otherwise both statements are rolled back together.
                    database.endTransaction();
                }
                return null;
            }
            default: {
                TransportStartup initializer = (TransportStartup) target;
                // Runs query 6 inside a store transaction and schedules an upload for each
                // returned context with argument 1 and false.
                for (TransportContext context : (Iterable<TransportContext>) ((EventStore) initializer.eventStore)
                        .runInTransaction(new EventStoreQuery(6))) {
                    ((UploadScheduler) initializer.scheduler).schedule(context, 1, false);
                }
                return null;
            }
        }
    }

    /**
     * Posts one batched log request and maps the outcome to an UploadResult of status code,
     * optional redirect URL and wait time in milliseconds.
     */
    public UploadResult sendUploadRequest(UploadScheduler request) throws IOException {
        TransportBackend backend = (TransportBackend) target;
        URL url = (URL) request.url;
        String tag = TransportLog.tag("CctTransportBackend");
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect timeout is fixed at 30 s, and the read timeout comes from the backend.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(backend.readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed here; they come back to the caller as a status plus Location
        // URL.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = (String) request.apiKey;
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        // Resources close in reverse order, so the gzip stream writes its trailer before the
        // connection stream closes.
        try (OutputStream outputStream = connection.getOutputStream();
             OutputStream gzipStream = new GZIPOutputStream(outputStream)) {
            JsonEncoder encoder = backend.encoder;
            BatchedLogRequest logRequest = (BatchedLogRequest) request.logRequest;
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipStream));
            JsonEncoderConfig encoderConfig = encoder.config;
            JsonEncoderContext encoderContext = new JsonEncoderContext(writer, encoderConfig.objectEncoders, encoderConfig.valueEncoders, encoderConfig.fallbackEncoder, encoderConfig.ignoreNullValues);
            encoderContext.encode(logRequest);
            encoderContext.flush();
            // Flushing the buffered writer pushes the remaining encoded JSON into the gzip stream
            // before it is closed.
            encoderContext.writer.flush();
        } catch (ConnectException | UnknownHostException e) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new UploadResult(500, null, 0L);
        } catch (EncodingException | IOException e) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
            return new UploadResult(400, null, 0L);
        }
        // Reading the status code sends the request and waits for the response.
        int responseCode = connection.getResponseCode();
                String statusTag = TransportLog.tag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
        // For 301, 302 and 307, the Location header becomes the URL the caller should retry.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            String location = connection.getHeaderField("Location");
            return new UploadResult(responseCode, new URL(location), 0L);
        }
        // Any other status besides 200 is returned without reading the body.
        if (responseCode != 200) {
            return new UploadResult(responseCode, null, 0L);
        }
        // The body is decompressed only when the response declares gzip Content-Encoding.
        try (InputStream inputStream = connection.getInputStream();
             InputStream responseStream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                     ? new GZIPInputStream(inputStream) : inputStream) {
            // Only nextRequestWaitMillis from the parsed response is kept.
            long nextRequestWaitMillis = UploadResponse.parse(new BufferedReader(new InputStreamReader(responseStream))).nextRequestWaitMillis;
            return new UploadResult(responseCode, null, nextRequestWaitMillis);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Kind 3 is the device channel; every other kind handles audio-focus calls against an
        // AudioFocusController.
        switch (kind) {
            case 3:
                dispatchMethodCall(call, result);
                return;
            default: {
                AudioFocusController controller = (AudioFocusController) target;
                // owner may arrive as any Number type, so it is narrowed with intValue; a missing
                // owner is rejected before the method is checked.
                Number owner = (Number) call.argument("owner");
                Integer ownerId = owner != null ? Integer.valueOf(owner.intValue()) : null;
                if (ownerId == null) {
                    result.error("audio_focus", "Missing owner", null);
                    return;
                }
                try {
                    String method = call.method;
                    if (ObjectUtils.areEqual(method, "acquire")) {
                        // Replies with whatever requestFocus returns for this owner.
                        result.success(controller.requestFocus(ownerId));
                    } else if (ObjectUtils.areEqual(method, "release")) {
                        // A release from a non-owner is ignored, but it still gets a null success
                        // reply.
                        Integer focusOwner = controller.focusOwner;
                        // only the current owner may give up the focus
                        if (focusOwner != null && focusOwner.intValue() == ownerId.intValue()) {
                            controller.abandon();
                        }
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                } catch (Exception e) {
                    // On any failure the focus is abandoned whoever holds it, then an error is
                    // sent.
                    controller.abandon();
                    result.error("audio_focus", "Audio focus unavailable", null);
                }
                return;
            }
        }
    }

    @Override
    public void onComplete(Task task) {
        // The Task's own result is ignored in every branch; completion alone triggers the action.
        switch (kind) {
            case 6:
                WakeLockHolder.completeWakefulIntent((Intent) target);
                return;
            // trySetResult does not throw when the completion was already set, so repeated
            // completion is tolerated.
            case 7:
                ((BindRequest) target).completion.trySetResult(null);
                return;
            // Every kind other than 6 and 7 cancels a ScheduledFuture, passing false so a task
            // already running is not interrupted.
            default:
                ((ScheduledFuture<?>) target).cancel(false);
                return;
        }
    }

    @Override
    public void reply(Object reply) {
        PlatformMethodHandler outer = (PlatformMethodHandler) target;
        // A null reply or a malformed JSON reply counts as not handled, and the responder is
        // notified with either outcome.
        boolean handled = false;
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) outer.target).onKeyEventHandled(handled);
    }
}
