/*
 * Lays a SearchView out under an AppCompat theme with SearchViewLayoutListener attached and writes
 * sentinel drop-down values, then shifts the view by one pixel so only the listener changes them.
 * The expected offset and width come from the drop-down background padding, the icon width and
 * text padding dimensions, the search plate's left padding and the edit frame width, checked for
 * both layout directions.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.widget.SearchView;
import com.normelix.movie.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchViewLayoutListenerTest {
    private SearchView view;
    private SearchView.SearchAutoComplete text;

    // Lays a SearchView out in an AppCompat activity, then moves it so only the listener runs.
    private void layOut(boolean expanded, int direction) {
        var controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        // SearchView needs an AppCompat theme to inflate its layout.
        activity.setTheme(R.style.Theme_AppCompat_Light);
        // Without the RTL support flag, the app ignores the right-to-left direction set on the
        // view.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        controller.setup();
        view = new SearchView(activity);
        view.setLayoutDirection(direction);
        // Expanded means not iconified, which shows the edit frame that the test uses as the
        // anchor.
        view.setIconified(!expanded);
        view.addOnLayoutChangeListener(new SearchViewLayoutListener(view));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        text = view.findViewById(R.id.search_src_text);
        // -99 marks values the listener has not touched.
        text.setDropDownHorizontalOffset(-99);
        text.setDropDownWidth(-99);
        // Moving the view one pixel to the right changes its bounds, which fires the layout change
        // listener again on content that is already measured.
        view.layout(1, 0, view.getRight() + 1, view.getBottom());
    }

    @Test
    public void layoutChangeSetsDropDownOffsetAndWidth() {
        for (int direction : new int[]{View.LAYOUT_DIRECTION_LTR, View.LAYOUT_DIRECTION_RTL}) {
            layOut(true, direction);
            Rect pad = new Rect();
            text.getDropDownBackground().getPadding(pad);
            Resources res = view.getResources();
            int icon = res.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width)
                    + res.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);
            int plate = view.findViewById(R.id.search_plate).getPaddingLeft();
            int anchor = view.findViewById(R.id.search_edit_frame).getWidth();
            assertTrue(anchor > 1 && icon > 0);
            // In right-to-left the offset is just -pad.left; left-to-right also adds the plate
            // padding and subtracts the icon space.
            assertEquals(direction == View.LAYOUT_DIRECTION_RTL ? -pad.left : plate - pad.left - icon,
                    text.getDropDownHorizontalOffset());
            // In either direction, the width is the edit frame widened by both background paddings
            // and the icon space, minus the plate padding.
            assertEquals(anchor + pad.left + pad.right + icon - plate, text.getDropDownWidth());
        }
    }

    @Test
    public void narrowAnchorLeavesDropDownAlone() {
        // With the view iconified, the listener leaves both sentinels untouched.
        layOut(false, View.LAYOUT_DIRECTION_LTR);
        assertEquals(-99, text.getDropDownHorizontalOffset());
        assertEquals(-99, text.getDropDownWidth());
    }
}
