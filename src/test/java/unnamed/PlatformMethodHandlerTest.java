/*
 * Robolectric tests that drive the app's "device" and "audio_focus" channels through TestDevice
 * against a launched MainActivity, with the package manager, content resolver and system services
 * shadowed so each answer can be checked. They also run PlatformMethodHandler around event stores,
 * upload scheduling, an HTTP backend, completion targets and key-event replies. setUp starts
 * TestDevice, launches the activity, records its app-specific downloads folder and gives the app
 * the SIGNED signature, so sibling packages installed later can be compared against it; tearDown
 * stops TestDevice. Calls that answer later go through TestDevice.send, and the pick helper
 * completes the document picker and waits for the copy.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import com.normelix.movie.AuthBridgeProvider;
import com.normelix.movie.MainActivity;
import com.normelix.movie.TestDevice;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlatformMethodHandlerTest {
    /**
     * The signature is given both to this app in setUp and to siblings installed with it; a
     * package installed with a different signature, like com.stranger, gets no answer from
     * readSiblingAuth.
     */
    private static final Signature SIGNED = new Signature("0a0b");
    private MainActivity activity;
    private File downloads;

    @Before
    public void setUp() {
        TestDevice.start();
        activity = TestDevice.launch();
        // The device methods accept paths under this folder's MBNMovie subfolder, and later tests
        // compare their answers against this folder.
        downloads = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{SIGNED};
    }

    @After
    public void tearDown() {
        TestDevice.stop();
    }

    /**
     * Builds a map from alternating key and value arguments in insertion order, e.g. map("path",
     * p, "expectedBytes", 3) gives {path=p, expectedBytes=3}; null values are kept, and an odd
     * argument count throws at pairs[i + 1].
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Calls a method on the "device" channel and returns its synchronous answer, which is
     * TestDevice.NOT_IMPLEMENTED for an unknown method.
     */
    private Object device(String method, Object... args) {
        return TestDevice.call(activity, "device", method, map(args));
    }

    /**
     * Asserts that the device call fails with an EnvelopeException and returns it, so the caller
     * can check its code and message.
     */
    private EnvelopeException deviceError(String method, Object... args) {
        return assertThrows(EnvelopeException.class, () -> device(method, args));
    }

    /**
     * Calls the "audio_focus" channel with the owner as its only argument; a null owner is passed
     * through as is.
     */
    private Object focus(String method, Object owner) {
        return TestDevice.call(activity, "audio_focus", method, map("owner", owner));
    }

    /**
     * Creates missing parent folders first, because the tests write into subfolders such as
     * MBNMovie that do not exist yet; bytes use the platform default charset, as read does.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Registers a package with one signature, a launcher activity named package + ".Main" that
     * matches a main/launcher intent restricted to that package, and an auth bridge provider at
     * package + ".auth_bridge".
     */
    private void install(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{signature};
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
        // The provider serves the activity's app, which reads it through readSiblingAuth.
        ((ShadowContentProvider) Shadow.extract(Robolectric.setupContentProvider(AuthBridgeProvider.class,
                packageName + ".auth_bridge"))).setCallingPackage(activity.getPackageName());
    }

    /** The picker returns a document; the copy runs on the transfer executor and replies on the main thread. */
    private String pick(String action, String content) throws Exception {
        // The device method has already started the picker; the request code and action show which
        // picker it opened.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4120, picker.requestCode);
        assertEquals(action, picker.intent.getAction());
        Uri document = Uri.parse("content://picker/document");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same document URI is registered for both writing and reading, so an export copies
        // into out and a restore reads the given content.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, out);
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(content.getBytes()));
        // Returning the document URI as the picker result starts the copy.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        // Waits for an empty task submitted after the copy, so the copied bytes are in place
        // before the caller asserts on them.
        ExportImportManager.executor.submit(() -> { }).get();
        return out.toString();
    }

    @Test
    public void handoffAndSiblingApps() {
        // The handoff extra is read only once: the first takeHandoff returns "h1" and the second
        // returns null.
        activity.setIntent(new Intent().putExtra("mbn_handoff", "h1"));
        assertEquals("h1", device("takeHandoff"));
        assertNull(device("takeHandoff"));
        install("com.sibling", SIGNED);
        // An installed package reports true and an absent one false, and openApp on an absent
        // package answers false instead of throwing.
        assertEquals(true, device("isAppInstalled", "package", "com.sibling"));
        assertEquals(false, device("isAppInstalled", "package", "com.absent"));
        assertEquals(false, device("openApp", "package", "com.absent"));
        // The handoff argument is forwarded as the mbn_handoff extra on the intent that starts the
        // sibling's launcher activity.
        assertEquals(true, device("openApp", "package", "com.sibling", "handoff", "h2"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sibling", started.getComponent().getPackageName());
        assertEquals("h2", started.getStringExtra("mbn_handoff"));
    }

    @Test
    public void authBridgeIsReadFromSiblingsSignedAlike() {
        // The two packages differ only in signature, so the different answers below depend on the
        // signature match alone.
        install("com.sibling", SIGNED);
        install("com.stranger", new Signature("0c0d"));
        assertEquals(true, device("saveAuthBridge", "token", "t1", "email", "a@b.c"));
        // After saving, a read through the sibling's provider returns both saved fields as a map.
        assertEquals(map("token", "t1", "email", "a@b.c"), device("readSiblingAuth", "package", "com.sibling"));
        // A differently signed app and the app itself are never asked.
        assertNull(device("readSiblingAuth", "package", "com.stranger"));
        assertNull(device("readSiblingAuth", "package", activity.getPackageName()));
        // This app's own provider serves no caller signed otherwise.
        ContentProvider own = Robolectric.setupContentProvider(AuthBridgeProvider.class, "com.normelix.movie.auth_bridge");
        ((ShadowContentProvider) Shadow.extract(own)).setCallingPackage("com.stranger");
        assertNull(own.call("getAuthToken", null, null));
        // Clearing with a token that differs from the saved one leaves the bridge in place, as the
        // read that follows shows.
        device("clearAuthBridge", "token", "other");
        assertNotNull(device("readSiblingAuth", "package", "com.sibling"));
        // Clearing with the saved token answers true, and the sibling read then gives null.
        assertEquals(true, device("clearAuthBridge", "token", "t1"));
        assertNull(device("readSiblingAuth", "package", "com.sibling"));
    }

    @Test
    public void deviceInfo() {
        // batteryLevel reads back the battery property set here, 42.
        shadowOf((BatteryManager) activity.getSystemService("batterymanager")).setIntProperty(4, 42);
        assertEquals(42, device("batteryLevel"));
        // With two ABIs listed, abi answers with the second one, armeabi-v7a, so it does not
        // simply return the first supported entry.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64", "armeabi-v7a"});
        assertEquals("armeabi-v7a", device("abi"));
        assertEquals(false, device("isTelevision"));
        // After this UI mode type is set, performanceInfo reports television as true, where
        // isTelevision answered false before.
        shadowOf((UiModeManager) activity.getSystemService("uimode")).setCurrentModeType(4);
        Map info = (Map) device("performanceInfo");
        // sdk is the API level the test runs under, asserted as 35, and emulator stays false under
        // Robolectric.
        assertEquals(35, info.get("sdk"));
        assertEquals(false, info.get("emulator"));
        assertEquals(true, info.get("television"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService("connectivity");
        // The active network starts with no VPN transport; once one is set on its capabilities,
        // isVpnActive turns true.
        assertEquals(false, device("isVpnActive"));
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);
        assertEquals(true, device("isVpnActive"));
        // systemUiState reports the activity's current requested orientation.
        activity.setRequestedOrientation(1);
        assertEquals(1, ((Map) device("systemUiState")).get("requestedOrientation"));
    }

    @Test
    public void screenAndSound() {
        // setScreenBrightness answers null, and screenBrightness reads the value back unchanged as
        // 0.25.
        assertNull(device("setScreenBrightness", "value", 0.25));
        assertEquals(0.25, device("screenBrightness"));
        shadowOf((AudioManager) activity.getSystemService("audio")).setStreamMaxVolume(10);
        // 0.59 of 10 steps is index 5.
        assertEquals(0.5, device("setMediaVolume", "value", 0.59, "showUi", false));
        assertEquals(0.5, device("mediaVolume"));
        // setPlayerLandscape answers null and leaves the activity's requested orientation at 6.
        assertNull(device("setPlayerLandscape"));
        assertEquals(6, activity.getRequestedOrientation());
        // wirelessDisplay answers true after it starts the cast settings screen.
        assertEquals(true, device("wirelessDisplay"));
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadsFolder() {
        // downloadsDirectory answers with the absolute path of the folder recorded in setUp;
        // storage is reported as granted, and requestStorage answers null.
        assertEquals(downloads.getAbsolutePath(), device("downloadsDirectory"));
        assertEquals(true, device("storageGranted"));
        assertNull(device("requestStorage"));
        // openDownloads starts a document URI whose last segment decodes to the MBNMovie folder
        // under Download on the primary volume.
        assertEquals(true, device("openDownloads"));
        assertEquals("primary:Download/MBNMovie", Uri.decode(
                shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment()));
    }

    @Test
    public void exportAndRestoreGoThroughThePicker() throws Exception {
        // The video lives under MBNMovie in the app downloads folder, where exportDownload accepts
        // it.
        File video = write(new File(downloads, "MBNMovie/a.mp4"), "abc");
        TestDevice.Reply export = TestDevice.send(activity, "device", "exportDownload", map("path", video.getPath()));
        // exportDownload answers only after the picker returns; pick then shows the file's "abc"
        // copied into the created document, and the reply becomes true.
        assertFalse(export.answered);
        assertEquals("abc", pick(Intent.ACTION_CREATE_DOCUMENT, ""));
        assertEquals(true, export.value());
        // The legacy file is in the public Download folder, and this test never creates it; the
        // restore keeps the path after Download, MBNMovie/Show/e1.mp4, and writes the picked
        // content there inside the app folder.
        File legacy = new File(Environment.getExternalStoragePublicDirectory("Download"), "MBNMovie/Show/e1.mp4");
        // expectedBytes is 3, matching the 3 bytes of "xyz" that the picker supplies below.
        TestDevice.Reply restore = TestDevice.send(activity, "device", "restoreLegacyDownload",
                map("path", legacy.getPath(), "expectedBytes", 3));
        pick(Intent.ACTION_OPEN_DOCUMENT, "xyz");
        assertEquals(true, restore.value());
        assertEquals("xyz", read(new File(downloads, "MBNMovie/Show/e1.mp4")));
    }

    @Test
    public void localVideoOpensInTheChosenPlayer() throws Exception {
        File video = write(new File(downloads, "MBNMovie/v.mp4"), "v");
        // playLocalVideo answers "launched" once an activity of the chosen player has been
        // started.
        assertEquals("launched", device("playLocalVideo", "path", video.getPath(), "player", "vlc", "title", "V"));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.videolan.vlc", play.getPackage());
        // The file is shared as a content URI under app_downloads whose path is its path relative
        // to the downloads folder, and the intent grants the player read permission.
        assertEquals("content://com.normelix.movie.updates/app_downloads/MBNMovie/v.mp4", play.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With activity checking on, starting an intent that nothing resolves fails, and
        // playLocalVideo reports this as "missing" instead of throwing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("missing", device("playLocalVideo", "path", video.getPath(), "player", "mxPlayer"));
    }

    @Test
    public void deviceFailuresAnswerOnce() throws Exception {
        // An unknown method answers with the NOT_IMPLEMENTED sentinel, not with an error.
        assertSame(TestDevice.NOT_IMPLEMENTED, device("noSuchMethod"));
        // A string passed where a number is expected fails with code DEVICE, and the message is
        // the exception's simple class name.
        EnvelopeException wrongType = deviceError("setScreenBrightness", "value", "bright");
        assertEquals("DEVICE", wrongType.code);
        assertEquals("ClassCastException", wrongType.getMessage());
        // Paths outside the download folders are refused, ".." included.
        File outside = write(new File(downloads, "MBNMovie2/a.mp4"), "a");
        // Both paths are refused: this one starts under MBNMovie but resolves into MBNMovie2, and
        // MBNMovie2 only shares the start of its name with MBNMovie.
        String climbing = new File(downloads, "MBNMovie/../MBNMovie2/a.mp4").getPath();
        assertEquals("IllegalArgumentException", deviceError("exportDownload", "path", climbing).getMessage());
        assertEquals("IllegalArgumentException", deviceError("playLocalVideo", "path", outside.getPath(), "player", "vlc").getMessage());
        assertEquals("IllegalArgumentException", deviceError("restoreLegacyDownload", "path", outside.getPath()).getMessage());
        File video = write(new File(downloads, "MBNMovie/b.mp4"), "b");
        // An unknown player name fails the same way, even for a file that passes the folder check.
        assertEquals("IllegalArgumentException", deviceError("playLocalVideo", "path", video.getPath(), "player", "x").getMessage());
        // This export is left waiting on the picker, so a second export while it is pending fails
        // with code export_busy.
        TestDevice.send(activity, "device", "exportDownload", map("path", video.getPath()));
        assertEquals("export_busy", deviceError("exportDownload", "path", video.getPath()).code);
    }

    @Test
    public void audioFocusIsHeldByOneOwner() {
        // Owner 1 takes focus; a release by owner 2 answers null and leaves owner 1 holding it.
        assertEquals(true, focus("acquire", 1));
        assertNull(focus("release", 2));
        assertEquals(Integer.valueOf(1), activity.audioFocus.focusOwner);
        // Only the holder's own release clears the owner.
        assertNull(focus("release", 1));
        assertNull(activity.audioFocus.focusOwner);
        // When the system refuses the focus request, acquire answers false and no owner is
        // recorded.
        shadowOf((AudioManager) activity.getSystemService("audio")).setNextFocusRequestResponse(
                AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(false, focus("acquire", 3));
        assertNull(activity.audioFocus.focusOwner);
        // An unknown audio_focus method gives NOT_IMPLEMENTED, while a null owner fails with code
        // "audio_focus".
        assertSame(TestDevice.NOT_IMPLEMENTED, focus("duck", 1));
        assertEquals("audio_focus", assertThrows(EnvelopeException.class, () -> focus("acquire", null)).code);
    }

    /**
     * Opens an in-memory database and runs each statement in order, so each test starts with only
     * the rows it lists.
     */
    private static SQLiteDatabase database(String... statements) {
        SQLiteDatabase database = SQLiteDatabase.create(null);
        for (String statement : statements) {
            database.execSQL(statement);
        }
        return database;
    }

    @Test
    public void droppedEventsClearWithTheUploadStampOrNotAtAll() {
        // The database holds one dropped-event row for source a and an upload stamp of 0.
        SQLiteDatabase db = database("CREATE TABLE log_event_dropped (log_source TEXT, events_dropped_count INTEGER)",
                "CREATE TABLE global_log_event_state (last_metrics_upload_ms BIGINT)",
                "INSERT INTO log_event_dropped VALUES ('a', 3)", "INSERT INTO global_log_event_state VALUES (0)");
        // With a clock that throws, execute fails, and the dropped row is still there afterwards,
        // so the clearing and the new stamp happen together or not at all.
        Clock broken = () -> { throw new IllegalStateException(); };
        assertThrows(IllegalStateException.class, () -> new PlatformMethodHandler(5, new Uploader(new EventStore(db, broken))).execute());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "log_event_dropped"));
        // With a working clock, execute answers null, removes the dropped row and stores 1234 as
        // the upload stamp.
        assertNull(new PlatformMethodHandler(5, new Uploader(new EventStore(db, () -> 1234L))).execute());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "log_event_dropped"));
        assertEquals(1234L, DatabaseUtils.longForQuery(db, "SELECT last_metrics_upload_ms FROM global_log_event_state", null));
    }

    @Test
    public void contextsWithEventsAreScheduled() {
        // Contexts 1 and 2 have events, two and one, while context 3 has none.
        SQLiteDatabase db = database("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT, priority INTEGER)",
                "CREATE TABLE events (context_id INTEGER)",
                "INSERT INTO transport_contexts VALUES (1, 'cct', 0), (2, 'cct', 1), (3, 'idle', 0)",
                "INSERT INTO events VALUES (1), (1), (2)");
        // The scheduler already holds (cct, 1) with 4 before startup runs.
        UploadScheduler scheduler = new UploadScheduler(null, null, null);
        scheduler.schedule(new TransportContext("cct", 1), 4, false);
        // As the expected map shows, startup adds (cct, 0) with 1, leaves (cct, 1) at 4 and skips
        // the idle context, which has no events.
        new PlatformMethodHandler(0, new TransportStartup(new EventStore(db, () -> 0L), scheduler)).execute();
        Map<TransportContext, Integer> expected = new HashMap<>();
        expected.put(new TransportContext("cct", 0), 1);
        expected.put(new TransportContext("cct", 1), 4);
        assertEquals(expected, scheduler.scheduled);
    }

    @Test
    public void uploadSendsGzippedJsonAndReadsTheOutcome() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new ArrayList<>();
        server.createContext("/ok", exchange -> {
            // Records the API key header followed by the gunzipped body, so one string checks
            // both.
            received.add(exchange.getRequestHeaders().getFirst("X-Goog-Api-Key")
                    + new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes()));
            // The reply sends the wait time as a JSON string and adds an unknown field; the client
            // still reads the wait as the long 1500.
            byte[] body = "{\"other\":[1],\"nextRequestWaitMillis\":\"1500\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            // This handler answers with a redirect that has a Location header and no body.
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1/next");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        Map<Class<?>, Function<Object, Object>> encoders = new HashMap<>();
        // The batch encodes as an object whose only field, logRequest, holds the batch's list.
        encoders.put(BatchedLogRequest.class, batch -> Collections.singletonMap("logRequest", ((BatchedLogRequest) batch).logRequests));
        PlatformMethodHandler backend = new PlatformMethodHandler(0, new TransportBackend(new JsonEncoder(new JsonEncoderConfig(encoders, new HashMap<>(), null, true)), 5000));
        // The null field of this request map is missing from the body recorded below, and the
        // count 2 stays a JSON number.
        BatchedLogRequest batch = new BatchedLogRequest(Arrays.asList(map("source", "app", "skipped", null, "events", 2)));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            UploadResult ok = backend.sendUploadRequest(new UploadScheduler(new URL(base + "/ok"), batch, "key"));
            assertEquals(200, ok.statusCode);
            assertEquals(1500L, ok.nextRequestWaitMillis);
            assertEquals(Collections.singletonList("key{\"logRequest\":[{\"source\":\"app\",\"events\":2}]}"), received);
            // With a null key, the 302 comes back as a result that carries the Location URL, and
            // the redirect is not followed.
            UploadResult moved = backend.sendUploadRequest(new UploadScheduler(new URL(base + "/moved"), batch, null));
            assertEquals(302, moved.statusCode);
            assertEquals(new URL("http://127.0.0.1/next"), moved.redirect);
        } finally {
            server.stop(0);
        }
        // The socket is bound and then closed at once, so its port is expected to have no
        // listener, and the failed connection comes back as status 500.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals(500, backend.sendUploadRequest(new UploadScheduler(new URL("http://127.0.0.1:" + closed.getLocalPort()), batch, null)).statusCode);
    }

    @Test
    public void completionRolesEndTheirTarget() throws Exception {
        // The lock is held before the handler runs, and WakeLockHolder.wakeLock is reset
        // afterwards so later tests do not see it.
        PowerManager.WakeLock lock = ((PowerManager) activity.getSystemService("power")).newWakeLock(1, "test");
        lock.acquire();
        WakeLockHolder.wakeLock = lock;
        // An intent marked with the WAKEFUL extra makes completion release the held lock.
        new PlatformMethodHandler(6, new Intent().putExtra(WakeLockHolder.WAKEFUL, true)).onComplete(null);
        WakeLockHolder.wakeLock = null;
        assertFalse(lock.isHeld());
        BindRequest bind = new BindRequest();
        // Completion finishes the bind request's task successfully.
        new PlatformMethodHandler(7, bind).onComplete(null);
        assertTrue(bind.completion.getTask().isSuccessful());
        ScheduledFuture<?> timeout = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        // Completion cancels a pending future, here one due in an hour.
        new PlatformMethodHandler(0, timeout).onComplete(null);
        assertTrue(timeout.isCancelled());
    }

    @Test
    public void keyEventReplyTellsWhetherItWasHandled() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        // The outer handler wraps an inner handler, which forwards the decision to the responder.
        PlatformMethodHandler reply = new PlatformMethodHandler(0, new PlatformMethodHandler(0, (KeyEventResponder) answers::add));
        // The answer is true only when the reply has handled set to true; a null reply and an
        // object without the key both answer false.
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(null);
        reply.reply(new JSONObject());
        assertEquals(Arrays.asList(true, false, false), answers);
    }
}
