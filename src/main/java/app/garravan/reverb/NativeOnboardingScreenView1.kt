/*
 * Turns the receiver into a plain Offset-to-Offset function by passing each offset to its
 * rootToScreen.
 */
package app.garravan.reverb

import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeOnboardingScreenView1(private val receiver: NativeWindowPointerCoordinates) : Function1<Offset, Offset> {
    override fun invoke(p1: Offset): Offset {
        return receiver.rootToScreen(p1)
    }

}
