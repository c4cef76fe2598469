// Stand-in for the messaging service's bind request: b completes once the request is handled.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class rv0 {
    public final TaskCompletionSource<Void> b = new TaskCompletionSource<>();
}
