/*
 * Defers to NativeOnboardingScreenView's initLambda$4 for f$0 and returns whatever it produces.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewExternalSyntheticLambda6(val `f$0`: NativeOnboardingScreenView) : Function0<Any?> {
    override fun invoke(): Any? {
        return NativeOnboardingScreenView.`initLambda$4`(`f$0`)
    }
}
