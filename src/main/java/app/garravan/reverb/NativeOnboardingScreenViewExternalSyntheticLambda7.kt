/*
 * Tests a View: true only while the screen is not closed and that view's accessibility node is
 * present.
 */
package app.garravan.reverb

import android.view.View

class NativeOnboardingScreenViewExternalSyntheticLambda7(val `f$0`: NativeOnboardingScreenView) : Function1<View, Boolean> {
    override fun invoke(p1: View): Boolean {
        return !`f$0`.closed && `f$0`.accessibility.node(p1).present
    }
}
