/*
 * Requests a redraw by invalidating the screen on every call.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda27(
    val screen: NativeOnboardingScreenView,
) : () -> Unit {
    override fun invoke(): Unit =
        screen.invalidate()
}
