/*
 * A (Long) -> Unit callback that ignores the revision and does nothing.
 */
package app.garravan.reverb

internal class LaunchActiveEffectLambda : (Long) -> Unit {
    override fun invoke(revision: Long) = Unit
}
