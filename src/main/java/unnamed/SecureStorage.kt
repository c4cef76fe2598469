/*
 * Behaviour is chosen by the kind value each constructor sets, and the four untyped slots first to
 * fourth hold whatever that kind needs. Kinds 10 and 11 are AES/GCM storage ciphers: the
 * constructor loads or creates a key kept wrapped in SharedPreferences, and encrypt/decrypt add or
 * strip a random 12-byte IV. Kind 5 and other kinds report migration results through onResult and
 * onError. Kind 7 routes party intents to a MethodChannel, kind 2 sends on a named message bus
 * channel, kind 4 loads state once under a lock, and kind 13 tracks delayed tasks. Most methods
 * cast the slots to the types their own kind stores, so a method called on the wrong kind throws
 * ClassCastException.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Base64
import android.util.Log

import com.normelix.movie.MainActivity

import io.flutter.embedding.engine.FlutterJNI

import java.io.File
import java.io.Serializable
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class SecureStorage : ResultCallback, ValueProvider {
    // Selects which of the merged roles this instance plays.
    @JvmField
    val kind: Int

    /**
     * Role-dependent slot whose type is fixed by whichever constructor ran; the methods cast it
     * without checks.
     */
    @JvmField
    var first: Any? = null
    @JvmField
    var second: Any? = null
    @JvmField
    var third: Any? = null
    @JvmField
    var fourth: Any? = null

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Expects the layout encrypt writes: a 12-byte IV, then the GCM ciphertext with its 16-byte
     * tag. For example, 40 input bytes split into a 12-byte IV and 28 bytes that decrypt to 12
     * plaintext bytes. Input shorter than 12 bytes makes arraycopy throw, and a tampered or
     * wrong-key input fails tag verification in doFinal.
     */
    fun decrypt(encrypted: ByteArray): ByteArray {
        if (kind == 10) {
            val iv = ByteArray(12)
            System.arraycopy(encrypted, 0, iv, 0, iv.size)
            val cipherText = ByteArray(encrypted.size - iv.size)
            System.arraycopy(encrypted, iv.size, cipherText, 0, cipherText.size)
            // The IV and tag length must match the ones used in
            // encrypt, or tag verification fails.
            val parameterSpec = GCMParameterSpec(128, iv)
            (second as Cipher).init(Cipher.DECRYPT_MODE, fourth as SecretKeySpec, parameterSpec)
            return (second as Cipher).doFinal(cipherText)
        }
        // For kinds other than 10, the key is cast to the general Key type, since kind 11 stores
        // whatever KeyWrapper.unwrap returns.
        val iv: ByteArray = ByteArray(12)
        System.arraycopy(encrypted, 0, iv, 0, iv.size)
        val ivSpec = GCMParameterSpec(128, iv)

        val cipherText = ByteArray(encrypted.size - iv.size)
        System.arraycopy(encrypted, iv.size, cipherText, 0, cipherText.size)
        (second as Cipher).init(Cipher.DECRYPT_MODE, fourth as Key, ivSpec)
        return (second as Cipher).doFinal(cipherText)
    }

    /**
     * Acts only on intents that carry "party_room". The extras are packed into a map that is kept
     * in fourth and passed to the Dart side as the "open" method. Missing long extras default to
     * 0.
     */
    fun handlePartyIntent(intent: Intent?) {
        if (intent == null || !intent.hasExtra("party_room")) {
            return
        }
        fourth = MapBuilder.build(
            KeyValuePair("room_id", intent.getStringExtra("party_room")),
            KeyValuePair("message_id", intent.getLongExtra("party_message", 0L)),
            KeyValuePair("user_id", intent.getLongExtra("party_user", 0L)),
            KeyValuePair("app", intent.getStringExtra("party_app"))
        )
        // Removing the marker extra means a later call with this same intent returns at the
        // hasExtra check, so the room is opened only once.
        intent.removeExtra("party_room")
        (second as MethodChannel).invokeMethod("open", fourth as Map<*, *>, null)
    }

    /**
     * If the registry is empty and initialisation returns null, Logger.fail throws, so result is
     * left to the caller's error path.
     */
    fun syncNotificationPreference(result: MethodResult) {
        val activity = first as Activity
        // Copies the pending values while holding the shared lock, so the emptiness check below
        // works on a stable snapshot.
        val apps = synchronized(FirebaseSupport.LOCK) {
            ArrayList(FirebaseSupport.pending.values)
        }
        // Continues only if at least one app is pending or a stored token is found for the
        // activity.
        if (apps.isEmpty() && FirebaseSupport.findStoredToken(activity) == null) {
            Logger.fail("Firebase is not configured")
            return
        }

        // On API 33 and above, the POST_NOTIFICATIONS runtime permission must also be granted.
        // Below 33 only the manager's enabled flag counts.
        val enabled = NotificationHelper(activity).manager.areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                IntentLauncher.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") ==
                PackageManager.PERMISSION_GRANTED)
        (first as Activity).getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .commit()
        // The flag was written with commit, which is synchronous, so it is stored before
        // registration is scheduled and before success is reported.
        if (enabled) PartyPushManager.schedulePushRegistration(first as Activity)
        result.success(enabled)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Each call draws a fresh 12-byte IV from the SecureRandom in third. A GCM cipher will not
     * encrypt twice with the same key and IV, so a fresh IV and a new init are needed on every
     * call.
     */
    fun encrypt(data: ByteArray): ByteArray {
        if (kind == 10) {
            val iv = ByteArray(12)
            (third as SecureRandom).nextBytes(iv)
            val parameterSpec = GCMParameterSpec(128, iv)
            (second as Cipher).init(Cipher.ENCRYPT_MODE, fourth as SecretKeySpec, parameterSpec)
            val cipherText = (second as Cipher).doFinal(data)
            // Output is IV followed by ciphertext and tag. For example, 5 data bytes give 12 + 5 +
            // 16 = 33 bytes, which is the layout decrypt splits.
            val encrypted = ByteArray(iv.size + cipherText.size)
            System.arraycopy(iv, 0, encrypted, 0, iv.size)
            System.arraycopy(cipherText, 0, encrypted, iv.size, cipherText.size)
            return encrypted
        }
        val iv: ByteArray = ByteArray(12)
        (third as SecureRandom).nextBytes(iv)
        val ivSpec = GCMParameterSpec(128, iv)
        (second as Cipher).init(Cipher.ENCRYPT_MODE, fourth as Key, ivSpec)
        val cipherText = (second as Cipher).doFinal(data)
        val encrypted = ByteArray(iv.size + cipherText.size)
        System.arraycopy(iv, 0, encrypted, 0, iv.size)
        System.arraycopy(cipherText, 0, encrypted, iv.size, cipherText.size)
        return encrypted
    }

    /**
     * Points into the app-private "lib" directory, which getDir creates if it is missing, using
     * the platform file name for "flutter" (libflutter.so on Android).
     */
    fun getNativeLibraryFile(context: Context): File {
        return File(
            context.getDir("lib", Context.MODE_PRIVATE),
            System.mapLibraryName("flutter")
        )
    }

    /**
     * first holds the text, second a list of span ranges, third a language tag and fourth a URL.
     * Returns null when there is no text.
     */
    fun buildStyledText(): SpannableString? {
        val text = first as String? ?: return null
        val spannable = SpannableString(text)
        (second as List<SpanRange>?)?.forEach { style ->
            when (Helpers.ordinalOf(style.type)) {
                0 -> spannable.setSpan(
                    TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                    style.start,
                    style.end,
                    0
                )

                1 -> spannable.setSpan(
                    LocaleSpan(
                        Locale.forLanguageTag((style as LocaleRange).languageTag)
                    ),
                    style.start,
                    style.end,
                    0
                )
            }
        }
        // The URL and locale spans cover the whole text and are skipped when their string is null
        // or empty.
        if ((fourth as String?)?.isNotEmpty() == true) {
            spannable.setSpan(URLSpan(fourth as String?), 0, text.length, 0)
        }
        if ((third as String?)?.isNotEmpty() == true) {
            spannable.setSpan(LocaleSpan(Locale.forLanguageTag(third as String?)), 0, text.length, 0)
        }
        return spannable
    }

    /**
     * Removes the wrapped-key entry that this kind's constructor writes, from the preferences file
     * named in first. apply writes asynchronously.
     */
    fun deleteStoredKey(context: Context) {
        if (kind == 10) {
            context.getSharedPreferences(first as String, Context.MODE_PRIVATE)
                .edit()
                .remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK")
                .apply()
            return
        }
        context.getSharedPreferences(first as String, Context.MODE_PRIVATE).edit()
            .remove("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply()
    }

    /**
     * The map entry is removed while holding the lock object in third, and the handler callback is
     * removed after the lock is released. A task with no entry returns early.
     */
    fun cancelScheduled(task: TaskKey) {
        val scheduled = synchronized(third!!) {
            (fourth as LinkedHashMap<Any?, Any?>).remove(task) as Runnable?
        } ?: return
        ((first as EncoderFactory).handler as Handler).removeCallbacks(scheduled)
    }

    /**
     * The entry goes into the map before the runnable is posted, so a cancel issued right
     * afterwards finds it. The delay is 5,400,000 ms, which is 90 minutes.
     */
    fun scheduleDelayed(task: TaskKey) {
        val scheduled = DelayedRunnable(14, this, task)
        synchronized(third!!) {
            (fourth as LinkedHashMap<Any?, Any?>).put(task, scheduled)
        }
        ((first as EncoderFactory).handler as Handler).postDelayed(scheduled, 5400000L)
    }

    /**
     * third is a private lock object guarding the task-to-runnable map in fourth, which
     * cancelScheduled and scheduleDelayed both use.
     */
    constructor(factory: EncoderFactory, runner: TaskRunner) {
        kind = 13
        first = factory
        second = runner
        third = Any()
        fourth = LinkedHashMap<Any?, Any?>()
    }

    /**
     * Stores the four values as given with the given kind; get() uses this to build kind-14
     * instances.
     */
    constructor(arg: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = arg
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Kind 11 reads the stored wrapped key and restores it with keyWrapper.unwrap. On first use it
     * generates 16 random bytes (AES-128) and stores their wrapped form as Base64.
     */
    @Throws(Exception::class)
    constructor(context: Context, keyWrapper: KeyWrapper, options: StorageOptions) {
        kind = 11
        first = options.preferencesName()
        third = SecureRandom()
        val preferences = context.getSharedPreferences(first as String, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        val encryptedAES = preferences.getString("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
        second = Cipher.getInstance("AES/GCM/NoPadding")
        if (encryptedAES != null) {
            fourth = keyWrapper.unwrap(Base64.decode(encryptedAES, Base64.DEFAULT))
            return
        }
        val aes = ByteArray(16)
        (third as SecureRandom).nextBytes(aes)
        fourth = SecretKeySpec(aes, "AES")
        editor.putString(
            "AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
            Base64.encodeToString(keyWrapper.wrap(fourth as SecretKeySpec), Base64.DEFAULT)
        )
        // apply saves asynchronously, while the new key is already in fourth for this instance's
        // use.
        editor.apply()
    }

    /**
     * Sets only the kind; all four slots stay null.
     */
    constructor(kind: Int, z: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 8 fills first, second and third, and fourth stays null. Every other kind, including the
     * kind-0 singleton from getInstance, gets only an empty ArrayDeque in fourth.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> {
                val pushManager = PartyPushManager()
                val cache = SizedCache(10)
                first = HashSet<Any?>()
                second = pushManager
                third = cache
            }

            else -> {
                first = null
                second = null
                third = null
                fourth = ArrayDeque<Any?>()
            }
        }
    }

    /**
     * Kind 10 uses the one keyCipher either to decrypt a stored key or to encrypt a new one, so it
     * must be set up for the direction that will run. A stored key decrypts into a SecretKeySpec.
     * Otherwise 32 random bytes (AES-256) become the key, and their encrypted form is saved as
     * Base64.
     */
    @Throws(
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    constructor(context: Context, cipher: Cipher?, options: StorageOptions) {
        kind = 10
        val fileName = options.preferencesName()
        first = fileName
        third = SecureRandom()
        val keyCipher = cipher ?: Cipher.getInstance("AES/GCM/NoPadding")
        val preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        val existingEncryptedAES =
            preferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null)
        if (existingEncryptedAES != null) {
            fourth = SecretKeySpec(
                keyCipher.doFinal(Base64.decode(existingEncryptedAES, Base64.DEFAULT)),
                "AES"
            )
        } else {
            val aes = ByteArray(32)
            (third as SecureRandom).nextBytes(aes)
            fourth = SecretKeySpec(aes, "AES")
            val encryptedAES = keyCipher.doFinal(aes)
            val editor = preferences.edit()
            editor.putString(
                "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
                Base64.encodeToString(encryptedAES, Base64.DEFAULT)
            )
            editor.apply()
        }
        // The data cipher is a separate instance from keyCipher, so encrypt and decrypt never
        // reinitialise the key cipher.
        second = Cipher.getInstance("AES/GCM/NoPadding")
    }

    /**
     * Builds a channel of capacity Int.MAX_VALUE. If the scope's context holds a job, a completion
     * listener is attached that runs onClose with this instance.
     */
    constructor(scope: CoroutineHost, onClose: CloseAction, handler: ElementHandler) {
        kind = 9
        second = handler
        first = scope
        third = TransportLogger.createChannel(Int.MAX_VALUE, null, 6)
        fourth = EncoderFactory(2)
        (scope.coroutineContext().lookup(ContextKeys.JOB) as Cancellable?)?.onCompletion(CompletionListener(onClose, this))
    }

    /**
     * Tasks go through a SerialExecutor wrapping the given executor, while third and fourth
     * provide main-thread execution.
     */
    constructor(executor: ExecutorService) {
        kind = 16
        third = Handler(Looper.getMainLooper())
        fourth = MainThreadExecutor(1, this)
        val serialExecutor = SerialExecutor(executor, 0)
        first = serialExecutor
        second = IntentLauncher.asDispatcher(serialExecutor)
    }

    /**
     * Builds a new kind-14 instance from the four providers on every call, so each get() result is
     * separate.
     */
    override fun get(): Any? {
        return SecureStorage(
            (first as InstanceProvider).get() as Executor?,
            (second as InstanceProvider).get() as LogEventStore,
            (third as UploadRequest).get() as UploadRequest,
            (fourth as InstanceProvider).get() as LogEventStore,
            14
        )
    }

    companion object {
        @JvmField
        var instance: SecureStorage? = null

        /**
         * Synchronized lazy creation means concurrent first calls still produce a single kind-0
         * instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): SecureStorage? {
            if (instance == null) {
                instance = SecureStorage(0)
            }
            return instance
        }
    }

    constructor(messageBus: MessageBus, channelName: String, codec: PayloadCodec, taskQueue: PartyPushManager?) {
        kind = 2
        second = messageBus
        first = channelName
        third = codec
        fourth = taskQueue
    }

    /**
     * Clears notification 8215. On API 26+, where notification channels exist, it also deletes the
     * party connection channel, then handles the launch intent.
     */
    constructor(activity: MainActivity, channel: MethodChannel) {
        kind = 7
        first = activity
        second = channel
        NotificationHelper(first as Activity).cancel(null, 8215)
        if (Build.VERSION.SDK_INT >= 26) {
            PlatformHelpers.deletePartyConnectionChannel((first as Activity).getSystemService(NotificationManager::class.java))
        }
        handlePartyIntent((first as Activity).intent)
    }

    constructor(text: String, values: Array<String>, url: String, attributes: Attributes) {
        kind = 12
        first = text
        second = values
        fourth = url
        third = attributes
    }

    /**
     * The list is copied, so later changes to the caller's list do not affect what invokeSuspend
     * sees.
     */
    constructor(loader: StateLoader, list: List<*>) {
        kind = 4
        fourth = loader
        first = SuspendLock()
        second = TransportLogger.createCompletion()
        third = ListUtils.copyOf(list)
    }

    constructor(storage: BiometricStorage, callback: UploadRequest, config: Delegate, algorithmChange: String) {
        kind = 6
        fourth = storage
        second = callback
        third = config
        first = algorithmChange
    }

    /**
     * Kind 5 carries a migration request, a cipher for the new biometric key, the decrypted values
     * to re-encrypt, and the old storage whose stored key is removed at the end.
     */
    constructor(request: MigrationRequest, cipher: Cipher?, values: HashMap<*, *>, oldStorage: SecureStorage) {
        kind = 5
        fourth = request
        first = cipher
        second = values
        third = oldStorage
    }

    /**
     * The permission result is cached in second, so the check runs only once per instance.
     */
    fun checkWakeLockPermission(context: Context): Boolean {
        // Lazily caches the check in second, so this relies on second starting as null.
        if (second == null) {
            second = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED
        }
        val boolValue = second as Boolean
        // Logs only when the permission is missing and debug logging is enabled for the tag.
        if (!boolValue && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging", "Missing Permission: android.permission.WAKE_LOCK " +
                        "this should normally be included by the manifest merger, but may needed " +
                        "to be manually added to your manifest"
            )
        }
        return second as Boolean
    }

    /**
     * Kinds other than 5 only report success to the UploadRequest in second. Kind 5 finishes a
     * migration after the second authentication: the old data is re-encrypted first, and the
     * backup is deleted only after that succeeds. Any exception up to the final callback goes to
     * the request's callback as an error.
     */
    override fun onResult(result: Any?) {
        if (kind != 5) {
            Log.i("FlutterSecureStorage", "Data migration completed successfully!")
            (second as UploadRequest).onResult(null)
            return
        }
        val userAuths = second as HashMap<*, *>
        val request = fourth as MigrationRequest
        val completer = request.callback

        val biometricStorage = request.storage
        try {
            android.util.Log.d(
                "FlutterSecureStorage",
                "Step 4/8: Initializing current biometric cipher..."
            )
            val config = request.config
            val options = request.preferences
            val context = biometricStorage.context
            val cipher = biometricStorage.cipherFactory.create(biometricStorage.context, (first as Cipher?))
            // An empty map skips encryption, but the backup deletion, marker update and key
            // deletion still run.
            if (userAuths.isEmpty()) {
                android.util.Log.i("FlutterSecureStorage", "Step 5/8: No data to encrypt, skipping...")
            } else {
                android.util.Log.d("FlutterSecureStorage", "Step 5/8: Encrypting all data with current biometric cipher...")
                BiometricStorage.encryptAll(userAuths, options, cipher)
            }
            android.util.Log.d("FlutterSecureStorage", "Step 6/8: Deleting backup after successful re-encryption...")
            MathUtils.deleteBackup(options, request.backup, config, biometricStorage.options.prefix)
            android.util.Log.d("FlutterSecureStorage", "Step 7/8: Updating algorithm markers to current...")
            biometricStorage.updateAlgorithmMarkers(config)
            android.util.Log.d("FlutterSecureStorage", "Step 8/8: Deleting old biometric AES key from Android KeyStore...")
            // A failure while deleting the old key is logged and tolerated, so the migration still
            // completes.
            if (biometricStorage.cipherFactory.supportsKeyStore()) {
                try {
                    val keyManager = biometricStorage.cipherFactory.keyManager(context)
                    keyManager.deleteKey()
                    (third as SecureStorage).deleteStoredKey(context)
                    android.util.Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
                } catch (e: Exception) {
                    android.util.Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e)
                }
            }
            // The storage switches to the new cipher only after every earlier step has succeeded.
            biometricStorage.storageCipher = cipher
            android.util.Log.i("FlutterSecureStorage", "Biometric\u2192Biometric migration WITH BACKUP completed! Data now uses new biometric cipher.")
            android.util.Log.i("FlutterSecureStorage", "Migrated ${userAuths.size} data items with new biometric algorithm.")
            completer.onResult(null)
        } catch (e: Exception) {
            android.util.Log.e("FlutterSecureStorage", "Failed to complete migration after second authentication", e)
            completer.onError(e)
        }
    }

    /**
     * Kind 5 wraps the error as a cancelled migration. Other kinds either delete all data when
     * resetOnError is set, with the result callback passed to deleteAll, or report an error that
     * names the algorithm change held in first.
     */
    override fun onError(exc: Exception) {
        if (kind == 5) {
            val request = fourth as MigrationRequest
            Log.e(
                "FlutterSecureStorage",
                "Second biometric authentication failed for migration",
                exc
            )
            request.callback.onError(Exception("Migration cancelled: Second biometric authentication failed", exc))
            return
        }

        val result = second as UploadRequest
        Log.e("FlutterSecureStorage", "Data migration failed: ${exc.message}", exc)
        val storage = fourth as BiometricStorage
        if (storage.options.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            storage.deleteAll(third as Delegate, result)
            return
        }
        Log.e(
            "FlutterSecureStorage",
            "Set resetOnError=true to automatically delete data after migration failure."
        )
        result.onError(
            Exception(
                "Migration failed after algorithm change (" + (first as String?) + "). " +
                    "Enable resetOnError=true or call deleteAll().",
                exc
            )
        )
    }

    /**
     * Same lazy caching as the wake-lock check, kept in third instead of second.
     */
    fun checkNetworkStatePermission(context: Context): Boolean {
        if (third == null) {
            third = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
        }
        if (!(third as Boolean) && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d(
                "FirebaseMessaging", "Missing Permission: android.permission.ACCESS_NETWORK_STATE this should normally be included by " +
                        "the manifest merger, but may needed to be manually added to your manifest"
            )
        }
        return third as Boolean
    }

    /**
     * A non-empty list makes the loader's runner execute a LoadTask, while a null or empty list
     * loads directly with false. Either snapshot is then pushed into the loader's state.
     */
    suspend fun invokeSuspend(): Any? {
        val loader = fourth as StateLoader
        val items = third as List<*>?
        val snapshot: Snapshot = if (items != null && !items.isEmpty()) {
            loader.runner().run(LoadTask(loader, this, null)) as Snapshot
        } else {
            StateLoader.load(loader, false) as Snapshot
        }
        (fourth as StateLoader).state.update(snapshot)
        return Unit
    }

    /**
     * Checks completion before and again after taking the lock, so only one caller runs the load.
     * If invokeSuspend throws, completion is not set and finally releases the lock, so a later
     * call tries again.
     */
    suspend fun runWithLock(): Any? {
        if ((second as Completion).isDone()) {
            return Unit
        }
        (first as SuspendLock).lock()
        try {
            if ((second as Completion).isDone()) {
                return Unit
            }
            invokeSuspend()
            (second as Completion).complete(Unit)
        } finally {
            (first as SuspendLock).unlock(null)
        }
        return Unit
    }

    /**
     * The payload is encoded with the codec in third and sent on the channel named in first. A
     * reply adapter is made only when a callback is given.
     */
    fun sendMessage(data: Serializable?, callback: PlatformCallHandler?) {
        val message = (third as PayloadCodec).encode(data)
        val replyCallback = if (callback == null) null else ReplyAdapter(0, this, callback)
        (second as MessageBus).send(first as String, message, replyCallback)
    }

    /**
     * Locale.US keeps number and date formatting independent of the device locale. The message
     * reaches FlutterJNI only when fourth is non-null.
     */
    fun logFormatted(pattern: String, vararg args: Any?) {
        val message = String.format(Locale.US, pattern, *args)
        if (fourth != null) {
            FlutterJNI.log(message)
        }
    }

    /**
     * A null listener registers a null handler. When a task queue is held in fourth, the handler
     * is bound to that queue.
     */
    fun registerListener(listener: MessageListener?) {
        val channel = listener?.let {
            Delegate(6, this, it)
        }
        val store = fourth as PartyPushManager?
        if (store != null) {
            (second as MessageBus).setHandlerWithQueue(first as String, channel, store)
        } else {
            (second as MessageBus).setHandler(first as String, channel)
        }
    }
}
