/*
 * Carries one frame's morph progress, coarse and detail fractions, wobble phase, start-end range
 * and blob flag.
 */
package app.garravan.reverb.nativeui

data class ProgressiveWaveformFrame(
    val morphProgress: Float,
    val visibleCoarseFraction: Float,
    val visibleDetailFraction: Float,
    val wobblePhaseSeconds: Float,
    val startFraction: Float,
    val endFraction: Float,
    val morphFromBlob: Boolean,
)
