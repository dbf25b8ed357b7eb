/*
 * Turns a one-argument callback into an edit of the onboarding draft, and classId picks which
 * field is edited. Every branch goes through queueSetting, which checks the owner's state, stops
 * any running calibration, applies the edit, advances editRevision and publishes. A value of the
 * wrong type makes the cast throw before any state changes.
 */
package app.garravan.reverb

internal class OnboardingSettingLambda(
    private val owner: NativeOnboardingScreenOwner,
    private val classId: Byte
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId.toInt()) {
            0 -> {
                val oneShot = value as Boolean
                queueSetting { draft -> draft.oneShotEnabled = oneShot }
            }
            1 -> {
                val looping = value as Boolean
                queueSetting { draft -> draft.loopingEnabled = looping }
            }
            2 -> {
                val compression = value as Boolean
                // Turning compression on needs a configuration that reports it as available, and a
                // null configuration counts as unavailable. Turning it off always goes through.
                if (compression && owner.configuration?.compressionAvailable != true) return
                queueSetting { draft -> draft.outputCompression = compression }
            }
            3 -> {
                val skipSilence = value as Boolean
                queueSetting { draft -> draft.skipSilence = skipSilence }
            }
            else -> {
                val compressionLevel = value as Int
                // Any classId other than 0 to 3 lands here. The level is taken only while page 2
                // is visible and validFlacCompression accepts it.
                if (owner.visiblePage != 2 || !validFlacCompression(compressionLevel)) return
                queueSetting { draft -> draft.compressionLevel = compressionLevel }
            }
        }
    }

    // Applies an edit to the draft only while the onboarding is open and idle.
    private inline fun queueSetting(edit: (NativeOnboardingDraft) -> Unit) {
        // Edits are dropped unless the owner is open, shows the onboarding, has IDLE as its finish
        // state and holds a draft.
        if (owner.closed || !owner.showingOnboarding || owner.finishState != OnboardingFinishState.IDLE) return
        val draft = owner.draft ?: return
        // A running calibration is stopped before its settings change.
        if (owner.calibrationBinding.controller.running) {
            owner.calibrationBinding.controller.cancel(false)
        }
        edit(draft)
        // Each applied edit advances editRevision by one before publishing.
        owner.editRevision += 1L
        owner.publish()
    }
}
