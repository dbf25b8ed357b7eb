/*
 * Decides whether a drag change is claimed by walking up the parents of f$0 to the nearest
 * NativeVerticalViewport. It then asks that viewport's entry in f$1.vertical.
 */
package app.garravan.reverb

import android.view.View
import android.view.ViewParent
import garravan.ui.scroll.NativeVerticalViewport

internal class NativeOnboardingScreenViewExternalSyntheticLambda38(
    val `f$0`: View,
    val `f$1`: NativeOnboardingScreenView
) : Function1<NativeDragPointerChange, Boolean> {
    override fun invoke(p1: NativeDragPointerChange): Boolean {
        // Only the nearest enclosing vertical viewport decides.
        var parent = `f$0`.parent
        while (parent is View) {
            if (parent !is NativeVerticalViewport) {
                parent = parent.parent
                continue
            }
            // A viewport with no entry gives false without checking higher ancestors. Reaching a
            // non-View parent also gives false.
            return `f$1`.vertical[parent]?.interested(p1) ?: false
        }
        return false
    }

}
