/*
 * Routes drag callbacks through an unbounded queue to one coroutine that turns each Start…Stop or
 * Start…Cancel run into a user-input drag on the sheet state, then settles it. start must come
 * first: it launches the listener once and then queues Start. Deltas, stops and cancels that
 * arrive outside a drag are read and dropped. close cancels the listener and closes the queue, and
 * sends after that fail silently.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragSink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.foundation.MutatePriority
import garravan.ui.geometry.Offset
import garravan.ui.unit.Velocity

class NativeActionSheetDragChannel(
    private val state: NativeActionSheetState,
    scope: CoroutineScope,
    private val settleToDismiss: (Float) -> Unit
) : NativeDragSink, AutoCloseable {
    private var listener: Job? = null
    /**
     * Child of the caller's Job, so the listener ends with the outer scope, while close cancels
     * only this channel's work.
     */
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val nodeScope = CoroutineScope(scope.coroutineContext + job)
    /**
     * With unlimited capacity, trySend fails only once the channel is closed.
     */
    private val events = Channel<Event>(Channel.UNLIMITED)

    override fun delta(delta: Offset) {
        events.trySend(Event.Delta(delta.y))
    }

    override fun start(offset: Offset) {
        if (listener == null) {
            // Each Start drives one drag that consumes deltas until Stop or Cancel, then settles.
            listener = nodeScope.launch {
                while (isActive) {
                    when (val first = events.receive()) {
                        Event.Start -> try {
                            var next: Event = first
                            state.drag(MutatePriority.UserInput) {
                                // A Start received in the middle of a drag is neither a delta nor
                                // an end, so it is skipped.
                                while (next !is Event.Stop && next !== Event.Cancel) {
                                    (next as? Event.Delta)?.let { dragTo(state.newOffsetForDelta(it.value), 0f) }
                                    next = events.receive()
                                }
                            }
                            // Stop passes its vertical velocity, and Cancel settles from rest with
                            // 0.
                            settleToDismiss((next as? Event.Stop)?.velocity ?: 0f)
                        } catch (cancelled: CancellationException) {
                            // Settles only if the cancellation came from inside the drag while
                            // this coroutine is still active, not from close or the outer scope.
                            if (isActive) settleToDismiss(0f)
                        }
                        is Event.Delta, is Event.Stop, Event.Cancel -> Unit
                    }
                }
            }
        }
        events.trySend(Event.Start)
    }

    override fun stop(velocity: Velocity) = events.trySend(Event.Stop(velocity.y)).let {}

    override fun cancel() = events.trySend(Event.Cancel).let {}

    override fun close() {
        job.cancel()
        listener = null
        events.close()
    }

    private sealed class Event {
        data object Start : Event()
        data class Delta(val value: Float) : Event()
        data class Stop(val velocity: Float) : Event()
        data object Cancel : Event()
    }
}
