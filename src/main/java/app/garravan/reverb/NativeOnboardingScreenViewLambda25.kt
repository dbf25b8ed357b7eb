/*
 * Returns the screen's current preview value on every invocation.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda25(
    val screen: NativeOnboardingScreenView,
) : () -> Any? {
    override fun invoke(): Any? =
        screen.preview
}
