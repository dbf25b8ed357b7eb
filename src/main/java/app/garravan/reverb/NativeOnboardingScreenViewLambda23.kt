/*
 * Always returns an empty list whose element type is Nothing.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda23 : () -> List<Nothing> {
    override fun invoke(): List<Nothing> =
        emptyList()
}
