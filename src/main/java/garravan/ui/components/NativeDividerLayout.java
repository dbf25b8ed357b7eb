/*
 * Lays children out as a LinearLayout and draws top and/or start dividers on them by installing a
 * GroupDividerForeground on each child that asks for one in its NativeGroupLayout.LayoutParams.
 * The wrapper holds the child's previous foreground and hands it back when the divider is no
 * longer wanted or the child is removed. Dividers are refreshed when a child is added, when the
 * color changes, and after every layout pass, so flag changes in the params take effect on the
 * next layout. All the layout-param factories produce NativeGroupLayout.LayoutParams so that
 * updateDivider can read the flags.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import java.util.Objects;

/** Linear container that paints child dividers as requested by their layout params. */
public abstract class NativeDividerLayout extends LinearLayout {
    public int dividerColor;

    public NativeDividerLayout(@NonNull Context context) {
        super(context);
    }

    public final void setDividerColor(int dividerColor) {
        // Repainting every child is skipped when the color is unchanged.
        if (this.dividerColor == dividerColor) return;
        this.dividerColor = dividerColor;
        for (int index = 0; index < getChildCount(); ++index) updateDivider(getChildAt(index));
    }

    @Override public final void onViewAdded(@NonNull View child) {
        super.onViewAdded(child);
        updateDivider(child);
    }

    @Override public final void onViewRemoved(@NonNull View child) {
        // Only a wrapper owned by this layout is unwrapped, because a foreground installed by
        // another layout or by the app is left alone. The wrapper's inner drawable is detached
        // before it is put back on the child, so the wrapper no longer holds it.
        Drawable foreground = child.getForeground();
        if (foreground instanceof GroupDividerForeground
                && ((GroupDividerForeground) foreground).owner == this) {
            GroupDividerForeground divider = (GroupDividerForeground) foreground;
            foreground = divider.getDrawable();
            divider.setDrawable(null);
            child.setForeground(foreground);
        }
        super.onViewRemoved(child);
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs after LinearLayout positions the children, so divider flags changed since the last
        // pass are picked up here.
        super.onLayout(changed, left, top, right, bottom);
        for (int index = 0; index < getChildCount(); ++index) updateDivider(getChildAt(index));
    }

    public final void updateDivider(@NonNull View child) {
        // Params of any other type are treated as requesting no divider.
        NativeGroupLayout.LayoutParams params =
                (child.getLayoutParams() instanceof NativeGroupLayout.LayoutParams)
                        ? (NativeGroupLayout.LayoutParams) child.getLayoutParams() : null;
        Drawable foreground = child.getForeground();
        // With neither flag set, any divider owned by this layout is removed and the wrapped
        // foreground is restored. Otherwise the divider is created or updated below.
        if (params == null || (!params.getDividerTop() && !params.getDividerStart())) {
            if (foreground instanceof GroupDividerForeground
                    && ((GroupDividerForeground) foreground).owner == this) {
                GroupDividerForeground divider = (GroupDividerForeground) foreground;
                foreground = divider.getDrawable();
                divider.setDrawable(null);
                child.setForeground(foreground);
            }
            return;
        }

        GroupDividerForeground divider =
                foreground instanceof GroupDividerForeground
                        && ((GroupDividerForeground) foreground).owner == this
                        ? (GroupDividerForeground) foreground
                        : null;
        // A new wrapper is set as the child's foreground before it takes ownership of the old
        // foreground. requestLayout then gives the child another layout pass with the new
        // drawable.
        if (divider == null) {
            divider = new GroupDividerForeground(this, child);
            child.setForeground(divider);
            divider.setDrawable(foreground);
            child.requestLayout();
        }
        int color = dividerColor;
        boolean top = params.getDividerTop();
        boolean start = params.getDividerStart();
        Paint dividerPaint = divider.paint;
        // The paint and flags are written and invalidateSelf is called only when the color or a
        // flag actually changed, which avoids a redraw on every layout pass.
        if (dividerPaint.getColor() != color || divider.top != top || divider.start != start) {
            dividerPaint.setColor(color);
            divider.top = top;
            divider.start = start;
            divider.invalidateSelf();
        }
    }

    @NonNull
    @Override public final LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new NativeGroupLayout.LayoutParams(
                Objects.requireNonNull(getContext()), attrs);
    }

    @NonNull
    @Override public final LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new NativeGroupLayout.LayoutParams(Objects.requireNonNull(super.generateDefaultLayoutParams()));
    }

    @NonNull
    @Override public final LinearLayout.LayoutParams generateLayoutParams(
            @NonNull ViewGroup.LayoutParams p) {
        // Keeps LinearLayout fields such as weight and gravity when the source params are
        // LinearLayout params, and falls back to the plain ViewGroup copy otherwise.
        return p instanceof LinearLayout.LayoutParams
                ? new NativeGroupLayout.LayoutParams((LinearLayout.LayoutParams) p)
                : new NativeGroupLayout.LayoutParams(p);
    }

    /**
     * Rejecting any other params type makes the framework convert them through
     * generateLayoutParams, so every child ends up with divider-capable params.
     */
    @Override public final boolean checkLayoutParams(@NonNull ViewGroup.LayoutParams defaultParams) {
        return defaultParams instanceof NativeGroupLayout.LayoutParams;
    }
}
