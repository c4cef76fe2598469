package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * What DrawableManager asks about a drawable id: its tint list, and which color filter rule
 * (colorControlNormal, colorControlActivated, or colorBackground multiplied) it takes.
 */
public abstract class TintDelegate {
    public int[] normalTintIds;
    public int[] activatedTintIds;
    public int[] multiplyTintIds;

    /**
     * The tint list for resId, or null when the id has none.
     */
    public abstract ColorStateList getTintList(Context context, int resId);

    public static void setColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        if (DrawableChecks.shouldMutate(drawable)) {
            drawable = drawable.mutate();
        }
        drawable.setColorFilter(DrawableManager.getPorterDuffColorFilter(color, mode));
    }

    public static boolean arrayContains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
