/*
 * Immutable snapshot of an inline library player's playback, trim-editing and back-gesture state,
 * plus derived fractions for drawing its bar. The getters divide millisecond values by
 * durationMillis and clamp the result to 0..1. During trim mode, the trim selection blends toward
 * plain playback progress as a back gesture advances. Equality compares fineSeekTarget by identity
 * and the floats through compareTo, and hashCode combines the same fields in the same order.
 */
package garravan.ui.reverb

import garravan.ui.common.PlaybackPositionAnchor

class LibraryPlayerUiState(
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
    val preparing: Boolean,
    val playbackAnchor: PlaybackPositionAnchor?,
    val playbackDisplayActive: Boolean,
    val seekReady: Boolean,
) {
    /**
     * Nonzero only for a back gesture outside trim mode and trim saving. An overshoot such as 1.3
     * is clamped to 1.
     */
    val collapseProgress: Float get() =
        if (trimMode || trimSaving || !backGestureActive) 0f else backProgress.coerceIn(0f, 1f)

    /**
     * A zero or negative duration gives 0 instead of dividing. Position 1500 of 3000 gives 0.5,
     * and 4000 of 3000 clamps to 1.
     */
    val progressFraction: Float get() = if (durationMillis <= 0) {
        0f
    } else {
        (positionMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
    }

    /**
     * The start fraction shrinks toward 0 as trimVisualAlpha falls. Start 1000 of 4000 with back
     * progress 0.4 gives 0.25 * 0.6 = 0.15.
     */
    val selectionStart: Float get() {
        if (!trimMode || durationMillis <= 0) return 0f
        val base = (trimStartMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
        return base * trimVisualAlpha
    }

    /**
     * The end is clamped to at least the start fraction, so the selection never inverts. In trim
     * mode it moves toward progressFraction by trimBackProgress: end 0.75, progress 0.5 and back
     * 0.4 give 0.75 - 0.25 * 0.4 = 0.65. Outside trim mode it is just progressFraction.
     */
    val selectionEnd: Float get() {
        val base = if (trimMode && durationMillis > 0) {
            val start = (trimStartMillis.toFloat() / durationMillis).coerceIn(0f, 1f)
            (trimEndMillis.toFloat() / durationMillis).coerceIn(start, 1f)
        } else {
            progressFraction
        }
        return if (trimMode) {
            base + (progressFraction - base) * trimBackProgress
        } else {
            progressFraction
        }
    }

    /**
     * The trim-mode counterpart of collapseProgress. It is nonzero only during trim mode while not
     * saving and while a back gesture is active.
     */
    val trimBackProgress: Float get() =
        if (trimMode && !trimSaving && backGestureActive) backProgress.coerceIn(0f, 1f) else 0f

    val trimVisualAlpha: Float get() = (1f - trimBackProgress).coerceIn(0f, 1f)

    /**
     * fineSeekTarget must be the same instance, so equal-looking but distinct targets make states
     * unequal. Floats use compareTo, so NaN equals NaN and 0.0 differs from -0.0.
     */
    override fun equals(other: Any?): Boolean = other is LibraryPlayerUiState &&
        recordingRevisionKey == other.recordingRevisionKey &&
        prepared == other.prepared &&
        isPlaying == other.isPlaying &&
        durationMillis == other.durationMillis &&
        positionMillis == other.positionMillis &&
        trimMode == other.trimMode &&
        trimSaving == other.trimSaving &&
        trimStartMillis == other.trimStartMillis &&
        trimEndMillis == other.trimEndMillis &&
        fineSeekTarget === other.fineSeekTarget &&
        trimError == other.trimError &&
        boundaryInputEnabled == other.boundaryInputEnabled &&
        backGestureActive == other.backGestureActive &&
        backProgress.compareTo(other.backProgress) == 0 &&
        backDirection.compareTo(other.backDirection) == 0 &&
        preparing == other.preparing &&
        playbackAnchor == other.playbackAnchor &&
        playbackDisplayActive == other.playbackDisplayActive &&
        seekReady == other.seekReady

    /**
     * Combines the fields compared in equals with the usual 31 multiplier, using 0 for a null
     * trimError or playbackAnchor.
     */
    override fun hashCode(): Int {
        var result = recordingRevisionKey.hashCode()
        result = 31 * result + prepared.hashCode()
        result = 31 * result + isPlaying.hashCode()
        result = 31 * result + durationMillis
        result = 31 * result + positionMillis
        result = 31 * result + trimMode.hashCode()
        result = 31 * result + trimSaving.hashCode()
        result = 31 * result + trimStartMillis
        result = 31 * result + trimEndMillis
        result = 31 * result + fineSeekTarget.hashCode()
        result = 31 * result + (trimError?.hashCode() ?: 0)
        result = 31 * result + boundaryInputEnabled.hashCode()
        result = 31 * result + backGestureActive.hashCode()
        result = 31 * result + backProgress.hashCode()
        result = 31 * result + backDirection.hashCode()
        result = 31 * result + preparing.hashCode()
        result = 31 * result + (playbackAnchor?.hashCode() ?: 0)
        result = 31 * result + playbackDisplayActive.hashCode()
        result = 31 * result + seekReady.hashCode()
        return result
    }

    override fun toString(): String =
        "LibraryPlayerUiState(recordingRevisionKey=$recordingRevisionKey, prepared=$prepared, " +
            "isPlaying=$isPlaying, durationMillis=$durationMillis, positionMillis=$positionMillis, " +
            "trimMode=$trimMode, trimSaving=$trimSaving, trimStartMillis=$trimStartMillis, " +
            "trimEndMillis=$trimEndMillis, fineSeekTarget=$fineSeekTarget, trimError=$trimError, " +
            "boundaryInputEnabled=$boundaryInputEnabled, backGestureActive=$backGestureActive, " +
            "backProgress=$backProgress, backDirection=$backDirection, preparing=$preparing, " +
            "playbackAnchor=$playbackAnchor, playbackDisplayActive=$playbackDisplayActive, " +
            "seekReady=$seekReady)"
}
