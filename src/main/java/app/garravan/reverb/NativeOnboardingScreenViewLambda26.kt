/*
 * Fetches the screen's externalAccessibilityOcclusion list anew on every call.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda26(val screen: NativeOnboardingScreenView) : () -> List<*> {

    override fun invoke(): List<*> = screen.externalAccessibilityOcclusion()
}
