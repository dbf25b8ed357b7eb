/*
 * Holds one snapshot of the inline player and trim editor, and derives clamped 0 to 1 fractions
 * for the progress bar, the trim selection and the back gesture.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.InlineFineSeekTarget

data class LibraryPlayerUiState(
    val recordingRevisionKey: String,
    val prepared: Boolean,
    val isPlaying: Boolean,
    val durationMillis: Int,
    val positionMillis: Int,
    val trimMode: Boolean,
    val trimSaving: Boolean,
    val trimStartMillis: Int,
    val trimEndMillis: Int,
    val fineSeekTarget: InlineFineSeekTarget,
    val trimError: String?,
    val boundaryInputEnabled: Boolean,
    val backGestureActive: Boolean,
    val backProgress: Float,
    val backDirection: Float,
) {
    /**
     * A zero or negative duration yields 0; position 1500 of 6000 yields 0.25.
     */
    val progressFraction: Float
        get() = if (durationMillis <= 0) 0f else (positionMillis.toFloat() / durationMillis).coerceIn(0f, 1f)

    /**
     * Fades toward 0 as a back gesture proceeds: a trim start of 0.2 with back progress 0.5 gives
     * 0.1.
     */
    val selectionStart: Float
        get() = if (trimMode && durationMillis > 0) {
            (trimStartMillis.toFloat() / durationMillis).coerceIn(0f, 1f) * trimVisualAlpha
        } else {
            0f
        }

    val selectionEnd: Float
        get() {
            val trimStart = if (trimMode && durationMillis > 0) {
                (trimStartMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
            } else {
                0f
            }
            val baseEnd = if (trimMode && durationMillis > 0) {
                (trimEndMillis.toFloat() / durationMillis).coerceIn(trimStart, 1f)
            } else {
                progressFraction
            }
            if (!trimMode) return progressFraction
            // Slides from the trim end toward playback progress as the back gesture grows, so at
            // full progress the bar shows plain playback.
            return baseEnd + (progressFraction - baseEnd) * trimBackProgress
        }

    /**
     * Is 0 while saving, so a back gesture cannot disturb the selection mid-save.
     */
    val trimBackProgress: Float
        get() = if (trimMode && !trimSaving && backGestureActive) {
            backProgress.coerceIn(0f, 1f)
        } else {
            0f
        }

    val trimVisualAlpha: Float
        get() = (1f - trimBackProgress).coerceIn(0f, 1f)

    /**
     * Is nonzero only outside trim mode, so a back gesture while trimming retracts the selection
     * instead of collapsing the row.
     */
    val collapseProgress: Float
        get() = if (trimMode || trimSaving || !backGestureActive) {
            0f
        } else {
            backProgress.coerceIn(0f, 1f)
        }
}
