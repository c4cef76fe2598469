package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs each task on the main thread through the Handler in owner.third (SecureStorage kind 16).
 */
public class MainThreadExecutor implements Executor {
    public final int kind;
    public final SecureStorage owner;

    public MainThreadExecutor(int kind, SecureStorage owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void execute(Runnable command) {
        ((Handler) owner.third).post(command);
    }
}
