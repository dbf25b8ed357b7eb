/*
 * Supplies the focused view within the receiver's hierarchy, or null, on each call.
 */
package app.garravan.reverb

import android.view.View

class NativeOnboardingScreenViewBeyondBoundsFocus1(private val receiver: NativeOnboardingScreenView) : () -> View? {
    override fun invoke(): View? {
        return receiver.findFocus()
    }
}
