/*
 * Collects the shared finish-state flow into this owner through a FinishStateCollector.
 */
package app.garravan.reverb

internal suspend fun NativeOnboardingScreenOwner.watchFinishState() {
    processOnboardingFinish.state.collect(FinishStateCollector(this))
}
