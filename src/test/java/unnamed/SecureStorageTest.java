/*
 * Tests SecureStorage in each shape it is built in: a store that keeps a wrapped key in
 * preferences and encrypts with it, migration and algorithm-change callbacks over
 * BiometricStorage, a named message channel, a formatted logger with a native library path, a
 * styled-text builder, cached permission checks, delayed stop calls, and serial and main-thread
 * executors. Shared state is the application context, the log list that callbacks append to in
 * call order, and a key wrapper that turns a key into readable text and back. Most tests drive the
 * code and then assert on log, so its order is the order of the calls.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.*;
import android.util.Base64;

import java.security.Key;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Object> log = new ArrayList<>();
    /**
     * Wraps a key as "w" followed by its Base64 encoding, and unwraps it by dropping that first
     * character and decoding the rest as an AES key.
     */
    final KeyWrapper wrapper = new KeyWrapper() {
        public byte[] wrap(Key k) { return ("w" + Base64.encodeToString(k.getEncoded(), 0)).getBytes(); }
        public Key unwrap(byte[] w) { return new SecretKeySpec(Base64.decode(new String(w).substring(1), 0), "AES"); }
    };

    /**
     * Builds an AES cipher in the given mode; it serves as the key wrapper for the second pair of
     * stores below.
     */
    static Cipher keyCipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(new byte[16], "AES"));
        return c;
    }

    @Test
    public void ciphersKeepTheirStoredKey() throws Exception {
        SharedPreferences prefs = ctx.getSharedPreferences("s11", 0);
        StorageOptions o = new StorageOptions("s11", "p", false);
        SecureStorage a = new SecureStorage(ctx, wrapper, o);
        // The only stored preference is the wrapped key, Base64-encoded, so its first decoded byte
        // is the wrapper's 'w'.
        assertEquals('w', Base64.decode((String) prefs.getAll().values().iterator().next(), 0)[0]);
        byte[] x = "hello".getBytes();
        byte[] enc = a.encrypt(x);
        // Encrypting 5 bytes gives 33 bytes, so 28 bytes are added around the input.
        assertEquals(12 + 5 + 16, enc.length);
        // A second instance on the same preferences can decrypt, so it loads the stored key
        // instead of making a new one.
        assertArrayEquals(x, new SecureStorage(ctx, wrapper, o).decrypt(enc));
        a.deleteStoredKey(ctx);
        assertTrue(prefs.getAll().isEmpty());
        o = new StorageOptions("s10", "p", false);
        // b encrypts with a cipher in encrypt mode and b2 with one in decrypt mode; both use the
        // key stored under s10, so the round trip works.
        SecureStorage b = new SecureStorage(ctx, keyCipher(Cipher.ENCRYPT_MODE), o);
        SecureStorage b2 = new SecureStorage(ctx, keyCipher(Cipher.DECRYPT_MODE), o);
        assertArrayEquals(x, b2.decrypt(b.encrypt(x)));
        b2.deleteStoredKey(ctx);
        assertTrue(ctx.getSharedPreferences("s10", 0).getAll().isEmpty());
    }

    /**
     * Logs "result" on success and the exception itself on error.
     */
    UploadRequest callback() {
        return new UploadRequest() {
            public Object get() { return this; }
            public void onResult(Object o) { log.add("result"); }
            public void onError(Exception e) { log.add(e); }
        };
    }

    /**
     * Builds storage over the "data" preferences with prefix p_: its factory logs "create", its
     * key manager logs "deleteKey", its marker update logs the sorted preference keys at that
     * moment, and its deleteAll logs and then reports success.
     */
    BiometricStorage storage(boolean reset) {
        return new BiometricStorage(ctx, new BiometricStorage.CipherFactory() {
            public SecureStorage create(Context c, Cipher k) throws Exception { log.add("create"); return new SecureStorage(c, wrapper, new StorageOptions("new", "p", reset)); }
            public boolean supportsKeyStore() { return true; }
            public BiometricStorage.KeyManager keyManager(Context c) { return () -> log.add("deleteKey"); }
        }, new StorageOptions("data", "p_", reset)) {
            public void updateAlgorithmMarkers(Delegate config) { log.add("markers " + new TreeSet<>(context.getSharedPreferences("data", 0).getAll().keySet())); }
            public void deleteAll(Delegate config, ResultCallback cb) { log.add("deleteAll"); cb.onResult(null); }
        };
    }

    @Test
    public void migrationStepsRunInOrder() throws Exception {
        SharedPreferences data = ctx.getSharedPreferences("data", 0);
        // This backup entry is gone by the time the markers are logged, since they list only p_a.
        data.edit().putString("p_a.bak", "old").commit();
        BiometricStorage storage = storage(false);
        SecureStorage old = new SecureStorage(ctx, wrapper, new StorageOptions("old", "p", false));
        HashMap<String, String> values = new HashMap<>();
        values.put("p_a", "1");
        MigrationRequest request = new MigrationRequest(callback(), storage, null, data, Collections.singletonMap("a.bak", "old"));
        // A successful result creates the new cipher, writes p_a, updates the markers, deletes the
        // old key and then reports success, in that order.
        new SecureStorage(request, null, values, old).onResult(null);
        assertEquals(Arrays.asList("create", "markers [p_a]", "deleteKey", "result"), log);
        // The stored p_a decrypts with the new cipher back to "1", and the old store's preferences
        // end up empty.
        assertEquals("1", new String(storage.storageCipher.decrypt(Base64.decode(data.getString("p_a", null), 0))));
        assertTrue(ctx.getSharedPreferences("old", 0).getAll().isEmpty());
        log.clear();
        Exception denied = new Exception("denied");
        // On error, the callback receives a new exception whose cause is the original one.
        new SecureStorage(request, null, values, old).onError(denied);
        assertSame(denied, ((Exception) log.get(0)).getCause());
        log.clear();
        Delegate config = new Delegate(0, null, null);
        // With reset set, a failed AES->RSA step deletes all data and reports success; without
        // reset, the error reaches the callback with the step name in parentheses in its message.
        new SecureStorage(storage(true), callback(), config, "AES->RSA").onError(denied);
        new SecureStorage(storage(false), callback(), config, "AES->RSA").onError(denied);
        assertEquals(Arrays.asList("deleteAll", "result"), log.subList(0, 2));
        assertTrue(((Exception) log.get(2)).getMessage().contains("(AES->RSA)"));
    }

    @Test
    public void messageChannelAndLibraryHelpers() {
        FlutterEngine engine = new FlutterEngine(ctx);
        PayloadCodec codec = new PayloadCodec() {
            public java.nio.ByteBuffer encode(Object m) { return TextMessageCodec.encodeMessage((String) m); }
            public Object decode(java.nio.ByteBuffer m) { return TextMessageCodec.decodeMessage(m); }
        };
        SecureStorage channel = new SecureStorage(engine, "ch", codec, null);
        // The Dart side answers each message with a question mark appended.
        FlutterEngine.setDartHandler("ch", (m, r) -> r.reply(codec.encode(codec.decode(m) + "?")));
        // The reply reaches the callback decoded, and with a null callback the reply is dropped.
        channel.sendMessage("ping", log::add);
        channel.sendMessage("quiet", null);
        // Messages from the Dart side reach the registered listener decoded, and its reply goes
        // back encoded.
        channel.registerListener((m, r) -> r.reply(m + "!"));
        engine.sendFromDart("ch", codec.encode("hi"), r -> log.add(codec.decode(r)));
        assertEquals(Arrays.asList("ping?", "hi!"), log);
        // Nothing is logged until fourth is set, so only one FlutterJNI entry is recorded below.
        SecureStorage loader = new SecureStorage(8);
        // The German default locale would format 1.5 as "1,5", so the "1.5" logged below shows
        // that the formatting ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        loader.logFormatted("quiet %s", "x");
        loader.fourth = "logger";
        loader.logFormatted("%.1f", 1.5);
        assertEquals(1, ShadowLog.getLogsForTag("FlutterJNI").size());
        assertEquals("1.5", ShadowLog.getLogsForTag("FlutterJNI").get(0).msg);
        // getNativeLibraryFile points at libflutter.so inside app_lib.
        assertTrue(loader.getNativeLibraryFile(ctx).getPath().endsWith("app_lib/libflutter.so"));
    }

    @Test
    public void styledText() {
        // The spell-out range covers "abc", and the fr range covers "def".
        List<SpanRange> ranges = Arrays.asList(new SpanRange(SpanRange.Type.SPELLOUT, 0, 3), new LocaleRange(4, 7, "fr"));
        // A de locale span is added besides the fr one, and the link runs to 7, the end of the
        // text.
        SpannableString s = new SecureStorage("abc def", ranges, "de", "https://x", 3).buildStyledText();
        assertEquals(3, s.getSpanEnd(s.getSpans(0, 3, TtsSpan.class)[0]));
        LocaleSpan[] locales = s.getSpans(0, 7, LocaleSpan.class);
        assertEquals("fr", locales[0].getLocale().getLanguage());
        assertEquals("de", locales[1].getLocale().getLanguage());
        assertEquals(7, s.getSpanEnd(s.getSpans(0, 7, URLSpan.class)[0]));
        // With no text there is nothing to style, and the result is null.
        assertNull(new SecureStorage(null, null, null, null, 3).buildStyledText());
    }

    @Test
    public void permissionChecksAreCached() {
        // getInstance returns the same instance on each call.
        assertSame(SecureStorage.getInstance(), SecureStorage.getInstance());
        SecureStorage s = new SecureStorage(0);
        assertFalse(s.checkWakeLockPermission(ctx) || s.checkNetworkStatePermission(ctx));
        // Granting the permissions does not change the answers of an instance that has already
        // checked, so results are cached per instance; a new instance sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WAKE_LOCK", "android.permission.ACCESS_NETWORK_STATE");
        assertFalse(s.checkWakeLockPermission(ctx) || s.checkNetworkStatePermission(ctx));
        s = new SecureStorage(0);
        assertTrue(s.checkWakeLockPermission(ctx) && s.checkNetworkStatePermission(ctx));
    }

    @Test
    public void timeLimitAndExecutors() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each stop request goes out as a method call, logged as the method name plus its
        // arguments.
        SecureStorage limiter = new SecureStorage(new EncoderFactory(0), (call, result) -> {
            log.add(call.method + " " + call.arguments);
            result.success(null);
        });
        limiter.scheduleDelayed(new TaskKey("a"));
        limiter.scheduleDelayed(new TaskKey("b"));
        limiter.cancelScheduled(new TaskKey("b"));
        // Nothing is sent after 89 minutes; at 90 only a's stopWork goes out, because b was
        // cancelled, and the pending map in fourth is empty afterwards.
        main.idleFor(89, TimeUnit.MINUTES);
        assertTrue(log.isEmpty());
        main.idleFor(1, TimeUnit.MINUTES);
        assertEquals(Arrays.asList("stopWork a"), log);
        assertTrue(((Map<?, ?>) limiter.fourth).isEmpty());
        log.clear();
        SecureStorage ex = new SecureStorage(Executors.newFixedThreadPool(4));
        List<Integer> order = new Vector<>(), want = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // A four-thread pool backs first, yet the 50 tasks record 0 to 49 in submission order, so
        // first runs them one at a time.
        for (int i = 0; i < 50; i++) {
            int n = i;
            want.add(n);
            ((Executor) ex.first).execute(() -> order.add(n));
        }
        ((Executor) ex.first).execute(done::countDown);
        // done is queued after all 50 tasks, so once it counts down the order list is complete.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        ((Executor) ex.fourth).execute(() -> log.add(order));
        // fourth runs its task on the main looper, so nothing is logged until the looper is idled.
        assertTrue(log.isEmpty());
        main.idle();
        assertEquals(Arrays.asList(want), log);
    }
}
