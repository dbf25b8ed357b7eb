/*
 * Wraps the owner's publish call as a no-argument function object.
 */
package app.garravan.reverb

private class CalibrationBindingPublish(
    private val owner: NativeOnboardingScreenOwner
) : () -> Unit {
    override fun invoke() = owner.publish()
}
