/*
 * A NativeHomePointerRoot view that takes exactly the width and height its parent's measure specs
 * carry, whatever their mode, and whose onLayout does nothing.
 */
package app.garravan.reverb

import android.content.Context
import android.view.View
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeHomeSwipeRoot(
    context: Context,
    coordinates: NativeWindowPointerCoordinates,
    layout: NativeViewPointerHitLayout,
) : NativeHomePointerRoot(context, coordinates, layout) {
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit

    /**
     * MeasureSpec.getSize ignores the mode, so an UNSPECIFIED spec of size 0 measures as 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(
            View.MeasureSpec.getSize(widthMeasureSpec),
            View.MeasureSpec.getSize(heightMeasureSpec),
        )
}
