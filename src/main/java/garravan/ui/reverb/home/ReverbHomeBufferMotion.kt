/*
 * Drives a 0-to-1 progress animation from the displayed buffer toward a newly observed selection.
 * bind is the entry point: it stores the saving flag on every call, but only a changed selection
 * clears drag state and retargets progress. animateTo keeps progressTarget matched to the value
 * the animation is heading for.
 */
package garravan.ui.reverb.home

import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.tween
import app.garravan.reverb.ReverbService.BufferSlot

internal class ReverbHomeBufferMotion(var displayedBuffer: BufferSlot) {
    val progress = AnimatedValue(
        0f,
        FloatToVector,
        tween(durationMillis = 260),
        {},
    )
    var observedSelection: BufferSlot = displayedBuffer

    var target: BufferSlot? = null
    var progressTarget = 0f
    var dragging = false
    var dragProgress = 0f
    var dragPixels = 0f
    var pendingCommit: BufferSlot? = null
    var saving = false

    fun bind(selection: BufferSlot, isSaving: Boolean, velocity: Float) {
        saving = isSaving
        // Repeated calls with the same selection return here, so an ongoing drag or animation is
        // left untouched.
        if (observedSelection == selection) return
        observedSelection = selection
        dragging = false
        dragProgress = 0f
        dragPixels = 0f
        pendingCommit = null
        when {
            selection != displayedBuffer -> {
                target = selection
                animateTo(1f, velocity)
            }
            target != null -> animateTo(0f, velocity)
        }
    }

    fun animateTo(value: Float, velocity: Float) {
        progressTarget = value
        progress.target(value, velocity)
    }
}
