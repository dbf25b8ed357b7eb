/*
 * Saves a calibrated silence gate and its histogram by encoding both into a copy of the owner's
 * snapshot and editing it in.
 */
package app.garravan.reverb

private class NativeSettingsOwnerCalibrationSave(
    private val owner: NativeSettingsOwner,
) : (SilenceGateConfig, SilenceCalibrationHistogram) -> Unit {
    override fun invoke(gate: SilenceGateConfig, histogram: SilenceCalibrationHistogram) {
        owner.editSnapshot(owner.snapshot.copy(silenceGate = encodeSilenceGate(gate), silenceHistogram = encodeSilenceCalibrationHistogram(histogram)))
    }
}
