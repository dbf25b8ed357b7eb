/*
 * Pairs a calibration input with a measured sample rate and peak levels, and validate throws
 * IllegalArgumentException on the first bad field.
 */
package app.garravan.reverb

data class SilenceCalibrationHistogram(
    val input: SilenceCalibrationInput,
    val measuredSampleRate: Int,
    val peaks: List<Float>,
) {
    fun validate() {
        require(input.sampleRate in 7000..192000)
        require(measuredSampleRate in 7000..192000)
        require(input.channelMode != null && input.source != null && input.route != null)
        require(peaks.size == 96)
        // Each peak must be finite and within -120..0 inclusive, so NaN fails.
        peaks.forEach { peak -> require(peak.isFinite() && peak in -120f..0f) }
    }
}
