/*
 * Acts as a completion handler keyed by f$1. The Throwable is ignored. It removes f$1 from
 * navigation's mSpanFactory set and mMetadataRepo map, then republishes state unless the view is
 * closed.
 */
package app.garravan.reverb

internal class NativeOnboardingScreenViewExternalSyntheticLambda36(val `f$0`: NativeOnboardingScreenView, val `f$1`: Any?) :
    Function1<Throwable?, Unit> {
    override fun invoke(p1: Throwable?) {
        (`f$0`.navigation.mSpanFactory as MutableSet<*>).remove(`f$1`)
        (`f$0`.navigation.mMetadataRepo as MutableMap<*, *>).remove(`f$1`)
        if (!`f$0`.closed) `f$0`.publishState()
    }

}
