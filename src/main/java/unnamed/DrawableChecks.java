package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.appcompat.widget.DrawableUtils;

public final class DrawableChecks {
    /**
     * The platform's API level, read once.
     */
    public static final int value = Build.VERSION.SDK_INT;

    /**
     * True when mutate() gives the drawable (and any it wraps) its own state to tint.
     */
    public static boolean shouldMutate(Drawable drawable) {
        return DrawableUtils.canSafelyMutateDrawable(drawable);
    }
}
