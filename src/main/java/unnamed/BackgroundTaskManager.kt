/*
 * Schedules, cancels and tracks background transfer tasks through JobScheduler or WorkManager. It
 * also relays task callbacks over a channel on the main thread and keeps small AES-GCM encrypted
 * values (sessions, a reply queue) and plain cursors in private SharedPreferences. The companion
 * holds nine shared instances, the keystore key helper, APK zip lookups for native libraries and
 * the WorkManager request builder. enqueue chooses between a user-initiated job and a WorkManager
 * request, then records status, the notification and the persisted task map. cancelTaskIds takes
 * ids out of the holding queue first and cancels the rest through cancelTaskWithId while holding
 * the queue mutex.
 */
package unnamed

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.bbflight.background_downloader.DataTaskWorker
import com.bbflight.background_downloader.DownloadTaskWorker
import com.bbflight.background_downloader.ParallelDownloadTaskWorker
import com.bbflight.background_downloader.UIDTJobService
import com.bbflight.background_downloader.UploadTaskWorker
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Tasks
import com.normelix.movie.R

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.Arrays
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.concurrent.write

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The integer type picks the behaviour of some interface overrides and of the secondary
 * constructor. For example, create uses a different executor lookup for type 3, and only type 16 does
 * extra setup when built with a messenger.
 */
