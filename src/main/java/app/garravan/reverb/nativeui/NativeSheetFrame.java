/*
 * Single-child container that measures its first child with exactly the specs it was given. It
 * sizes itself to that child within those specs and pins the child at its top-left corner. Any
 * further children are neither measured nor laid out here.
 */
package app.garravan.reverb.nativeui;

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
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() > 0) {
            View childAt = getChildAt(0);
            childAt.layout(0, 0, childAt.getMeasuredWidth(), childAt.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int index;
        int width;
        if (getChildCount() > 0) {
            index = 0;
        } else {
            // An empty frame gets no child and resolves a 0 x 0 request against the specs.
            index = -1;
        }
        View childAt = index >= 0 ? getChildAt(index) : null;
        if (childAt != null) {
            childAt.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (childAt != null) {
            width = childAt.getMeasuredWidth();
        } else {
            width = 0;
        }
        // With an exact spec the frame takes the spec's size even if the child measured
        // differently.
        int resolveSize = View.resolveSize(width, widthMeasureSpec);
        int height;
        if (childAt != null) {
            height = childAt.getMeasuredHeight();
        } else {
            height = 0;
        }
        setMeasuredDimension(resolveSize, View.resolveSize(height, heightMeasureSpec));
    }
}
