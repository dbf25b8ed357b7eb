/*
 * Turns native drag callbacks into pager scrolls. The sink methods only enqueue events. A single
 * listener coroutine, launched on the first start, takes them in order, opens a user-input scroll
 * at each Start and forwards deltas until Stop or Cancel. Settling, with the release velocity or
 * with zero, runs in its own coroutine so the listener can go back to waiting for the next Start.
 */
package garravan.ui.reverb.onboarding

import garravan.ui.foundation.MutatePriority
import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragSink
import garravan.ui.unit.Velocity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Queues native drag events and replays each Start..Stop/Cancel run as one pager scroll. */
class NativePagerDragChannel(
    private val pager: NativeOnboardingPager,
    scope: CoroutineScope,
    private val deliverDelta: NativeOnboardingPager.ScrollScope.(Offset) -> Unit,
    private val settle: suspend (Velocity) -> Unit,
) : NativeDragSink, AutoCloseable {
    private sealed interface Event {
        data class Start(val position: Offset) : Event
        data class Delta(val value: Offset) : Event
        data class Stop(val velocity: Velocity) : Event
        data object Cancel : Event
    }

    private val interactionStarted: (Offset) -> Unit = {}
    private val interactionStopped: (Boolean) -> Unit = {}

    /**
     * Unlimited capacity means trySend never suspends or drops an event while the channel is open,
     * so the sink callbacks return without blocking.
     */
    private val events = Channel<Event>(Channel.UNLIMITED)
    /**
     * Child of the caller's job, so cancelling the parent also stops the listener, while close
     * cancels only this node's coroutines.
     */
    private val nodeJob = SupervisorJob(scope.coroutineContext[Job])
    private val nodeScope =
        CoroutineScope(scope.coroutineContext + nodeJob)
    private var listener: Job? = null

    override fun start(position: Offset) {
        if (listener == null) {
            listener = nodeScope.launch {
                while (isActive) {
                    var terminal = events.receive()
                    // Events that arrive outside a gesture, such as a Delta after Stop, are
                    // discarded until the next Start.
                    val begin = terminal as? Event.Start ?: continue
                    interactionStarted(begin.position)
                    try {
                        pager.scroll(MutatePriority.UserInput) {
                            // Feed deltas until the gesture ends with Stop or Cancel.
                            while (terminal !is Event.Stop && terminal !is Event.Cancel) {
                                if (terminal is Event.Delta) deliverDelta((terminal as Event.Delta).value)
                                terminal = events.receive()
                            }
                        }
                        interactionStopped(terminal is Event.Cancel)
                        // A Cancel ends with zero velocity, so settling gets no fling.
                        val velocity = (terminal as? Event.Stop)?.velocity ?: Velocity.Zero
                        nodeScope.launch { settle(velocity) }
                    } catch (cancellation: CancellationException) {
                        // An interrupted scroll is reported as cancelled; the loop keeps listening.
                        interactionStopped(true)
                        nodeScope.launch { settle(Velocity.Zero) }
                    }
                }
            }
        }
        // The listener reads this Start as the first event of the gesture.
        events.trySend(Event.Start(position))
    }

    override fun delta(value: Offset) {
        events.trySend(Event.Delta(value))
    }

    override fun stop(velocity: Velocity) {
        events.trySend(Event.Stop(velocity))
    }

    override fun cancel() {
        events.trySend(Event.Cancel)
    }

    override fun close() {
        nodeJob.cancel()
        listener = null
        events.close()
    }
}
