/*
 * Exposes the receiver's coordinates lookup as a function that maps a View to its
 * NativePointerCoordinates.
 */
package app.garravan.reverb

import android.view.View
import garravan.ui.input.phase.NativePointerCoordinates
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeOnboardingScreenView2(private val receiver: NativeWindowPointerCoordinates) : Function1<View, NativePointerCoordinates> {
    override fun invoke(p1: View): NativePointerCoordinates {
        return receiver.coordinates(p1)
    }

}
