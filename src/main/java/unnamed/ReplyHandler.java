package unnamed;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * Turns a finished RPC task into its result, or into an IOException when it failed.
 */
public interface ReplyHandler {
    Object onEntry(Task result) throws IOException;
}
