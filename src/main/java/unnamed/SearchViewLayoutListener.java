/*
 * Realigns the search-suggestion drop-down after every layout pass of the watched view, so it
 * lines up with its anchor. Both offset and width are derived from the anchor width, the search
 * plate's left padding, the drop-down background padding and, when iconified by default, the icon
 * width. Right-to-left layouts use a different offset.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.normelix.movie.R;

public final class SearchViewLayoutListener implements View.OnLayoutChangeListener {
    public final SearchView searchView;

    public SearchViewLayoutListener(SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void onLayoutChange(
        View view,
        int left,
        int top,
        int right,
        int bottom,
        int oldLeft,
        int oldTop,
        int oldRight,
        int oldBottom
    ) {
        var autoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        var anchorView = searchView.findViewById(autoCompleteTextView.getDropDownAnchor());
        // A width of 0 or 1 means the anchor has not been measured yet, so nothing is changed
        // until a later pass.
        if (anchorView.getWidth() <= 1) {
            return;
        }

        var resources = searchView.getContext().getResources();
        int platePadding = searchView.findViewById(R.id.search_plate).getPaddingLeft();
        boolean isRtl =
            searchView.getLayoutDirection() ==
            View.LAYOUT_DIRECTION_RTL;
        // Only an iconified-by-default view reserves space for the suggestion icon; otherwise
        // iconSize stays 0.
        int iconSize = 0;
        if (searchView.isIconfiedByDefault()) {
            iconSize =
                resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width) +
                resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left);
        }
        Rect backgroundPadding = new Rect();
        autoCompleteTextView.getDropDownBackground().getPadding(backgroundPadding);
        // Example trace in LTR: plate padding 16, background left 8 and iconSize 0 give offset
        // 16-(8+0)=8. In RTL the offset is just -8.
        autoCompleteTextView.setDropDownHorizontalOffset(
            isRtl
                ? -backgroundPadding.left
                : platePadding - (backgroundPadding.left + iconSize)
        );
        // Example trace: an anchor 500 wide with background padding 8 and 8, iconSize 0 and plate
        // padding 16 gives 500+8+8+0-16=500.
        autoCompleteTextView.setDropDownWidth(
            anchorView.getWidth() +
            backgroundPadding.left +
            backgroundPadding.right +
            iconSize -
            platePadding
        );
    }
}
