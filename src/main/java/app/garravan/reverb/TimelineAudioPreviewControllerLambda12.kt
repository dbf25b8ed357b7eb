/*
 * Decides after a grain whether phase alignment stays on. It uses the delay since the command was
 * observed, the revision value, and the dropped amount from before the grain.
 */
package app.garravan.reverb

class TimelineAudioPreviewControllerLambda12(
    val budget: ShuttleRenderBudget,
    val nowNanos: Long,
    val command: TimelineAudioPreviewController.ShuttleCommand,
    val droppedBeforeGrain: Long
) : (Long, Int) -> Unit {
    override fun invoke(revision: Long, beforePadding: Int) {
        val demand = nowNanos - command.observedNanos
        if (budget.phaseAlignmentEnabled) {
            // Only delays from 0 to 24 ms are judged. Outside that range the pressure history is
            // cleared.
            if (demand !in 0L until 24_000_001L) {
                budget.lastGrainPressure = null
            } else if (
                revision in 0L..budget.lowWaterFrames &&
                droppedBeforeGrain >= 16_000_000L
            ) {
                // Two pressure events within 250 ms turn phase alignment off.
                val previous = budget.lastGrainPressure
                // For example, pressure at t and again at t+200 ms turns alignment off. A second
                // pressure at t+300 ms leaves it on and restarts the window.
                val consecutive = previous != null && nowNanos - previous in 0L until
                    250_000_001L
                budget.phaseAlignmentEnabled = !consecutive
                budget.lastGrainPressure = nowNanos
            }
        }
    }
}
