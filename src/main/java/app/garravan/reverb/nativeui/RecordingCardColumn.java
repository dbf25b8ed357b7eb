/*
 * Stacks a body view above an optional expansion view, both at the column's full width. The
 * column's height is the body's height plus the expansion's height, and the expansion only counts
 * when it is not GONE. Layout pins the body at the top and places a visible expansion directly
 * beneath it.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class RecordingCardColumn extends ViewGroup {
    public final RecordingRowBody body;
    public View expansion;

    public RecordingCardColumn(Context context, RecordingRowBody body) {
        super(context);
        this.body = body;
        // Mode 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so accessibility services skip the column
        // itself but can still reach its children. Clipping is off so the children can draw past
        // the column's bounds.
        setImportantForAccessibility(2);
        setClipChildren(false);
        setClipToPadding(false);
        addView(body);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // The width is forced to EXACTLY the parent's size whatever mode the parent gives. The
        // body keeps the parent's height spec unchanged.
        int childWidth = View.MeasureSpec.makeMeasureSpec(parentWidth, 1073741824);
        this.body.measure(childWidth, heightMeasureSpec);
        int expansionHeight = 0;
        if (expansion != null && expansion.getVisibility() != 8) {
            int expansionHeightSpec;
            // An UNSPECIFIED height passes through unchanged. Any other mode gives the expansion
            // AT_MOST the height left after the body, floored at zero. For example, a height of
            // 300 with a 180 body gives AT_MOST 120, and a body of 320 gives AT_MOST 0.
            if (View.MeasureSpec.getMode(heightMeasureSpec) == 0) {
                expansionHeightSpec = heightMeasureSpec;
            } else {
                expansionHeightSpec = View.MeasureSpec.getSize(heightMeasureSpec) - this.body.getMeasuredHeight();
                if (expansionHeightSpec < 0) {
                    expansionHeightSpec = 0;
                }
                expansionHeightSpec = View.MeasureSpec.makeMeasureSpec(expansionHeightSpec, Integer.MIN_VALUE);
            }
            expansion.measure(childWidth, expansionHeightSpec);
        }
        // expansionHeight stays 0, so a missing or GONE expansion adds nothing. The summed height
        // is then resolved against the parent's height spec.
        setMeasuredDimension(resolveSize(parentWidth, widthMeasureSpec),
                resolveSize(body.getMeasuredHeight() + (expansion != null && expansion.getVisibility() != 8 ? expansion.getMeasuredHeight() : expansionHeight), heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        body.layout(0, 0, body.getMeasuredWidth(), body.getMeasuredHeight());
        if (expansion != null) {
            View visibleExpansion = expansion;
            int i = visibleExpansion.getVisibility();
            if (i == 8) {
                visibleExpansion = null;
            }
            if (visibleExpansion != null) {
                int top2 = body.getMeasuredHeight();
                int bottom2 = top2 + visibleExpansion.getMeasuredHeight();
                visibleExpansion.layout(0, top2, visibleExpansion.getMeasuredWidth(), bottom2);
            }
        }
    }
}
