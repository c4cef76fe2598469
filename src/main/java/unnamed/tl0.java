package unnamed;

import com.google.android.gms.tasks.Task;

/**
 * Told when a task completes.
 */
public interface tl0 {
    void k(Task task);
}
