/*
 * Bundles the inputs for presenting the range export screen into one immutable value: morph source
 * and waveform target geometry, transition and interaction flags, back progress, visibility,
 * duration limit, chrome alpha and waveform data.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ProgressiveWaveformData
import app.garravan.reverb.nativeui.ProgressiveWaveformFrame
import garravan.ui.geometry.Rect

internal data class NativeRangeExportPresentation(
    val sourceGeometry: RangeMorphSourceGeometry?,
    val waveformTargetBoundsInRoot: Rect?,
    val transitionStarted: Boolean,
    val interactionReady: Boolean,
    val backProgress: Float,
    val visualizerVisible: Boolean,
    val snapshotPresent: Boolean,
    val maximumDurationSeconds: Double,
    val chromeAlpha: Float,
    val waveformData: ProgressiveWaveformData,
    val waveformFrame: ProgressiveWaveformFrame,
)
