/*
 * A pointer node that only stands over an onboarding pager's viewport in the phased dispatch: it
 * takes no part in a gesture, so events that reach it go no further.
 */
package garravan.ui.reverb.home

import android.view.View
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.onboarding.NativeOnboardingPagerPhaseBinding

internal class PermissionShieldNode(private val binding: NativeOnboardingPagerPhaseBinding) : NativeViewPhasePointerNode {
    override val view: View get() = binding.viewport

    override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) = Unit

    override fun cancel() = Unit
}
