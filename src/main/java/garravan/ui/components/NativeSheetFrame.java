/*
 * A container that wraps only its first child: it passes its own measure specs straight through,
 * then takes the child's size resolved against those specs, or zero when it is empty.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class NativeSheetFrame extends ViewGroup {
    public NativeSheetFrame(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        setImportantForAccessibility(2);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children after the first are never measured or laid out.
        View childAt = getChildCount() > 0 ? getChildAt(0) : null;
        if (childAt != null) {
            childAt.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(View.resolveSize(childAt != null ? childAt.getMeasuredWidth() : 0, widthMeasureSpec), View.resolveSize(childAt != null ? childAt.getMeasuredHeight() : 0, heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() > 0) {
            View childAt = getChildAt(0);
            // The child is pinned at the top-left corner at its measured size.
            childAt.layout(0, 0, childAt.getMeasuredWidth(), childAt.getMeasuredHeight());
        }
    }
}
