/*
 * Places two audio dropdowns side by side. They split the available width evenly and skip any that
 * is GONE. Width is rounded per item, and the rounding remainder is spread one pixel at a time, so
 * the children always fill the width exactly. Both share the taller of their intrinsic heights.
 * Layout goes left to right, or is mirrored for right-to-left direction.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class SettingsAudioChoicePair extends ViewGroup {
    public final SettingsAudioDropdownView first;
    public final SettingsAudioDropdownView second;

    public SettingsAudioChoicePair(Context context, SettingsAudioDropdownView first, SettingsAudioDropdownView second) {
        super(context);
        this.first = first;
        this.second = second;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        addView(first);
        addView(second);
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        SettingsAudioDropdownView first = this.first;
        int visibleCount = (first.getVisibility() != View.GONE ? 1 : 0);
        SettingsAudioDropdownView second = this.second;
        int secondVisible = (second.getVisibility() != View.GONE ? 1 : 0);
        int visibleCount2 = visibleCount + secondVisible;
        if (visibleCount2 == 0) {
            // With neither dropdown shown, the pair takes the offered width and a zero content
            // height.
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(0, heightSpec));
            return;
        }
        int itemWidth = MathKt.roundToInt(width / (float) visibleCount2);
        // Heights are asked at the rounded itemWidth, before the one-pixel remainder adjustment.
        int itemHeight = Math.max((visibleCount != 0) ? first.intrinsicHeight(itemWidth) : 0, (secondVisible != 0) ? second.intrinsicHeight(itemWidth) : 0);
        int actualHeight = resolveSize(itemHeight, heightSpec);
        // Example: width 301 with both visible gives itemWidth round(150.5) = 151 and remainder
        // -1. The first child then gets 150 and the second 151, which sums to 301.
        int remainder = width - itemWidth * visibleCount2;
        for (int index = 0; index < 2; index++) {
            SettingsAudioDropdownView view = (index != 0) ? second : first;
            if (view.getVisibility() != View.GONE) {
                int delta = RangesKt.coerceIn(remainder, -1, 1);
                remainder -= delta;
                view.measure(NativeChoicesKt.exact(itemWidth + delta), NativeChoicesKt.exact(actualHeight));
            }
        }
        setMeasuredDimension(resolveSize(width, widthSpec), actualHeight);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = 0;
        for (int index = 0; index < 2; index++) {
            SettingsAudioDropdownView view = (index != 0) ? second : first;
            if (view.getVisibility() == View.GONE) continue;
            int left0 = childLeft;
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // In right-to-left layout the position is mirrored, so the first dropdown sits at
                // the right edge.
                left0 = getWidth() - childLeft - view.getMeasuredWidth();
            }
            // Each child fills the group's full height, whatever its measured height.
            view.layout(left0, 0, left0 + view.getMeasuredWidth(), getHeight());
            childLeft += view.getMeasuredWidth();
        }
    }
}
