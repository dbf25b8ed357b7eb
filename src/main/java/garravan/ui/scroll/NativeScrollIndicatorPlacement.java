/*
 * Describes a target scroll position, an item position plus a pixel offset, and applies it to a
 * LinearLayoutManager. Position -1 means the end of the list, and Start is item 0 at offset 0.
 */
package garravan.ui.scroll;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class NativeScrollIndicatorPlacement {


    public static final NativeScrollIndicatorPlacement End;
    public static final NativeScrollIndicatorPlacement Start;
    public final int position;
    public final int offset;

    static {
        Start = new NativeScrollIndicatorPlacement(0, 0);
        End = new NativeScrollIndicatorPlacement(-1, 0);
    }

    public NativeScrollIndicatorPlacement(int position, int offset) {
        super();
        this.position = position;
        this.offset = offset;
    }

    public final boolean apply(LinearLayoutManager lm, int count) {

        // A zero or negative count leaves nothing to scroll to, so the method returns false and
        // leaves the manager untouched.
        if (count <= 0) {
            return false;
        }
        int direct = this.position;
        if (direct != -1) {
            int lastIndex = count - 1;
            // Positions past the end are clamped to the last item, so position 8 with count 5
            // scrolls to item 4. Only -1 takes the end path.
            int pos = direct <= lastIndex ? direct : lastIndex;
            lm.scrollToPositionWithOffset(pos, this.offset);
            return true;
        }
        int lastIndex = count - 1;
        View lastView = lm.findViewByPosition(lastIndex);
        // If the last item is not laid out, its height is unknown, so the manager is only asked to
        // bring it into view.
        if (lastView == null) {
            lm.scrollToPosition(lastIndex);
            return true;
        }
        ViewGroup.LayoutParams layoutParams = lastView.getLayoutParams();
        // Throws NullPointerException if the view has no layout params; the cast below also
        // requires RecyclerView layout params.
        layoutParams.getClass();

        ViewGroup.MarginLayoutParams margin = (RecyclerView.LayoutParams) layoutParams;
        // Align the bottom edge of the last item with the bottom of the list
        int offsetPx = (lm.getHeight()
                - lm.getPaddingBottom()
                - lm.getPaddingTop()
                - lm.getDecoratedMeasuredHeight(lastView) - margin.topMargin
                - margin.bottomMargin) ;
        // Example: height 1000, top and bottom padding 16 each, decorated height 200 and margins 8
        // each give an offset of 752.
        lm.scrollToPositionWithOffset(lastIndex, offsetPx);
        return true;
    }
}
