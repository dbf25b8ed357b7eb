/*
 * Defers to beyondBoundsFocusLambda2, passing the captured screen on every call.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda14(
    val screen: NativeOnboardingScreenView,
) : () -> Any? {
    override fun invoke(): Any? = NativeOnboardingScreenView.beyondBoundsFocusLambda2(screen)
}
