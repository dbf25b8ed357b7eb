/*
 * A pointer root view that fills whatever size its parent offers and never positions children
 * itself. Pointer routing is left to NativeNestedPointerRoot, using the window coordinates and
 * root hit layout passed in at construction.
 */
package garravan.ui.reverb.home;

import android.content.Context;

import garravan.ui.input.phase.NativeNestedPointerRoot;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

public final class NativeHomeSwipeSurfaceRoot extends NativeNestedPointerRoot {
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode, so AT_MOST and UNSPECIFIED specs are handled
        // like EXACTLY, and no child is measured here.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        );
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public NativeHomeSwipeSurfaceRoot(
        Context context,
        NativeWindowPointerCoordinates coordinates,
        NativeViewPointerHitLayout rootLayout
    ) {
        super(context, coordinates, rootLayout);
    }
}
