/*
 * Connects the native silence-gate actions to the owner's calibration controller and to the draft
 * snapshot. Both calibration entry points decode the gate config from the displayed draft and
 * start the controller, either held or as a single run. UI edits are written back only if the
 * draft still matches the config and edit revision captured when the section was rendered.
 */
package app.garravan.reverb

import app.garravan.reverb.SettingsChildEditorPolicyKt.silenceCalibrationInput
import app.garravan.reverb.nativeui.SettingsSilenceActions

class RecordingSilenceActions(
  private val sections: NativeSettingsSections,
  private val token: Any,
  private val rendered: SilenceGateConfig,
  private val revision: Long
) : SettingsSilenceActions {
  override fun beginHeld(): Boolean {
    val owner = sections.owner
    val calibration = owner.calibrationBinding.controller
    // Refuses to start a second calibration while one is already running.
    if (calibration.running) return false
    val host = owner.draft.state
    val config = decodeSilenceGate(host.displayed.snapshot.silenceGate)
    calibration.begin(config, silenceCalibrationInput(host.baseline), held = true)
    // Reports success only if the controller actually started and entered the holding state.
    return calibration.running && calibration.holding
  }

  override fun finishHeld() { sections.owner.calibrationBinding.controller.finishHeld() }
  override fun completeTap() { sections.owner.calibrationBinding.controller.completeTap() }
  override fun calibrate() {
    val owner = sections.owner
    val host = owner.draft.state
    val config = decodeSilenceGate(host.displayed.snapshot.silenceGate)
    owner.calibrationBinding.controller.begin(config, silenceCalibrationInput(host.baseline), held = false)
  }
  override fun cancel() { sections.owner.calibrationBinding.controller.cancel(false) }

  /**
   * Edits are ignored silently while input is not ready or when the section has gone stale.
   */
  override fun configChanged(next: SilenceGateConfig) {
    val owner = sections.owner
    if (!owner.featureInputReady(token)) return
    val host = owner.draft.state
    val current = host.displayed.snapshot
    // Drop the change if the draft moved on since this section was rendered.
    if (decodeSilenceGate(current.silenceGate) != rendered || host.editRevision != revision) return
    owner.editSnapshot(current.copy(silenceGate = encodeSilenceGate(next)))
  }
}
