/*
 * Feeds the running shuttle a new position and velocity, only while fineAdjustShuttleActive is
 * set. The position is the last edited endpoint's value: as is when that endpoint has no limits,
 * otherwise projected by fineSeekPosition from the offset within them. Arguments arrive as rate
 * then offset, the reverse of the fine seek callable, and this callable assigns no position fields
 * itself.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.RangeExportEditorState
import app.garravan.reverb.editTargetValue
import app.garravan.reverb.rangeEndpointLimits

internal class ReverbRangeExportContentUpdateShuttle(
    private val state: RangeExportEditorState,
) : (Float, Float) -> Unit {
    override fun invoke(
        rate: Float,
        offset: Float,
    ) {
        if (state.fineAdjustShuttleActive) {
            state.previewController.updateShuttle(
                position = run {
                    val shuttle = state.fineSeekPosition
                    val values = state.currentEditValues()
                    val target = state.lastTarget
                    val duration = state.durationSeconds
                    val limits = rangeEndpointLimits(duration, target)
                    if (limits == null) {
                        editTargetValue(values, target).toDouble()
                    } else {
                        val current = editTargetValue(values, target)
                        shuttle.project(target, current.toDouble(), offset.toDouble(), limits.start.toDouble(), limits.endInclusive.toDouble())
                    }
                },
                velocityPxPerSecond = rate
            )
        }
    }
}
