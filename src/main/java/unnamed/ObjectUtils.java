package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class ObjectUtils {
    /**
     * Marks a removed slot in the sparse maps; compared by identity.
     */
    public static final Object DELETED_MARKER = new Object();

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Blocks until the task completes; a timeout or a failed task throws.
     */
    public static Object getWithTimeout(Task task, long seconds) throws Exception {
        return Tasks.await(task, seconds, TimeUnit.SECONDS);
    }
}
