/*
 * Runs a per-frame loop for a View: a coroutine waits on the scope's frame clock and passes each
 * frame time, along with the current duration scale, to the sample callback. Each request,
 * cancel or claimGesture increments the shared generation counter. A loop keeps sampling only
 * while its captured generation still matches and it is still the stored job, so any newer call
 * quietly retires older loops.
 */
package garravan.ui.animation.view

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import garravan.ui.MotionDurationScale
import garravan.ui.animation.core.Animatable
import garravan.ui.runtime.FloatCell
import garravan.ui.runtime.IntCell
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.runtime.MutableState
import garravan.ui.runtime.mutableStateOf

class ViewFrameLoop {
    internal val frames: Any?
    internal val view: Any?
    internal val scope: Any?
    private val running: Any?
    private val sample: Any?
    internal var job: Job? = null
    internal var generation = 0L

    constructor() {
        this.view = Animatable(0f)
        scope = IntCell().apply { intValue = 2 }
        this.running = mutableStateOf(false)
        sample = mutableStateOf (false)
        frames = FloatCell().apply { floatValue = 1f }
    }

    constructor(view: View, scope: CoroutineScope, running: () -> Boolean, sample: (Long, Float) -> Unit) {
        this.view = view
        this.scope = scope
        this.running = running
        this.sample = sample
        // Construction throws when the scope's context carries no frame clock.
        frames =
            scope.coroutineContext[MonotonicFrameClock.Key] as MonotonicFrameClock?
                ?: error("View animations require the owning window's frame clock")
    }

    var gestureActive: Boolean
        get() = (running as MutableState<Boolean>).value
        set(value) {
            (running as MutableState<Boolean>).value = value
        }
    var commitCompleted: Boolean
        get() = (sample as MutableState<Boolean>).value
        set(value) {
            (sample as MutableState<Boolean>).value = value
        }
    val durationScale: Float
        get() = (scope as CoroutineScope).coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f
    /**
     * The generation is bumped before the job is cancelled, so a loop that is mid-frame skips its
     * sample. For example, a loop with owner 5 sees generation 6 and does not call sample.
     */
    fun cancel() {
        generation++
        val existing = job
        job = null
        existing?.cancel()
    }
    fun claimGesture(): Long {
        generation++
        job?.cancel(); job = null
        gestureActive = false
        (scope as IntCell).intValue = 2
        // Callers can compare this token with the generation that sample receives.
        return generation
    }
    fun request() {
        // An active loop is reused, so repeated requests do not restart it. No loop starts while
        // the view is detached or the running predicate is false.
        if ((job?.isActive == true) || !(view as View).isAttachedToWindow || !(running as () -> Boolean)()) return
        durationScale
        val owner = ++generation
        lateinit var next: Job
        // The loop starts lazily so that job is assigned below before the body first reads next
        // and checks job === next.
        next = (scope as CoroutineScope).launch(start = CoroutineStart.LAZY) {
            try {
                // Keeps pumping frames while this launch still owns the loop and the view can animate.
                while (next.isActive && owner == generation &&
                    job === next && (view as View).isAttachedToWindow && (running as () -> Boolean)()
                ) {
                    (frames as MonotonicFrameClock).withFrameNanos { frameTimeNanos ->
                        if (owner == generation && job === next) {
                            (sample as (Long, Float) -> Unit)(frameTimeNanos, durationScale)
                        }
                    }
                }
            } finally {
                // The job is cleared only if no newer loop has already replaced it.
                if (job === next) job = null
            }
        }
        job = next
        next.start()
    }
}
