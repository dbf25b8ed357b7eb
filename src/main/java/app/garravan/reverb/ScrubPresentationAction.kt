/*
 * Begins a scrub by recording whether playback or a resuming seek should continue afterwards. It
 * then maps the touch to a recording position and sets fineSeekTarget and waveformTarget before
 * moving the waveform.
 */
package app.garravan.reverb

import kotlin.math.abs
import kotlin.math.roundToInt
import garravan.ui.reverb.InlineFineSeekTarget

/**
 * Starts a waveform scrub: pauses playback, picks the trim handle nearest the touch
 * in trim mode, and moves the waveform.
 */
internal class ScrubPresentationAction(
    private val owner: NativeRecordingInlinePlayerController.Revision
) : (Float, Float) -> Unit? {
    override fun invoke(
        normalizedX: Float,
        viewportWidthPx: Float
    ): Unit? = with(owner) {
        playbackBookkeeping.fineSeekPosition.reset()
        // A resuming seek counts too, and its resume flag is cleared here, leaving that decision
        // to resumeAfterScrub.
        playbackBookkeeping.resumeAfterScrub =
            isPlaying || playbackBookkeeping.seeks.resume
        playbackBookkeeping.seeks.resume = false
        if (isPlaying) {
            runCatching { pauseStartedMediaPlayer(false) }
            isPlaying = false
        }
        isScrubbing = true
        // The touch x as a fraction of the viewport, clamped to 0..1, times duration gives
        // milliseconds; for example, 300 of 1000 px on 60000 ms is 18000.
        val target =
            (normalizedX / viewportWidthPx).coerceIn(
                0f,
                1f
            ) * duration
        // 24dp of handle slop, expressed in milliseconds of the recording.
        val playheadActivationPx = if (trimMode) {
            (hostView.resources.displayMetrics.density * 24f * duration / viewportWidthPx).roundToInt()
                .coerceAtLeast(1)
        } else 0
        fineSeekTarget = if (trimMode) {
            val startMillis = trimStartMillis
            val endMillis = trimEndMillis
            val currentTarget = fineSeekTarget
            // In trim mode the current target must already be a trim handle, or require throws.
            require(currentTarget != InlineFineSeekTarget.PLAYHEAD)
            val slop = playheadActivationPx.coerceAtLeast(0)
            val startDistance = abs(target.toInt() - startMillis)
            val endDistance = abs(target.toInt() - endMillis)
            // A handle must be within slop, and start wins ties. For example, density 2 gives
            // 2*24*60000/1000 = 2880 ms, so trim start 16000 (distance 2000) beats a farther end.
            // Beyond slop, the previous handle stays.
            when {
                startDistance <= slop && startDistance <= endDistance -> InlineFineSeekTarget.TRIM_START
                endDistance <= slop -> InlineFineSeekTarget.TRIM_END
                else -> currentTarget
            }
        } else InlineFineSeekTarget.PLAYHEAD
        waveformTarget = fineSeekTarget
        moveWaveform(normalizedX, viewportWidthPx)
    }
}
