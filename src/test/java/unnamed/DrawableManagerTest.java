/*
 * Checks that DrawableManager tints and caches AppCompat drawables, using a context with an
 * AppCompat light theme so theme colors resolve. The first test installs the tint delegate and
 * reads from the shared instance. The second uses a new manager with resources that return a plain
 * ColorDrawable: the failed vector check throws each time, and a later call with real resources
 * still succeeds.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.*;
import android.content.res.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.view.ContextThemeWrapper;
import androidx.appcompat.widget.ThemeUtils;
import com.normelix.movie.R;
import java.lang.ref.Reference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawableManagerTest {
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light);

    @Test
    public void installedDelegateTintsAppcompatDrawables() {
        DrawableTintManager.install();
        DrawableManager manager = DrawableManager.getInstance();
        int color = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
        // The test compares by identity, so the manager must hand back the same filter object for
        // the same color and mode.
        PorterDuffColorFilter activated = DrawableManager.getPorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        // The vector check passes; the cursor takes the one shared filter.
        assertSame(activated, manager.getDrawable(context, R.drawable.abc_text_cursor_material).getColorFilter());
        ColorStateList thumb = manager.getTintList(context, R.drawable.abc_switch_thumb_material);
        // A second request returns the same cached ColorStateList.
        assertSame(thumb, manager.getTintList(context, R.drawable.abc_switch_thumb_material));
        // The enabled and checked state maps to colorControlActivated; 0 is only the fallback used
        // when no state matches.
        assertEquals(color, thumb.getColorForState(new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        // The CAB background is built from tinted layers once, then made from its cached state.
        LayerDrawable cab = (LayerDrawable) manager.getDrawable(context, R.drawable.abc_cab_background_top_material);
        // Layer 1 of the CAB background is a nine-patch tinted with the activated filter.
        assertSame(activated, ((NinePatchDrawable) cab.getDrawable(1)).getPaint().getColorFilter());
        assertNotSame(cab, manager.getDrawable(context, R.drawable.abc_cab_background_top_material));
        // drawableCache holds, for each context, a LongObjectMap of references to constant states;
        // its first value is the CAB's state.
        LongObjectMap states = (LongObjectMap) manager.drawableCache.get(context);
        assertSame(cab.getConstantState(), ((Reference) states.values[0]).get());
    }

    @Test
    public void failedVectorCheckThrowsAndIsRetried() {
        DrawableManager manager = new DrawableManager();
        Resources real = context.getResources();
        // These resources return a ColorDrawable for any id, so the vector test drawable is not a
        // vector.
        Resources plain = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public Drawable getDrawable(int id, Resources.Theme t) {
                return new ColorDrawable();
            }
        };
        Context broken = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return plain;
            }
        };
        // Two passes show that the check runs again after a failure, and the message names
        // VectorDrawableCompat each time.
        for (int i = 0; i < 2; i++) {
            Exception e = assertThrows(IllegalStateException.class, () -> manager.getDrawable(broken, R.drawable.abc_vector_test));
            assertTrue(e.getMessage().contains("VectorDrawableCompat"));
        }
        // With real resources, the same manager then succeeds and returns a platform
        // VectorDrawable.
        assertEquals("VectorDrawable", manager.getDrawable(context, R.drawable.abc_vector_test).getClass().getSimpleName());
    }
}
