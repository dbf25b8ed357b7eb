package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.foundation.MutatePriority
import app.garravan.reverb.NativeOnboardingPager.ScrollScope
import garravan.ui.geometry.Offset
import garravan.ui.unit.Velocity

/**
 * Turns native drag callbacks into pager scrolls, one drag segment at a time, each followed by a
 * settle.
 */
class NativePagerDragChannel(
    private val pager: NativeOnboardingPager,
    scope: CoroutineScope,
    private val deliverDelta: suspend ScrollScope.(Offset) -> Unit,
    private val settle: suspend (Velocity) -> Unit,
) : NativeDragSink, AutoCloseable {
    private var listener: Job? = null

    /**
     * No-op hooks called when a segment starts and ends.
     */
    private val interactionStarted: (Offset) -> Unit = {}
    private val interactionStopped: (Boolean) -> Unit = {}

    // Unbounded, so the gesture callbacks can always hand events over with `trySend`.
    private val events = Channel<Event>(Channel.UNLIMITED)

    // Child of the host scope's job, so it is cancelled together with the host scope; a
    // supervisor, so a failing settle does not cancel the drag loop.
    private val nodeJob = SupervisorJob(scope.coroutineContext[Job])
    private val nodeScope = CoroutineScope(scope.coroutineContext + nodeJob)

    private sealed class Event {
        /** Start of a gesture, carrying the pointer-down [position]. */
        data class Start(val position: Offset) : Event()

        data class Delta(val value: Offset) : Event()

        data class Stop(val velocity: Velocity) : Event()

        data object Cancel : Event()
    }

    override fun cancel() {
        // UNLIMITED channel: never full, so this only fails after close() has run.
        events.trySend(Event.Cancel)
    }

    override fun close() {
        // Cancels the drag loop and any settle still running.
        nodeJob.cancel()
        listener = null
        events.close()
    }

    override fun delta(value: Offset) {
        events.trySend(Event.Delta(value))
    }

    override fun start(position: Offset) {
        // The drag loop is launched lazily on the first gesture.
        if (listener == null) {
            listener = nodeScope.launch {
                while (isActive) {
                    var event = events.receive()
                    val startEvent = event
                    // Delta, Stop or Cancel arriving outside a segment, with no Start before them,
                    // are read and dropped.
                    if (startEvent is Event.Start) {
                        interactionStarted(startEvent.position)
                        try {
                            // One drag segment: Start, then Deltas, ended by Stop(velocity) or Cancel.
                            pager.scroll(MutatePriority.UserInput) {
                                // The Start event itself enters this loop first; it is neither
                                // Delta, Stop nor Cancel, so nothing is delivered for it and the
                                // next event is received.
                                while (event !is Event.Stop && event !is Event.Cancel) {
                                    val delta = event as? Event.Delta
                                    if (delta != null) {
                                        deliverDelta(this, delta.value)
                                    }
                                    event = events.receive()
                                }
                            }
                            // True for Cancel, false for Stop.
                            interactionStopped(event is Event.Cancel)
                            // A Cancel ends the segment with no velocity, so it settles from rest.
                            val velocity = (event as? Event.Stop)?.velocity ?: Velocity.Zero
                            // Settles on nodeScope, outside the drag segment's scroll.
                            nodeScope.launch { settle(velocity) }
                        } catch (e: CancellationException) {
                            interactionStopped(true)
                            nodeScope.launch { settle(Velocity.Zero) }
                        }
                    }
                }
            }
        }
        // Sent after the loop exists; the channel buffers it until the loop receives it.
        events.trySend(Event.Start(position))
    }

    override fun stop(velocity: Velocity) {
        events.trySend(Event.Stop(velocity))
    }
}
