package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The transfer plugin's state. The static members are shared by every engine and touched by workers,
 * coroutines and the main thread, so the collections are concurrent. An instance is one engine's
 * attachment and holds that engine's channel.
 */
public class TaskStore {
    public static volatile WifiRequirement requireWifi = WifiRequirement.asSetByTask;
    /** Parallel downloads by task id, so a cancel can stop their chunk tasks. */
    public static final Map<String, ParallelDownloadRunner> enqueueJobs = new ConcurrentHashMap<>();
    public static final Set<String> canceledTaskIds = ConcurrentHashMap.newKeySet();
    /** Null when tasks are not held back (no concurrency limits). */
    public static volatile HoldingQueue holdingQueue;
    public static final Map<String, MethodChannel> backgroundChannelByTaskId = new ConcurrentHashMap<>();
    public static final Set<String> staleTaskIds = ConcurrentHashMap.newKeySet();
    public static final Set<String> wifiTaskIds = ConcurrentHashMap.newKeySet();
    public static final Map<String, String> notificationConfigByTaskId = new ConcurrentHashMap<>();
    /** Guards the persisted task map: read in TaskPrefs.readTaskMap, written by enqueue and StatusUpdates. */
    public static final ReentrantReadWriteLock taskMapLock = new ReentrantReadWriteLock();
    /** The channel getChannel falls back on when neither the plugin nor the task id has one. */
    public static volatile MethodChannel backgroundChannel;

    public final MethodChannel channel;

    public TaskStore(MethodChannel channel) {
        this.channel = channel;
    }
}
