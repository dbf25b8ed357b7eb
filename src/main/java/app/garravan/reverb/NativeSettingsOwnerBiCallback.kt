/*
 * Implements the two-argument callbacks that a settings owner hands out, with the variant byte
 * choosing the action: opening or closing the quick tile editor, checking whether a silence
 * calibration may proceed, or storing a calibration result. Arguments arrive untyped and are cast
 * to the types each variant expects, so a mismatched caller throws a ClassCastException.
 */
package app.garravan.reverb

import app.garravan.reverb.SettingsChildEditorPolicyKt.silenceCalibrationInput
import garravan.ui.reverb.ReverbTheme

// Two-argument callbacks of NativeSettingsOwner; variant selects which one this instance performs.
class NativeSettingsOwnerBiCallback(private val owner: NativeSettingsOwner, private val variant: Byte) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                val open = p1 as Boolean
                val restorePending = p2 as Boolean
                val reverbTheme: ReverbTheme = owner.quickTileEditorState
                // Open restores the pending draft, passing the second flag through, and closed
                // shuts the editor; listeners are notified either way.
                if (open) {
                    reverbTheme.restorePendingDraft(restorePending)
                } else {
                    reverbTheme.closeEditor()
                }
                owner.notifyChanged()
                return Unit
            }
            1 -> {
                val gateConfig = p1 as SilenceGateConfig
                val calibrationInput = p2 as SilenceCalibrationInput
                val state: SettingsDraftPresentation = owner.draft.state
                val displayed: SettingsUiDraft = state.displayed
                val pair: Pair<Any?, Any?>?
                if (!owner.isPanelActive() || !state.interactionReady || state.persisting || !gateConfig.enabled || decodeSilenceGate(displayed.snapshot.silenceGate) != gateConfig || silenceCalibrationInput(displayed.snapshot) != calibrationInput || silenceCalibrationInput(state.baseline) != calibrationInput) {
                    pair = null
                } else {
                    pair = Pair(state.editRevision, state.calibrationResetRevision)
                }
                return pair
            }
            else -> {
                val gateConfig = p1 as SilenceGateConfig
                val histogram = p2 as SilenceCalibrationHistogram
                // Gate and histogram are encoded into one snapshot copy, so both change in a
                // single edit.
                owner.editSnapshot(owner.snapshot.copy(silenceGate = encodeSilenceGate(gateConfig), silenceHistogram = encodeSilenceCalibrationHistogram(histogram)))
                return Unit
            }
        }
    }
}
