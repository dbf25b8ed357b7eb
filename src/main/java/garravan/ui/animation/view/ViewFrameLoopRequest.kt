/*
 * The frame loop that AttachedFrameLoop.schedule launches in its coroutine mode: it waits on the
 * loop's frame clock and hands each frame time, with the generation it was launched for, to the
 * loop's sample, for as long as that generation is current, the loop is attached and open, and
 * the work check still passes.
 */
package garravan.ui.animation.view

import garravan.ui.runtime.MonotonicFrameClock
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun ViewFrameLoopRequest(
    loop: AttachedFrameLoop,
    generation: Long,
    completion: Continuation<Unit>?,
): suspend CoroutineScope.() -> Unit = {
    val clock = loop.clock as MonotonicFrameClock
    val sample = loop.sample as (Any?, Any?) -> Any?
    while (!loop.closed && loop.attached && loop.generation == generation && (loop.hasWork as () -> Boolean)()) {
        clock.withFrameNanos { frameTimeNanos ->
            if (loop.generation == generation) sample(frameTimeNanos, generation)
        }
    }
}
