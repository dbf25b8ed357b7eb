/*
 * Wraps the receiver's begin as a MotionEvent consumer, forwarding each event unchanged.
 */
package app.garravan.reverb

import android.view.MotionEvent
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeOnboardingScreenView3(private val receiver: NativeWindowPointerCoordinates) : Function1<MotionEvent, Unit> {
    override fun invoke(p1: MotionEvent) {
        receiver.begin(p1)
    }

}
