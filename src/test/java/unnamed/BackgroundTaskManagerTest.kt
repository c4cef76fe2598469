/*
 * Exercises BackgroundTaskManager.manager under Robolectric: enqueuing and canceling tasks through
 * WorkManager or JobScheduler, calls to Dart callbacks, native-library lookup inside APK files,
 * and small helpers. setUp points TaskStore's background channel at a Dart handler that decodes
 * each TaskStatusUpdate into updates, so tests read status reports in the order they were sent.
 * tearDown clears the static TaskStore and handler state so it does not carry into the next test.
 * Suspend calls that wait for a Dart reply run through offMain, so the main looper stays free to
 * deliver that reply.
 */
package unnamed

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.preference.EditTextPreference
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.bbflight.background_downloader.DownloadTaskWorker
import com.normelix.movie.R
import com.normelix.movie.TestDevice
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskManagerTest {
    private lateinit var context: Context
    private val btm = BackgroundTaskManager.manager
    /**
     * Filled by the bg handler, with one entry for each status report sent on the background
     * channel.
     */
    private val updates = ArrayList<TaskStatusUpdate>()
    /**
     * The notification config passed to the priority-0 enqueues: every notification slot is null
     * and groupNotificationId is g.
     */
    private val config = """{"running":null,"complete":null,"error":null,"paused":null,"canceled":null,""" +
        """"progressBar":false,"tapOpensFile":false,"groupNotificationId":"g"}"""

    /**
     * The URL and file name derive from id, the group is grp, and priority and type can be chosen;
     * the other positional values are fixed.
     */
    private fun task(id: String, type: String = "DownloadTask", priority: Int = 5) = Task(
        id, "https://files.example/$id", emptyList(), "$id.bin", emptyMap(), "GET", 1, null, "", "",
        emptyMap(), "", 0, "grp", 0, true, 0, 0, false, priority, "", "", 0L, null, type
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs a suspend call off the main thread, idling the main looper until it ends. */
    private fun <T> offMain(block: suspend () -> T): T {
        // runBlocking on a pool thread keeps the main thread free, and idling every 5 ms lets
        // main-thread work the call waits on run until the future completes.
        val future = CompletableFuture.supplyAsync { runBlocking { block() } }
        while (!future.isDone) {
            idle()
            Thread.sleep(5)
        }
        return future.get()
    }

    @Before
    fun setUp() {
        context = TestDevice.start()
        CallbackChannels.channel = null
        TaskStore.backgroundChannel = MethodChannel(FlutterEngine(context), "bg", StandardMethodCodec.INSTANCE)
        // Each message on bg decodes as a method call whose argument is a JSON TaskStatusUpdate;
        // replying with a null success envelope completes the sender's call.
        FlutterEngine.setDartHandler("bg") { message, reply ->
            val call = StandardMethodCodec.INSTANCE.decodeMethodCall(message)
            updates.add(Json.decodeFromString(TaskStatusUpdate.serializer(), call.arguments as String))
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(null))
        }
    }

    @After
    fun tearDown() {
        // TaskStore keeps these in static fields, so they are reset after each test.
        TaskStore.backgroundChannelByTaskId.clear()
        TaskStore.backgroundChannel = null
        TaskStore.holdingQueue = null
        FlutterEngine.setDartHandler("bg", null)
        FlutterEngine.setDartHandler("com.bbflight.background_downloader.callbacks", null)
        TestDevice.stop()
    }

    private fun workFor(id: String) = WorkManager.getInstance(context).getWorkInfosByTag("taskId=$id").get()

    @Test
    fun enqueueSchedulesWorkReportsEnqueuedAndPersists() {
        assertTrue(runBlocking { btm.enqueue(context, task("t1"), null, null) })
        idle()
        val info = workFor("t1").single()
        // The work carries library, task id, group and worker-class tags; workFor finds it by the
        // taskId tag.
        assertEquals(setOf("BackgroundDownloader", "taskId=t1", "group=grp", DownloadTaskWorker::class.java.name), info.tags)
        // With this test task's settings, the work requires an unmetered network.
        assertEquals(NetworkType.UNMETERED, info.constraints.requiredNetworkType)
        // The task is stored as JSON under the input key Task in the WorkSpec, read here straight
        // from the work database.
        val spec = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(info.id.toString())!!
        assertEquals("t1", Json.decodeFromString(Task.serializer(), spec.input.getString("Task")!!).taskId)
        assertEquals(listOf("t1" to TaskStatus.enqueued), updates.map { it.task.taskId to it.taskStatus })
        // The task is also persisted in the task-map preferences, keyed by its id.
        assertEquals(setOf("t1"), TaskPrefs.readTaskMap(SharedPrefsProvider.getPreferences(context)).keys)
        // An unknown task type makes enqueue return false.
        assertFalse(runBlocking { btm.enqueue(context, task("t2", "NoSuchTask"), null, null) })
    }

    @Test
    fun userInitiatedJobOnlyWithThePermission() {
        val scheduler = context.getSystemService(JobScheduler::class.java)!!
        assertTrue(runBlocking { btm.enqueue(context, task("w", priority = 0), config, null) })
        // Without RUN_USER_INITIATED_JOBS, the priority-0 task goes to WorkManager, and no job
        // with id "w".hashCode() is pending.
        assertNull(scheduler.getPendingJob("w".hashCode()))
        assertEquals(1, workFor("w").size)
        shadowOf(context as Application).grantPermissions("android.permission.RUN_USER_INITIATED_JOBS")
        assertTrue(runBlocking { btm.enqueue(context, task("j", priority = 0), config, null) })
        // Once the permission is granted, the same kind of task becomes a user-initiated
        // JobScheduler job, whose id is the task id's hashCode, and no work is created.
        assertTrue(scheduler.getPendingJob("j".hashCode())!!.isUserInitiated)
        assertTrue(workFor("j").isEmpty())
    }

    @Test
    fun cancelTaskIdsCancelsAndReportsCanceled() {
        runBlocking { btm.enqueue(context, task("c1"), null, null) }
        // For a known id, the call returns true, cancels the work, reports canceled and empties
        // the task map.
        assertTrue(runBlocking { btm.cancelTaskIds(context, listOf("c1")) })
        idle()
        assertEquals(WorkInfo.State.CANCELLED, workFor("c1").single().state)
        assertEquals(TaskStatus.canceled, updates.last().taskStatus)
        assertTrue(TaskPrefs.readTaskMap(SharedPrefsProvider.getPreferences(context)).isEmpty())
        // An id that was never enqueued makes the call return false.
        assertFalse(runBlocking { btm.cancelTaskIds(context, listOf("unknown")) })
    }

    @Test
    fun cancelTaskIdsReleasesTheQueueWhenACancelFails() {
        runBlocking { btm.enqueue(context, task("f1"), null, null) }
        val queue = HoldingQueue()
        TaskStore.holdingQueue = queue
        // Corrupting the stored task map makes the cancel throw.
        SharedPrefsProvider.getPreferences(context).edit()
            .putString("com.bbflight.background_downloader.taskMap.v2", "not json").commit()
        assertThrows(Exception::class.java) { runBlocking { btm.cancelTaskIds(context, listOf("f1")) } }
        // The holding queue's mutex must be released after the exception; otherwise it would stay
        // held after the failure.
        assertFalse(queue.mutex.isLocked)
    }

    @Test
    fun callbacksGoToTheDartDispatcher() {
        // With no dispatcher handle stored, the start callback yields null.
        assertNull(offMain { btm.invokeOnTaskStartCallback(context, task("a")) })
        // Once a handle is stored, callbacks are sent to the Dart handler on the callbacks
        // channel.
        SharedPrefsProvider.getPreferences(context).edit()
            .putLong("com.bbflight.background_downloader.callbackDispatcherRawHandle", 7L).commit()
        FlutterEngine.setDartHandler("com.bbflight.background_downloader.callbacks") { message, reply ->
            val call = StandardMethodCodec.INSTANCE.decodeMethodCall(message)
            val sent = Json.decodeFromString(Task.serializer(), call.arguments as String)
            // The handler answers onTaskStartCallback with a changed task, and any other method
            // with null.
            val answer = if (call.method == "onTaskStartCallback") task(sent.taskId + "-changed") else null
            reply.reply(StandardMethodCodec.INSTANCE.encodeSuccessEnvelope(answer?.let { Json.encodeToString(Task.serializer(), it) }))
        }
        assertEquals("a-changed", offMain { btm.invokeOnTaskStartCallback(context, task("a")) }!!.taskId)
        // The auth callback gets null from the handler, so no changed task comes back.
        assertNull(offMain { btm.invokeOnAuthCallback(context, task("a")) })
    }

    @Test
    fun nativeLibraryLookupInBaseAndSplitApks() {
        // Writes a zip file whose entries have the given names and no content, and returns its
        // path.
        fun apk(name: String, vararg entries: String) = File(context.cacheDir, name).also { file ->
            ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)) } }
        }.path
        val info = context.applicationInfo
        info.sourceDir = apk("base.apk", "lib/x86/libfoo.so", "classes.dex")
        val split = apk("split.apk", "lib/arm64-v8a/libfoo.so")
        info.splitSourceDirs = arrayOf(split)
        assertArrayEquals(arrayOf(info.sourceDir, split), BackgroundTaskManager.getApkPaths(context))
        // The base APK is searched first: its x86 entry wins, even though arm64-v8a comes first in
        // the ABI list and exists only in the split.
        val found = BackgroundTaskManager.findNativeLibrary(context, arrayOf("arm64-v8a", "x86"), "libfoo.so", TransportStartup(null, null))!!
        assertEquals("lib/x86/libfoo.so", found.entry!!.name)
        // The caller closes the ZipFile the lookup opened.
        found.zipFile!!.close()
        // Neither APK has a mips entry, so the lookup returns null.
        assertNull(BackgroundTaskManager.findNativeLibrary(context, arrayOf("mips"), "libfoo.so", TransportStartup(null, null)))
        // listAbis collects every ABI that holds the library across the base and split APKs.
        assertEquals(setOf("x86", "arm64-v8a"), BackgroundTaskManager.listAbis(context, "libfoo.so").toSet())
    }

    @Test
    fun clockContinuationExecutorAndSummaryRoles() {
        val before = System.currentTimeMillis()
        // getTime reads the wall clock, so its value falls between the two readings taken around
        // it.
        val now = BackgroundTaskManager(29).getTime()
        assertTrue(now >= before && now <= System.currentTimeMillis())

        val failure = Failure()
        // handle rethrows the same Failure instance it was given.
        assertSame(failure, assertThrows(Failure::class.java) { btm.handle(failure) })

        val plain = Bundle().apply { putString("k", "v") }
        // then passes a bundle through unchanged, but gives a null result for one that holds
        // google.messenger.
        assertSame(plain, btm.then(plain).result)
        assertNull(btm.then(Bundle().apply { putString("google.messenger", "m") }).result)

        val lightweight = Executor { it.run() }
        val background = Executor { it.run() }
        val executors = mapOf(
            QualifiedKey(LightweightExecutor::class.java, Executor::class.java) to lightweight,
            QualifiedKey(BackgroundExecutor::class.java, Executor::class.java) to background
        )
        val lookup = ComponentLookup { executors[it] }
        // BackgroundTaskManager(3).create wraps the lightweight executor, while
        // BackgroundTaskManager(1).create wraps the background one; both are looked up by
        // QualifiedKey.
        assertSame(lightweight, (BackgroundTaskManager(3).create(lookup) as ExecutorCoroutineDispatcher).executor)
        assertSame(background, (BackgroundTaskManager(1).create(lookup) as ExecutorCoroutineDispatcher).executor)

        val preference = EditTextPreference(context)
        // An empty EditTextPreference is summarised as the not_set string, and once text is set,
        // as the text itself.
        assertEquals(context.getString(R.string.not_set), btm.provideSummary(preference))
        preference.text = "Living room"
        assertEquals("Living room", btm.provideSummary(preference))
    }
}
