/*
 * Holds predictive-back gesture state: an animated progress starting at 0, observable flags and a
 * generation counter. claimGesture bumps generation, cancels any pending cancellation job and
 * resets the flags. A caller can compare its returned value with generation later, because any
 * newer claim changes it.
 */
package app.garravan.reverb

import kotlinx.coroutines.Job
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.runtime.getValue
import garravan.ui.runtime.mutableFloatStateOf
import garravan.ui.runtime.mutableIntStateOf
import garravan.ui.runtime.mutableStateOf
import garravan.ui.runtime.setValue

internal class IncidentsPredictiveBackMotionState {
    val progress: Animatable<Float, AnimationVector1D> = Animatable(initialValue = 0.0f)
    /**
     * Starts at 2, and claimGesture puts it back to 2.
     */
    private var swipeEdge by mutableIntStateOf(2)
    var gestureActive by mutableStateOf(value = false)
    var commitCompleted by mutableStateOf(value = false)
    private var startOpenProgress: Float by mutableFloatStateOf(1.0f)
    var cancellationJob: Job? = null
    var generation: Long = 0L

    fun claimGesture(): Long {
        generation += 1
        cancellationJob?.cancel()
        cancellationJob = null
        gestureActive = false
        swipeEdge = 2
        return generation
    }

}
