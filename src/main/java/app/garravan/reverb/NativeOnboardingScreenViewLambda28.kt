/*
 * A no-op action: invoking it does nothing and returns Unit.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda28 : () -> Unit {
    override fun invoke(): Unit {}
}
