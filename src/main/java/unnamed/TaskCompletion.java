package unnamed;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * A task that this side completes once, with a result or an exception.
 */
public final class TaskCompletion {
    private final TaskCompletionSource source = new TaskCompletionSource();
    public final Task task = source.getTask();

    public void setResult(Object result) {
        source.setResult(result);
    }

    public void setException(Exception e) {
        source.setException(e);
    }
}
