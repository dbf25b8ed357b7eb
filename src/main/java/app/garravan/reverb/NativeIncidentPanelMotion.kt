/*
 * Animates a panel's expansion progress between 0 and 1 and reports each frame through the changed
 * callback. settleTo launches a 220 ms tween from the current progress. stop and snapTo cancel
 * that tween and bump generation, so frames that arrive late are dropped.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.tween

class NativeIncidentPanelMotion(
    initiallyExpanded: Boolean,
    private val scope: CoroutineScope,
    private val changed: () -> Unit,
) {
    var progress: Float = if (initiallyExpanded) 1f else 0f
        private set
    private val animation = Animatable(progress)
    private var settling: Job? = null
    private var target: Float? = null

    // Bumped on every stop so frames from a superseded animation are ignored.
    private var generation: Long = 0L

    fun settleTo(expanded: Boolean) {
        val value = if (expanded) 1f else 0f
        // A repeated request for the same target while the tween is still running returns early,
        // so the tween is not restarted.
        if (value == target && settling?.isActive == true) return
        val current = stop()
        if (current == value) return
        target = value
        // The captured generation lets the frame callback confirm that it still belongs to the
        // newest tween.
        val owner = generation
        settling = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            animation.snapTo(current)
            animation.animateTo(value, tween(220)) {
                if (generation == owner) {
                    progress = this.value
                    changed()
                }
            }
        }
    }

    fun snapTo(value: Float) {
        stop()
        // A non-finite value keeps the current progress, and any other value is clamped, so 1.4
        // becomes 1.
        progress = value.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: progress
        changed()
    }

    fun stop(): Float {
        generation += 1
        settling?.cancel()
        settling = null
        target = null
        return progress
    }
}
