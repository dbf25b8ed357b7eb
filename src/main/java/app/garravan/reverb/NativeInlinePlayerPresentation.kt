/*
 * Bundles what an inline player row renders: the library player state and actions, a fine-seek
 * binding, and waveform data with its loading and morph-started flags.
 */
package app.garravan.reverb

import garravan.ui.common.SpringFineSeekBinding
import garravan.ui.components.waveform.ProgressiveWaveformData
import garravan.ui.reverb.LibraryPlayerActions
import garravan.ui.reverb.LibraryPlayerUiState

/**
 * The immutable snapshot returned by presentation(). The waveform value is a new object only when
 * its arrays, counts or detail flag change.
 */
data class NativeInlinePlayerPresentation(
    val state: LibraryPlayerUiState,
    val actions: LibraryPlayerActions,
    val fineSeek: SpringFineSeekBinding,
    val waveform: ProgressiveWaveformData,
    val waveformLoading: Boolean,
    val waveformMorphStarted: Boolean,
)
