package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of the background-sync channel: its single worker thread and the flag "foreground" sets.
 */
public final class WorkManagerBridge {
    public static WorkManagerBridge instance;
    public static volatile boolean cancelRequested;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
