/*
 * Static wrappers over androidx permission checks and requests, plus a converter from an Executor
 * to a coroutine dispatcher.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class IntentLauncher {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static CoroutineDispatcher asDispatcher(Executor executor) {
        // The returned dispatcher runs coroutines on the given executor.
        return ExecutorsKt.from(executor);
    }
}
