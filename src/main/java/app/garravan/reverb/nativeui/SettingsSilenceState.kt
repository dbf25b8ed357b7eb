/*
 * Holds one snapshot of silence-gate settings and calibration status. SettingsSilenceView compares
 * its config points, maximumHz and sampledPeaks across snapshots to detect configuration changes.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.SilenceGateConfig

data class SettingsSilenceState(
    val config: SilenceGateConfig,
    val enabled: Boolean,
    val maximumHz: Int,
    val sampledPeaks: List<Float>?,
    val calibrationAllowed: Boolean,
    val calibrating: Boolean,
    val holdingCalibration: Boolean,
    val calibrationProgress: Float?,
    val calibrationError: String?,
    val calibrationUnavailableReason: String?,
)
