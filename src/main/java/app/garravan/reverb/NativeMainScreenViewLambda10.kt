/*
 * Maps a view to a touch-target size. Qualifying views get screen.dpFloat(48), and every other
 * view gets 0.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeMergedRowAccessibilityHost
import garravan.ui.reverb.NativeRangeEndpointView

final class NativeMainScreenViewLambda10(private val screen: NativeMainScreenView) : Function1<View, Float> {

    /**
     * A merged-row accessibility host qualifies only while mergesAccessibilityDescendants is true.
     * Any other NativeClickPhaseHost, and every NativeRangeEndpointView, qualifies
     * unconditionally.
     */
    override fun invoke(view: View): Float = if ((view is NativeClickPhaseHost && (view !is NativeMergedRowAccessibilityHost || view.mergesAccessibilityDescendants)) || view is NativeRangeEndpointView) {
        screen.dpFloat(48)
    } else {
        0F
    }
}
