/*
 * Forwards drag gestures to a vertical scroll owner through an unlimited event channel, so callers
 * never suspend. The first start launches a single listener coroutine in a child scope. The
 * listener waits for a Start, runs owner.drag and passes each Delta's y to scrollBy until a Stop
 * or Cancel arrives. It then reports the Stop's y velocity, or 0 after a Cancel, to
 * onScrollStopped.
 */
package app.garravan.reverb

import garravan.ui.scroll.NativeVerticalScrollOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.geometry.Offset
import garravan.ui.unit.Velocity

/**
 * Channel-based connection between drag gesture detector and drag controller.
 */
internal class NativeVerticalDragChannel(
    internal val owner: NativeVerticalScrollOwner,
    scope: CoroutineScope,
    // The nested host's hook, told when a pointer drag is cancelled.
    private val onPointerDragCancelled: (() -> Unit)? = null,
) : NativeDragSink, AutoCloseable {
    /**
     * The supervisor job's parent is the given scope's job, so cancelling that scope also ends
     * this channel's work, while close cancels only this child.
     */
    private val nodeJob = SupervisorJob(scope.coroutineContext[Job])
    private val nodeScope = CoroutineScope(scope.coroutineContext + nodeJob)
    private var listener: Job? = null
    /**
     * With unlimited capacity, trySend succeeds while the channel is open, and events sent before
     * the listener starts are kept in order.
     */
    private val events = Channel<Event>(Channel.UNLIMITED)

    override fun delta(offset: Offset) {
        events.trySend(Event.Delta(offset))
    }

    override fun start(offset: Offset) {
        // Only one listener is launched; later starts just queue another Start, which is handled
        // after the current drag ends.
        if (listener == null) {
            listener = nodeScope.launch {
                while (isActive) {
                    // Delta, Stop or Cancel events read here, with no Start before them, are
                    // dropped.
                    var event = events.receive()
                    if (event is Event.Start) {
                        try {
                            owner.drag { scrollBy ->
                                while (event !is Event.Stop && event !is Event.Cancel) {
                                    when (val current = event) {
                                        is Event.Delta -> scrollBy(current.value.y)
                                        else -> { /* Start carries no movement */ }
                                    }
                                    event = events.receive()
                                }
                            }
                            val stop = event as? Event.Stop
                            // This is launched separately so the listener can go straight back to
                            // receiving. For example, a Stop with y velocity 1200 reports 1200f.
                            nodeScope.launch { owner.onScrollStopped(stop?.velocity?.y ?: 0f) }
                        } catch (_: CancellationException) {
                            // When the drag is cancelled, a stop with zero velocity is still
                            // requested, and the loop checks isActive again.
                            nodeScope.launch { owner.onScrollStopped(0f) }
                        }
                    }
                }
            }
        }
        events.trySend(Event.Start)
    }

    override fun stop(velocity: Velocity) {
        events.trySend(Event.Stop(velocity))
    }

    override fun cancel() {
        // The host hook runs before Cancel is queued, so it fires even when no drag is active.
        onPointerDragCancelled?.invoke()
        events.trySend(Event.Cancel)
    }

    override fun close() {
        nodeJob.cancel()
        listener = null
        // After this, trySend calls fail without throwing.
        events.close()
    }

    sealed class Event {
        /**
         * Dragging is starting (finger down).
         */
        data object Start : Event()

        /**
         * Dragging is in progress (finger moving).
         */
        data class Delta(val value: Offset) : Event()

        /**
         * Dragging cancelled.
         */
        data object Cancel : Event()

        /**
         * A fling is starting (finger up).
         */
        data class Stop(val velocity: Velocity) : Event()
    }
}
