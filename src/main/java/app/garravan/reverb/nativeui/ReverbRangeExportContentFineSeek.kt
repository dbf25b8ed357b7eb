/*
 * Moves the last edited range endpoint by a fine seek offset. When the endpoint has limits,
 * fineSeekPosition projects the offset from the current value within them; the result is clamped,
 * stored with the precise value and bounds on the position, and passed to adjustRangeEditTarget.
 * Without limits the current values are reapplied unchanged.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RangeEditUpdate
import app.garravan.reverb.adjustRangeEditTarget
import app.garravan.reverb.editTargetValue
import app.garravan.reverb.rangeEndpointLimits

internal class ReverbRangeExportContentFineSeek(
    private val content: ReverbRangeExportContent,
) : (Float, Float) -> Unit {
    override fun invoke(
        offset: Float,
        rate: Float,
    ) {
        val state = content.state
        val position = state.fineSeekPosition
        val values = state.currentEditValues()
        val target = state.lastTarget
        val duration = state.durationSeconds
        val limits = rangeEndpointLimits(duration, target)
        val update = if (limits == null) {
            RangeEditUpdate(values)
        } else {
            val current = editTargetValue(values, target)
            val lower = limits.start.toDouble()
            val upper = limits.endInclusive.toDouble()
            val reached = position.project(target, current.toDouble(), offset.toDouble(), lower, upper)
            // Rounding through Float first makes applied exactly the Float value the edit receives
            // below.
            val applied = reached.toFloat().toDouble().coerceIn(lower, upper)
            position.target = target
            position.precise = reached
            position.applied = applied
            position.lower = lower
            position.upper = upper
            adjustRangeEditTarget(
                values = values,
                target = target,
                newValue = applied.toFloat(),
                durationSeconds = duration
            )
        }
        state.applyEditUpdate(update = update)
    }
}
