/*
 * Holds the state for a one-shot opening animation. A float animates from 0 over a 760 ms
 * fast-out-slow-in tween in the given scope, and render is called after each step. The start
 * extension sets started and launches the frame loop into job. close sets closed and cancels that
 * job.
 */
package garravan.ui.reverb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.tween
import garravan.ui.components.waveform.ProgressiveWaveformFrame
import garravan.ui.runtime.MonotonicFrameClock

internal class ReverbRangeOpeningMotion(
    val frames: MonotonicFrameClock,
    val scope: CoroutineScope,
    val durationScale: () -> Float,
    val render: () -> Unit,
) : AutoCloseable {
    var previousWaveformFrame: ProgressiveWaveformFrame? = null
    val opening =
        AnimatedValue(
            initialValue = 0f,
            typeConverter = FloatToVector,
            animationSpec =
                tween(
                    durationMillis = 760,
                    easing = FastOutSlowInEasing,
                ),
        ) {}
    val progress = MutableStateFlow(0f)
    var job: Job? = null
    /**
     * Once true, later start calls return at once, so the animation runs at most once per
     * instance.
     */
    var started = false
    var closed = false

    override fun close() {
        // Closed is set before the cancel so a loop between frames exits at its next check of the
        // flag.
        closed = true
        job?.cancel()
        job = null
    }
}
