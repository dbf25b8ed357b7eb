/*
 * Decides whether a finished silence calibration still fits the current settings draft, and
 * returns the draft's edit and reset revisions if it does.
 */
package app.garravan.reverb

import app.garravan.reverb.SettingsChildEditorPolicyKt.silenceCalibrationInput

private class NativeSettingsOwnerCalibrationMatch(
    private val owner: NativeSettingsOwner,
) : (SilenceGateConfig, SilenceCalibrationInput) -> Pair<Long?, Int?>? {
    override fun invoke(gate: SilenceGateConfig, calibrationInput: SilenceCalibrationInput): Pair<Long?, Int?>? {
        val state = owner.draft.state
        val draft = state.displayed
        // The result is null unless the panel is active, the draft is ready and not persisting,
        // the gate is enabled and equals the draft's decoded gate, and the draft and baseline both
        // give the same calibration input.
        return (owner.isPanelActive.invoke() as Boolean).takeIf { it && state.interactionReady && !state.persisting && gate.enabled && decodeSilenceGate(draft.snapshot.silenceGate) == gate && silenceCalibrationInput(draft.snapshot) == calibrationInput && silenceCalibrationInput(state.baseline) == calibrationInput }?.let { state.editRevision to state.calibrationResetRevision }
    }
}
