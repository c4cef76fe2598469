package unnamed;

import android.util.Log;

import java.util.Map;

/**
 * Kind 14: the end of a SecureStorage kind-13 time limit. It drops the task's entry and asks the
 * runner in owner.second to stop the task with a "stopWork" call whose arguments are the TaskKey;
 * the runner's answer is only logged.
 */
public class DelayedRunnable implements Runnable, MethodResult {
    public final int kind;
    public final SecureStorage owner;
    public final TaskKey task;

    public DelayedRunnable(int kind, SecureStorage owner, TaskKey task) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        synchronized (owner.third) {
            ((Map) owner.fourth).remove(task);
        }
        ((TaskRunner) owner.second).onMethodCall(new MethodCall("stopWork", task), this);
    }

    @Override
    public void success(Object result) {
        Log.d("TimeLimiter", "Stopped " + task + " after 90 minutes");
    }

    @Override
    public void error(String code, String message, Object details) {
        Logger.error("Could not stop " + task + ": " + code + " " + message);
    }

    @Override
    public void notImplemented() {
        Logger.error("Could not stop " + task + ": stopWork is not handled");
    }
}
