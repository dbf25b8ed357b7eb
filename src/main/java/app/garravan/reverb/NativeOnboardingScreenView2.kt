package app.garravan.reverb

import android.view.View
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeOnboardingScreenView2(private val receiver: NativeWindowPointerCoordinates) : Function1<View, WindowPointCoordinates> {
    override fun invoke(p1: View): WindowPointCoordinates {
        // Looks up window pointer coordinates for the view.
        return receiver.coordinates(p1)
    }

}