class BackgroundTaskManager(@JvmField val type: Int) : FailureHandler, Clock,
    Preference.SummaryProvider<Preference>, SuccessContinuation<Any?, Bundle?>, BinaryMessageHandler,
    ComponentFactory, ea {

    companion object {
        /**
         * Volatile, so a write from one thread is seen by readers on other threads without
         * locking.
         */
        @Volatile
        @JvmField
        var flag: Boolean = false

        @JvmField
        var instance: BackgroundTaskManager? = null

        /**
         * Shared instances for types 1 to 9. The auth bridge methods always read and write the
         * encrypted session through variant6, whichever instance they are called on.
         */
        @JvmField
        val variant1: BackgroundTaskManager = BackgroundTaskManager(1)
        @JvmField
        val variant2: BackgroundTaskManager = BackgroundTaskManager(2)
        @JvmField
        val variant3: BackgroundTaskManager = BackgroundTaskManager(3)
        @JvmField
        val variant4: BackgroundTaskManager = BackgroundTaskManager(4)
        @JvmField
        val variant5: BackgroundTaskManager = BackgroundTaskManager(5)
        @JvmField
        val variant6: BackgroundTaskManager = BackgroundTaskManager(6)
        /** The one shared store that the workers lock and PartyPushManager and ChannelMethodHandler use. */
        @JvmField
        val manager: BackgroundTaskManager = variant6
        @JvmField
        val variant7: BackgroundTaskManager = BackgroundTaskManager(7)
        @JvmField
        val variant8: BackgroundTaskManager = BackgroundTaskManager(8)
        @JvmField
        val variant9: BackgroundTaskManager = BackgroundTaskManager(9)

        /**
         * Returns the AES key stored in the Android keystore under the fixed alias, creating it on
         * first use. A new key is limited to GCM with no padding, for both encryption and
         * decryption. Keystore keys cannot be exported, so every encrypt and decrypt must fetch
         * the key this way. If the alias is ever replaced by a new key, values written earlier no
         * longer decrypt, and readEncrypted returns null for them.
         */
        @JvmStatic
        fun getOrCreateAesKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The AndroidKeyStore must be loaded, here with null parameters, before it can be
            // queried.
            keyStore.load(null as KeyStore.LoadStoreParameter?)
            if (keyStore.containsAlias("mbn_party_notifications")) {
                return keyStore.getKey("mbn_party_notifications", null) as SecretKey
            }
            val keyGen =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGen.init(
                KeyGenParameterSpec.Builder(
                    "mbn_party_notifications",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            return keyGen.generateKey()
        }

        /**
         * Builds the per-app, per-user preference key. For example, app "chat" with user_id 42
         * gives "cursor_chat_42". Throws JSONException when either field is missing.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun cursorKey(jsonObject: JSONObject): String {
            return "cursor_" + jsonObject.getString("app") + "_" + jsonObject.getLong("user_id")
        }

        /**
         * Lists the base APK first, followed by any split APKs in their order. For example, a base
         * with two splits gives three paths. The copy fills every slot after index 0, so the cast
         * of the nullable array holds.
         */
        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            val applicationInfo: ApplicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            if (splitSourceDirs == null || splitSourceDirs.isEmpty()) {
                return arrayOf(applicationInfo.sourceDir)
            }
            val paths = arrayOfNulls<String>(splitSourceDirs.size + 1)
            paths[0] = applicationInfo.sourceDir
            System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.size)
            @Suppress("UNCHECKED_CAST")
            return paths as Array<String>
        }

        /**
         * Searches each APK in turn for lib/<abi>/<libraryName>, trying the ABIs in the given
         * order, so an earlier ABI wins inside one APK. On a match it returns a FetchInfo that
         * holds the still-open ZipFile and its entry, and the caller must close that file. Returns
         * null when no APK contains the library.
         */
        @JvmStatic
        fun findNativeLibrary(
            context: Context, abis: Array<String>, libraryName: String,
            logger: TransportStartup): FetchInfo? {
            val apkPaths: Array<String> = getApkPaths(context)
            for (apkPath in apkPaths) {
                var zipFile: ZipFile? = null
                // Opening is retried up to five times per APK. After five IOExceptions zipFile
                // stays null and that APK is skipped without an error.
                var attempt = 0
                while (true) {
                    if (attempt >= 5) {
                        break
                    }
                    try {
                        zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                        break
                    } catch (e: IOException) {
                        attempt++
                    }
                }
                if (zipFile != null) {
                    for (pass in 0..4) {
                        for (abi in abis) {
                            // File.separatorChar is '/' on Android, matching zip entry names such
                            // as lib/arm64-v8a/libfoo.so.
                            val entryName: String =
                                "lib${File.separatorChar}$abi${File.separatorChar}$libraryName"
                            logger.log(
                                "Looking for %s in APK %s...", arrayOf<Any>(
                                    entryName,
                                    apkPath
                                )
                            )
                            val entry: ZipEntry? = zipFile.getEntry(entryName)
                            if (entry != null) {
                                // The zip is deliberately left open here because the returned
                                // entry can only be read through it.
                                val fetchInfo = FetchInfo(3, false)
                                fetchInfo.zipFile = zipFile
                                fetchInfo.entry = entry
                                return fetchInfo
                            }
                        }
                    }
                    // Reached only when no ABI matched in this APK. Errors while closing are
                    // ignored.
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                    }
                }
            }
            return null
        }

        /**
         * Collects every ABI directory name that holds libraryName, across all APKs. The set
         * removes duplicates, and an APK that fails to open is skipped. For example, the entry
         * lib/x86/libfoo.so with libraryName libfoo.so captures x86 as group 1.
         */
        @JvmStatic
        fun listAbis(context: Context, libraryName: String?): Array<String> {
            val compile: Pattern = Pattern.compile(
                "lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName
            )
            val abis: HashSet<String> = HashSet()
            for (apkPath in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                try {
                    zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                    val entries: Enumeration<out ZipEntry> = zipFile.entries()
                    while (entries.hasMoreElements()) {
                        val matcher: Matcher = compile.matcher(entries.nextElement().name)
                        if (matcher.matches()) {
                            abis.add(matcher.group(1))
                        }
                    }
                } catch (e: IOException) {
                } finally {
                    closeQuietly(zipFile)
                }
            }
            return abis.toTypedArray()
        }

        /**
         * Null is a no-op, and an IOException from close is swallowed, so the caller never sees a
         * close failure.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        /**
         * enqueue uses the result as the WiFi, or unmetered network, requirement. It is true for
         * every task when the global setting is forAllTasks, and true for a task that asks for
         * WiFi when the setting is asSetByTask. It is false otherwise, including when the setting
         * is null.
         */
        @JvmStatic
        fun shouldRunAsJob(task: Task): Boolean {
            val requireWifi: WifiRequirement? = TaskStore.requireWifi
            if (requireWifi != WifiRequirement.forAllTasks) return requireWifi == WifiRequirement.asSetByTask && task.requiresWiFi
            return true
        }

        /**
         * Maps the task type to its worker class. Multi and Uri uploads share the upload worker,
         * and Uri downloads share the download worker. An unknown type is logged and returns null,
         * which makes enqueue return false.
         */
        @JvmStatic
        fun buildTaskWorker(
            task: Task,
            inputData: Data,
            constraints: Constraints): OneTimeWorkRequest.Builder? {
            val workRequestBuilder: OneTimeWorkRequest.Builder
            val taskType: String? = task.taskType
            when (taskType) {
                "DownloadTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(
                    DownloadTaskWorker::class.java
                )
                "UploadTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(
                    UploadTaskWorker::class.java
                )
                "DataTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(DataTaskWorker::class.java)
                "ParallelDownloadTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(
                    ParallelDownloadTaskWorker::class.java
                )
                "MultiUploadTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(
                    UploadTaskWorker::class.java
                )
                "UriDownloadTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(
                    DownloadTaskWorker::class.java
                )
                "UriUploadTask" -> workRequestBuilder = OneTimeWorkRequest.Builder(
                    UploadTaskWorker::class.java
                )
                else -> {
                    Log.w("BackgroundDownloader", "Unknown taskType: $taskType")
                    return null
                }
            }

            workRequestBuilder.setInputData(inputData)
            workRequestBuilder.setConstraints(constraints)
            // cancelTaskWithId finds work by the exact "taskId=<id>" tag, so this format must stay
            // in step with the lookups there.
            workRequestBuilder.addTag("BackgroundDownloader")
            workRequestBuilder.addTag("taskId=" + task.taskId)
            workRequestBuilder.addTag("group=" + task.group)
            return workRequestBuilder
        }

        /**
         * Returns the saved cursor for this app and user. If nothing is saved yet, it falls back
         * to the JSON's own cursor field, which optLong reads as 0 when absent.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getCursor(context: Context, jsonObject: JSONObject): Long {
            return context.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE)
                .getLong(cursorKey(jsonObject), jsonObject.optLong("cursor"))
        }
    }

    /**
     * Only type 16 does setup here. Every other type is left exactly as the primary constructor
     * built it.
     */
    constructor(messenger: MessageBus, type: Int) : this(type) {
        when (type) {
            16 -> {
                val handler = EmulatorDetector(
                    this
                )
                MethodChannel(messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE)
                    .setMethodCallHandler(handler)
                UploadScheduler.getShared()
                HashMap<Any, Any>()
            }
        }
    }

    /**
     * Java-serializes the list and returns it as Base64 with the default flag, which inserts line
     * breaks. Every element must be Serializable. Otherwise the write throws an IOException, which
     * is rethrown unchecked.
     */
    fun encodeList(list: List<Any>): String {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(list)
            objectOutputStream.flush()
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    // Stores the value AES-GCM encrypted as Base64 of IV followed by ciphertext
    @Synchronized
    fun writeEncrypted(context: Context, key: String, value: String?) {
        // A null value removes the key instead of storing anything, which is how callers delete an
        // encrypted entry.
        if (value == null) {
            context.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).edit().remove(key).commit()
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher creates a fresh random IV on
        // every write, and the code reads it back below to store it.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateAesKey())
        val bytes = value.toByteArray(Charsets.UTF_8)
        val cipherText = cipher.doFinal(bytes)
        val editor = context.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).edit()
        val iv = cipher.iv
        val ivLength = iv.size
        val cipherLength = cipherText.size
        // For example, a 12-byte IV and 20 bytes of ciphertext give 32 bytes: the IV at 0..11 and
        // the ciphertext, GCM tag included, from 12 on.
        val combined = Arrays.copyOf(iv, ivLength + cipherLength)
        System.arraycopy(cipherText, 0, combined, ivLength, cipherLength)
        // NO_WRAP must match the flag used to decode in readEncrypted. commit writes
        // synchronously, so the value is on disk before the lock is released.
        editor.putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).commit()
    }

    /**
     * Reverses writeEncrypted by decoding the Base64, taking the first 12 bytes as the IV and
     * decrypting the rest with a 128-bit tag. Any failure is swallowed and gives null, the same
     * result as an absent key. That includes a changed key, altered data or a value shorter than
     * 12 bytes.
     */
    @Synchronized
    fun readEncrypted(context: Context, key: String): String? {
        var value: String? = null
        try {
            val stored: String? =
                context.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).getString(key, null)
            if (stored != null) {
                val bytes: ByteArray = Base64.decode(stored, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val secretKey: SecretKey = getOrCreateAesKey()
                // The first 12 bytes are the IV
                val iv: ByteArray = bytes.copyOfRange(0, 12)
                // doFinal verifies the tag and throws when it does not
                // match, which the catch turns into null.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
                val length: Int = bytes.size
                val cipherText: ByteArray = bytes.copyOfRange(12, length)
                val plain: ByteArray = cipher.doFinal(cipherText)
                value = String(plain, Charsets.UTF_8)
            }
        } catch (e: Exception) {
        }
        return value
    }

    /**
     * Stores the larger of the saved cursor and the new one, so the cursor never moves backwards.
     * For example, a saved 100 and a new 90 keeps 100, while a new 120 stores 120.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun saveCursor(context: Context, jsonObject: JSONObject, cursor: Long) {
        context.getSharedPreferences("party_notifications_v1", Context.MODE_PRIVATE).edit()
            .putLong(cursorKey(jsonObject), Math.max(getCursor(context, jsonObject), cursor)).commit()
    }

    /**
     * Appends the entry to the encrypted reply array, which is capped at 30 entries, and throws
     * IllegalStateException once it is full. If the stored value is missing or cannot be
     * decrypted, readEncrypted gives null and the list restarts empty.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun addReply(context: Context, jsonObject: JSONObject) {
        val stored: String? = readEncrypted(context, "replies")
        val replies: JSONArray = JSONArray(if (stored != null) stored else "[]")
        if (replies.length() >= 30) {
            throw IllegalStateException("reply queue full")
        }
        replies.put(jsonObject)
        writeEncrypted(context, "replies", replies.toString())
    }

    /**
     * Rewrites the array without every entry whose nonce equals the given one, so duplicates are
     * all removed. If any entry lacks a nonce, getString throws JSONException and nothing is
     * written.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun removeReply(context: Context, nonce: String) {
        val stored: String? = readEncrypted(context, "replies")
        val replies: JSONArray = JSONArray(if (stored != null) stored else "[]")
        val remaining: JSONArray = JSONArray()
        val length: Int = replies.length()
        for (i in 0 until length) {
            val reply: JSONObject = replies.getJSONObject(i)
            val replyNonce: String = reply.getString("nonce")
            if (!(replyNonce == nonce)) {
                remaining.put(replies.getJSONObject(i))
            }
        }
        writeEncrypted(context, "replies", remaining.toString())
    }

    /**
     * Reads the "session" entry through this instance's encrypted store. Gives null when the entry
     * is absent or unreadable, and throws JSONException when the decrypted text is not a JSON
     * object.
     */
    fun getSession(context: Context): JSONObject? {
        val session: String? = readEncrypted(context, "session")
        if (session != null) {
            return JSONObject(session)
        }
        return null
    }

    // Moves a session left in the plain auth bridge preferences into encrypted storage
    @Synchronized
    fun getAuthSession(context: Context): JSONObject? {
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("mbn_auth_bridge", Context.MODE_PRIVATE)
        val store: BackgroundTaskManager = variant6
        val stored: String? = store.readEncrypted(context, "auth_bridge_session")
        // When an encrypted session exists, it takes priority, and any leftover plain values are
        // wiped.
        if (stored != null) {
            sharedPreferences.edit().clear().commit()
            return JSONObject(stored)
        }
        val token: String? = sharedPreferences.getString("token", null)
        // A missing or empty token means there is no session to move. A missing email becomes an
        // empty string.
        if (token != null && token.length != 0) {
            val session: JSONObject = JSONObject().put("token", token)
                .put("email", sharedPreferences.getString("email", ""))
            // The encrypted copy is written before the plain file is cleared. If the write throws,
            // the plain values remain for the next call to move.
            store.writeEncrypted(context, "auth_bridge_session", session.toString())
            sharedPreferences.edit().clear().commit()
            return session
        }
        return null
    }

    /**
     * A null token stores null, which makes writeEncrypted delete the encrypted session. The plain
     * bridge preferences are cleared in both cases.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun setAuthSession(context: Context, token: String?, email: String?) {
        var session: JSONObject? = null
        if (token != null) {
            session = JSONObject().put("token", token).put("email", if (email != null) email else "")
        }
        variant6.writeEncrypted(context, "auth_bridge_session", session?.toString())
        context.getSharedPreferences("mbn_auth_bridge", Context.MODE_PRIVATE).edit().clear().commit()
    }

    /**
     * A null token clears the session unconditionally. Otherwise the session is cleared only when
     * the stored token equals the given one. A missing session or a different token leaves
     * everything unchanged.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun clearSessionIfMatches(context: Context, token: String?) {
        if (token != null) {
            val authSession: JSONObject? = getAuthSession(context)
            if (!(authSession?.optString("token") == token)) {
                return
            }
        }
        setAuthSession(context, null, null)
    }

    /**
     * Always rethrows the given exception, so this never returns normally.
     */
    override fun handle(exception: Failure): Any? {
        throw exception
    }

    override fun getTime(): Long {
        return System.currentTimeMillis()
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        val editTextPreference = preference as EditTextPreference
        return if (TextUtils.isEmpty(editTextPreference.text)) editTextPreference.context.getString(R.string.not_set) else editTextPreference.text
    }

    /**
     * A bundle that contains google.messenger resolves to a null result. Any other bundle, or null
     * itself, is returned as an already completed task.
     */
    override fun then(result: Any?): com.google.android.gms.tasks.Task<Bundle?> {
        val bundle = result as Bundle?
        ud0.h
        if (bundle != null && bundle.containsKey("google.messenger")) {
            return Tasks.forResult<Bundle?>(null)
        }
        return Tasks.forResult(bundle)
    }

    /**
     * Asks the container for an Executor, using a lookup key that depends on type, and wraps it as
     * a coroutine dispatcher. The cast throws if the container returns no Executor.
     */
    override fun create(container: ComponentLookup): Any? {
        return when (type) {
            3 -> {
                val executor: Any? = container.get(QualifiedKey(LightweightExecutor::class.java, Executor::class.java))
                (executor as Executor).asCoroutineDispatcher()
            }
            else -> {
                val executor: Any? = container.get(QualifiedKey(BackgroundExecutor::class.java, Executor::class.java))
                (executor as Executor).asCoroutineDispatcher()
            }
        }
    }

    override fun onMessage(byteBuffer: ByteBuffer?, reply: BinaryReply?) {
        TextMessageCodec.decodeMessage(byteBuffer)
    }

    // Cancels the task through JobScheduler if pending there, then through WorkManager
    suspend fun cancelTaskWithId(context: Context, taskId: String, workManager: WorkManager): Boolean {
        TaskStore.enqueueJobs[taskId]?.cancelChunkTasks()
        var canceledJob = false
        if (Build.VERSION.SDK_INT >= 34) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Jobs are scheduled with taskId.hashCode() as their id, so different task ids can
            // collide. That is why the decoded task's id is compared before anything is canceled.
            val pendingJob: JobInfo? = scheduler.getPendingJob(taskId.hashCode())
            if (pendingJob != null) {
                val taskJson: String? = pendingJob.extras.getString("Task")
                if (taskJson != null) {
                    try {
                        val task = Json.decodeFromString(Task.serializer(), taskJson)
                        if (task.taskId == taskId) {
                            TaskStore.canceledTaskIds.add(taskId)
                            val prefs = SharedPrefsProvider.getPreferences(context)
                            // The canceled status is reported and the holding queue is updated
                            // before the job itself is canceled. The notification then either goes
                            // to NotificationHelper with the id hash, when no notification data exists, or is
                            // posted again from the stored config with code 5.
                            StatusUpdates.processor.processStatusUpdate(
                                task, TaskStatus.canceled, prefs, null,
                                null, null, null, null, null, context
                            )
                            TaskStore.holdingQueue?.cancelTask(task)
                            val notificationData = TaskNotifications.notificationDataFor(taskId)
                            if (notificationData == null) {
                                NotificationHelper(context).cancel(null, task.taskId.hashCode())
                            } else {
                                val encodedTask = Json.encodeToString(Task.serializer(), task)
                                val encodedConfig = Json.encodeToString(
                                    NotificationConfig.serializer(),
                                    notificationData.notificationConfig
                                )
                                TaskNotifications.postNotification(context, encodedTask, encodedConfig, 5)
                            }
                            scheduler.cancel(pendingJob.id)
                            canceledJob = true
                        }
                    } catch (e: Exception) {
                        Log.e("BackgroundDownloader", "Error decoding task from JobScheduler: $e")
                    }
                }
            }
        }
        // The future's get blocks the thread, so it runs inside withContext(Dispatchers.IO) rather than on
        // the caller's context.
        val workInfos: List<WorkInfo> = withContext(kotlinx.coroutines.Dispatchers.IO) {
            workManager.getWorkInfosByTag("taskId=$taskId").get()
        }
        // Finding no WorkManager entries still counts as success when the JobScheduler path
        // already canceled the job.
        if (workInfos.isEmpty()) {
            if (canceledJob) {
                return true
            }
            Log.d("BackgroundDownloader", "Could not find tasks to cancel")
            return false
        }
        val prefs = SharedPrefsProvider.getPreferences(context)
        val taskMap = TaskPrefs.readTaskMap(prefs)
        // Entries that already succeeded get no canceled status or notification, but
        // cancelAllWorkByTag still runs for every matching entry.
        for (workInfo in workInfos) {
            if (workInfo.state != WorkInfo.State.SUCCEEDED) {
                val task = taskMap[taskId]
                if (task != null) {
                    TaskStore.canceledTaskIds.add(task.taskId)
                    StatusUpdates.processor.processStatusUpdate(
                        task, TaskStatus.canceled, prefs, null,
                        null, null, null, null, null, context
                    )
                    TaskStore.holdingQueue?.cancelTask(task)
                    val notificationData = TaskNotifications.notificationDataFor(taskId)
                    if (notificationData == null) {
                        NotificationHelper(context).cancel(null, task.taskId.hashCode())
                    } else {
                        val encodedTask = Json.encodeToString(Task.serializer(), task)
                        val encodedConfig = Json.encodeToString(
                            NotificationConfig.serializer(),
                            notificationData.notificationConfig
                        )
                        TaskNotifications.postNotification(context, encodedTask, encodedConfig, 5)
                    }
                } else {
                    Log.d("BackgroundDownloader", "Could not find task with taskId $taskId to cancel")
                }
            }
            // If a cancel operation fails, the method returns false immediately and does not
            // process the remaining entries.
            val operation = workManager.cancelAllWorkByTag("taskId=$taskId")
            try {
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    operation.result.get()
                }
            } catch (e: Throwable) {
                Log.w("BackgroundDownloader", "Unable to cancel taskId $taskId in operation: $operation")
                return false
            }
        }
        return true
    }

    // Returns the callback channel, creating it on the main thread if needed
    suspend fun awaitMainThread(context: Context): MethodChannel? {
        // The mutex makes concurrent callers wait, so only one starter is posted while the channel
        // is absent. The lock stays held until the main thread completes the deferred.
        CallbackChannels.mutex.withLock {
            val channel = CallbackChannels.channel
            if (channel == null) {
                val deferred = CompletableDeferred<MethodChannel?>()
                Handler(Looper.getMainLooper()).post(MainThreadChannelStarter(0, context, deferred))
                return deferred.await()
            }
            return channel
        }
    }

    /**
     * Each invoke wrapper catches every exception and logs it. That covers channel failures, a
     * reply that cannot be decoded and a result of the wrong type, and these wrappers then return
     * null.
     */
    suspend fun invokeBeforeTaskStartCallback(context: Context, task: Task?): TaskStatusUpdate? {
        return try {
            invokeCallback(context, "beforeTaskStartCallback", task) as TaskStatusUpdate?
        } catch (e: Exception) {
            Log.e("Callbacks", "Error in invokeBeforeTaskStartCallback", e)
            null
        }
    }

    suspend fun invokeOnAuthCallback(context: Context, task: Task?): Task? {
        return try {
            invokeCallback(context, "onAuthCallback", task) as Task?
        } catch (e: Exception) {
            Log.e("Callbacks", "Error in invokeOnAuthCallback", e)
            null
        }
    }

    /**
     * The decoded result is discarded. Only errors are logged.
     */
    suspend fun invokeOnTaskFinishedCallback(context: Context, statusUpdate: TaskStatusUpdate?) {
        try {
            invokeCallback(context, "onTaskFinishedCallback", statusUpdate = statusUpdate) as Task?
        } catch (e: Exception) {
            Log.e("Callbacks", "Error in invokeOnTaskFinishedCallback", e)
        }
    }

    suspend fun invokeOnTaskStartCallback(context: Context, task: Task?): Task? {
        return try {
            invokeCallback(context, "onTaskStartCallback", task) as Task?
        } catch (e: Exception) {
            Log.e("Callbacks", "Error in invokeOnTaskStartCallback", e)
            null
        }
    }

    /**
     * Holds the holding queue mutex across both steps. For example, with ids a, b and c where the
     * queue removes a, only b and c are passed to cancelTaskWithId. A null list from the queue
     * counts as nothing removed.
     */
    suspend fun cancelTaskIds(context: Context, taskIds: Iterable<String>): Boolean {
        val workManager = WorkManager.getInstance(context)
        Log.v("BackgroundDownloader", "Canceling taskIds $taskIds")
        TaskStore.holdingQueue?.mutex?.lock()
        try {
            val holdingQueue = TaskStore.holdingQueue
            var removedFromQueue: List<String>? =
                if (holdingQueue == null) emptyList() else holdingQueue.cancelTaskIds(context, taskIds)
            if (removedFromQueue == null) {
                removedFromQueue = emptyList()
            }
            val remaining: ArrayList<String> = ArrayList()
            for (taskId in taskIds) {
                if (!removedFromQueue.contains(taskId)) {
                    remaining.add(taskId)
                }
            }
            // Stops canceling once one cancellation fails
            var success = true
            for (taskId in remaining) {
                success = success && cancelTaskWithId(context, taskId, workManager)
            }
            return success
        } finally {
            TaskStore.holdingQueue?.mutex?.unlock()
        }
    }

    /**
     * Returns null without calling anything when no channel can be obtained. The call is posted to
     * the main thread and awaited under the mutex, so callbacks run one at a time. A null reply
     * gives null. Otherwise the string is decoded as TaskStatusUpdate for beforeTaskStartCallback and
     * as Task for every other name.
     */
    suspend fun invokeCallback(
        context: Context,
        methodName: String,
        task: Task? = null,
        statusUpdate: TaskStatusUpdate? = null
    ): Any? {
        val channel = awaitMainThread(context) ?: return null
        CallbackChannels.mutex.withLock {
            val deferred = CompletableDeferred<String?>()
            Handler(Looper.getMainLooper()).post(
                MainThreadCallbackInvoker(task, statusUpdate, methodName, channel, deferred)
            )
            val result = deferred.await()
            return if (result == null) {
                null
            } else if (methodName == "beforeTaskStartCallback") {
                Json.decodeFromString(TaskStatusUpdate.serializer(), result)
            } else {
                Json.decodeFromString(Task.serializer(), result)
            }
        }
    }

    /**
     * Returns true once the task is scheduled and recorded, and false if no scheduler accepted it.
     * Priority 0 with a notification config on API 34+ tries a user-initiated JobScheduler job
     * when the permission is granted. Anything else goes to WorkManager, and so does a job that
     * cannot be scheduled. After success the method reports the enqueued status, may post a
     * notification and saves the task in the persisted map.
     */
    suspend fun enqueue(
        context: Context,
        task: Task,
        notificationConfigJsonString: String?,
        resumeData: ResumeData?,
        initialDelayMillis: Long = 0L,
        plugin: TaskStore? = null
    ): Boolean {
        // Expedited needs both conditions. For example, priority 3 on API 33 is expedited, while
        // priority 5, or any priority on API 30, is not.
        val expedited = task.priority < 5 && Build.VERSION.SDK_INT >= 31
        // For expedited requests the delay is awaited here and not passed on
        var delayMillis = initialDelayMillis
        if (initialDelayMillis > 0L && expedited) {
            delay(initialDelayMillis)
            delayMillis = 0L
        }
        val taskId = task.taskId
        Log.i("BackgroundDownloader", "Enqueuing task with id $taskId")
        val channel = getChannel(plugin)
        if (channel != null) {
            // Storing the channel under the task id lets getChannel find it later when called with
            // that id.
            TaskStore.backgroundChannelByTaskId[taskId] = channel
        } else {
            Log.w("BackgroundDownloader", "Could not find backgroundChannel for taskId $taskId")
        }
        TaskStore.holdingQueue?.enqueuedTasks?.put(taskId, task.queueEntry())
        // A re-enqueued id starts without any canceled or stale marks left from an earlier run.
        TaskStore.canceledTaskIds.remove(taskId)
        TaskStore.staleTaskIds.remove(taskId)
        val prefs = SharedPrefsProvider.getPreferences(context)
        val foregroundFileSize =
            prefs.getInt("com.bbflight.background_downloader.config.foregroundFileSize", -1)
        var useJobScheduler =
            task.priority == 0 && notificationConfigJsonString != null && Build.VERSION.SDK_INT >= 34
        // Any result but PERMISSION_GRANTED sends the task to WorkManager.
        if (useJobScheduler &&
            ContextCompat.checkSelfPermission(context, "android.permission.RUN_USER_INITIATED_JOBS") != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(
                "BackgroundDownloader",
                "RUN_USER_INITIATED_JOBS permission not granted, falling back to WorkManager for task $taskId"
            )
            useJobScheduler = false
        }
        val requiresWifi = shouldRunAsJob(task)
        if (requiresWifi) {
            TaskStore.wifiTaskIds.add(taskId)
        }
        var success = false
        var scheduledAsJob = false
        if (useJobScheduler) {
            try {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val componentName = ComponentName(context, UIDTJobService::class.java)
                val extras = PersistableBundle()
                extras.putString("Task", Json.encodeToString(Task.serializer(), task))
                if (notificationConfigJsonString != null) {
                    extras.putString("notificationConfig", notificationConfigJsonString)
                }
                if (resumeData != null) {
                    extras.putString("tempFilename", resumeData.tempFilename)
                    extras.putLong("startByte", resumeData.startByte)
                    extras.putString("eTag", resumeData.eTag)
                }
                // These mirror the UNMETERED and CONNECTED constraint used on the WorkManager path.
                val builder = JobInfo.Builder(taskId.hashCode(), componentName)
                    .setRequiredNetworkType(if (requiresWifi) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                val sdkInt = Build.VERSION.SDK_INT
                if (sdkInt >= 34) {
                    JobBuilderApi34.markUserInitiated(builder)
                    JobBuilderApi34Extras.configure(builder)
                }
                if (delayMillis > 0L && sdkInt < 34) {
                    builder.setMinimumLatency(delayMillis)
                }
                // Any result but RESULT_SUCCESS leaves scheduledAsJob false, so the task falls
                // through to WorkManager.
                success = scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
                if (!success) {
                    Log.w(
                        "BackgroundDownloader",
                        "Unable to schedule JobScheduler job for taskId $taskId, falling back to WorkManager"
                    )
                } else {
                    scheduledAsJob = true
                }
            } catch (e: Exception) {
                Log.w(
                    "BackgroundDownloader",
                    "Exception scheduling JobScheduler job for taskId $taskId, falling back to WorkManager",
                    e
                )
                scheduledAsJob = false
            }
        }
        // On this path the notification config is also kept in memory by task id. The job path
        // carries the config in the job extras instead.
        if (!scheduledAsJob) {
            val dataMap = LinkedHashMap<String, Any?>()
            dataMap["Task"] = Json.encodeToString(Task.serializer(), task)
            if (notificationConfigJsonString != null) {
                dataMap["notificationConfig"] = notificationConfigJsonString
                TaskStore.notificationConfigByTaskId[taskId] = notificationConfigJsonString
            }
            if (resumeData != null) {
                dataMap["tempFilename"] = resumeData.tempFilename
                dataMap["startByte"] = resumeData.startByte
                dataMap["eTag"] = resumeData.eTag
            }
            val inputData = Data.Builder().putAll(dataMap).build()
            val networkType = if (requiresWifi) NetworkType.UNMETERED else NetworkType.CONNECTED
            val constraints = Constraints.Builder().setRequiredNetworkType(networkType).build()
            val request = buildTaskWorker(task, inputData, constraints) ?: return false
            val unit = TimeUnit.MILLISECONDS
            if (delayMillis != 0L) {
                request.setInitialDelay(delayMillis, unit)
            }
            if (expedited) {
                // With this policy, the request runs as ordinary work when the expedited quota is
                // used up.
                request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            val workManager = WorkManager.getInstance(context)
            try {
                val operation = try {
                    workManager.enqueue(request.build())
                } catch (e: Exception) {
                    // A failure of a non-expedited request is rethrown to the outer catch. An
                    // expedited request retries once with a fresh builder that keeps the delay but
                    // is not expedited.
                    if (!expedited) {
                        throw e
                    }
                    Log.i(
                        "BackgroundDownloader",
                        "Could not enqueue expedited task, falling back to non-expedited"
                    )
                    val fallbackRequest = buildTaskWorker(task, inputData, constraints) ?: throw e
                    if (delayMillis != 0L) {
                        fallbackRequest.setInitialDelay(delayMillis, unit)
                    }
                    workManager.enqueue(fallbackRequest.build())
                }
                // Blocks until WorkManager confirms the enqueue, so a rejected operation lands in
                // the catch and the method returns false.
                operation.result.get()
                success = true
            } catch (e: Throwable) {
                Log.w("BackgroundDownloader", "Unable to start background request for taskId $taskId")
                success = false
            }
        }
        if (!success) {
            return false
        }
        // Pauses at most 100 ms for a delayed task before reporting its status. For example, a 50
        // ms delay waits 50 ms, and a 5000 ms delay waits 100 ms.
        if (initialDelayMillis != 0L) {
            delay(minOf(100L, initialDelayMillis))
        }
        val activeTaskIds = TaskStore.holdingQueue?.activeTaskIds
        // A task that the holding queue already lists as active is not reported as enqueued again.
        if (activeTaskIds == null || !activeTaskIds.contains(task.taskId)) {
            StatusUpdates.processor.processStatusUpdate(
                task, TaskStatus.enqueued, prefs, null,
                null, null, null, null, null, context
            )
        }
        Date()
        if (notificationConfigJsonString != null) {
            val notificationConfig =
                Json.decodeFromString(NotificationConfig.serializer(), notificationConfigJsonString)
            // A notification is posted, with code 0, only when the config has a non-empty
            // enqueuedTitle.
            if (notificationConfig.enqueuedTitle.length > 0) {
                val encodedTask = Json.encodeToString(Task.serializer(), task)
                TaskNotifications.postNotification(context, encodedTask, notificationConfigJsonString, 0)
            }
        }
        // The read, change and write of the persisted task map run under the write lock, so
        // concurrent enqueues do not overwrite each other's entries. apply saves asynchronously
        // after the lock is released.
        TaskStore.taskMapLock.write {
            val taskMap = TaskPrefs.readTaskMap(prefs)
            taskMap[task.taskId] = task
            val editor = prefs.edit()
            editor.putString(
                "com.bbflight.background_downloader.taskMap.v2",
                Json.encodeToString(MapSerializer(String.serializer(), Task.serializer()), taskMap)
            )
            editor.apply()
        }
        return true
    }

    /**
     * Tries the plugin's channel first, then the channel stored for taskId, then the shared
     * backgroundChannel. The default id finds a stored channel only if a task with that exact id
     * was enqueued. So a call without arguments usually returns backgroundChannel.
     */
    fun getChannel(
        plugin: TaskStore? = null, taskId: String = "bgd_non_existent_id"): MethodChannel? {
        if (plugin != null) {
            val channel: MethodChannel? = plugin.channel
            if (channel != null) return channel
        }
        val channel: MethodChannel? = TaskStore.backgroundChannelByTaskId[taskId]
        if (channel != null) return channel
        return TaskStore.backgroundChannel
    }
}
