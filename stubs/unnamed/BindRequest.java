// Stand-in for the messaging service's bind request: completion completes once the request is handled.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class BindRequest {
    public final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
}
