package unnamed;

/**
 * Continues a finished task's result into a new task.
 */
public interface a90 {
    com.google.android.gms.tasks.Task d(Object result);
}
