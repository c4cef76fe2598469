package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * A secure store whose key is guarded by biometrics, as SecureStorage's migration steps (kinds 5
 * and 6) use it. The store itself decides how markers are written and how everything is deleted.
 */
public abstract class BiometricStorage {
    public final Context context;
    public final CipherFactory cipherFactory;
    public final StorageOptions options;
    // The cipher entries are read and written with; swapped when a migration completes.
    public SecureStorage storageCipher;

    protected BiometricStorage(Context context, CipherFactory cipherFactory, StorageOptions options) {
        this.context = context;
        this.cipherFactory = cipherFactory;
        this.options = options;
    }

    public abstract void updateAlgorithmMarkers(Delegate config);

    /**
     * Deletes every entry and reports to callback.
     */
    public abstract void deleteAll(Delegate config, ResultCallback callback);

    /**
     * Writes each value, encrypted with cipher and Base64-encoded, under its key.
     */
    public static void encryptAll(Map<?, ?> values, SharedPreferences preferences, SecureStorage cipher) throws Exception {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            byte[] encrypted = cipher.encrypt(String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8));
            editor.putString((String) entry.getKey(), Base64.encodeToString(encrypted, Base64.DEFAULT));
        }
        editor.commit();
    }

    /**
     * Makes the store's ciphers (SecureStorage kind 10 or 11) and reaches its KeyStore key.
     */
    public interface CipherFactory {
        SecureStorage create(Context context, Cipher cipher) throws Exception;

        boolean supportsKeyStore();

        KeyManager keyManager(Context context) throws Exception;
    }

    public interface KeyManager {
        void deleteKey() throws Exception;
    }
}
