/*
 * One shared, immutable empty RemoteAction list; adding to it throws.
 */
package unnamed;

import android.app.RemoteAction;

import java.util.Collections;
import java.util.List;

public final class PipActionHolder {
    public static final List<RemoteAction> emptyActions = Collections.emptyList();
}
