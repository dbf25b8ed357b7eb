/*
 * Holds one immutable snapshot of geometry, flags, progress, alpha and waveform state, and as a
 * data class two snapshots are equal exactly when every field matches.
 */
package garravan.ui.reverb

import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.components.waveform.ProgressiveWaveformFrame
import garravan.ui.geometry.Rect

/**
 * Only the two geometry fields may be null, and copy() can replace single fields while keeping the
 * rest.
 */
data class NativeRangeExportPresentation(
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
    val admissionPending: Boolean,
)
