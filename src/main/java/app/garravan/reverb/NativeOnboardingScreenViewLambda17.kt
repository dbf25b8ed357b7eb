/*
 * Reports true only when the screen's layout direction is right-to-left.
 */
package app.garravan.reverb

import android.view.View

class NativeOnboardingScreenViewLambda17(
    val screen: NativeOnboardingScreenView,
) : () -> Boolean {
    override fun invoke(): Boolean =
        (screen.layoutDirection == View.LAYOUT_DIRECTION_RTL)
}
