/*
 * Turns native drag callbacks into a queue of vertical-only events that one coroutine consumes.
 * The first start launches that consumer from nativeVerticalDragStart inside a child scope, and
 * every callback, including that first Start, is enqueued with trySend, so callers never suspend.
 * close cancels the child job and closes the channel, after which sends fail without throwing.
 */
package garravan.ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import garravan.ui.foundation.MutatePriority

import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragSink
import garravan.ui.unit.Velocity

class NativeActionSheetDragChannel(
    val state: NativeActionSheetState,
    scope: CoroutineScope,
    val settleToDismiss: ((Float) -> Unit)?,
    val returnAfterCancelledDrag: (() -> Unit)?,
) : NativeDragSink, AutoCloseable {
    /**
     * Parented to the outer scope's job, so cancelling that scope also ends the listener, while
     * close cancels only this child.
     */
    val job = SupervisorJob(scope.coroutineContext[Job])
    val nodeScope = CoroutineScope(scope.coroutineContext + job)
    val events = Channel<Event>(Channel.UNLIMITED)
    var listener: Job? = null

    override fun start(offset: Offset) {
        // The event listener is launched lazily on the first drag.
        if (listener == null) {
            listener = nodeScope.launch(block = nativeVerticalDragStart(this@NativeActionSheetDragChannel))
        }
        events.trySend(Event.Start)
    }

    override fun delta(delta: Offset) {
        events.trySend(Event.Delta(delta.y))
    }

    override fun stop(velocity: Velocity) {
        events.trySend(Event.Stop(velocity.y))
    }

    override fun cancel() {
        events.trySend(Event.Cancel)
    }

    override fun close() {
        job.cancel()
        listener = null
        events.close()
    }

    sealed interface Event {
        data object Start : Event
        data class Delta(val value: Float) : Event
        data class Stop(val velocity: Float) : Event
        data object Cancel : Event
    }
}

/**
 * The consumer loop: each Start begins one user drag that moves the sheet by every Delta until a
 * Stop or Cancel. A Stop settles with its velocity; a Cancel returns the sheet to its resting
 * anchor. Events that arrive outside a drag are dropped until the next Start.
 */
private fun nativeVerticalDragStart(
    channel: NativeActionSheetDragChannel,
): suspend CoroutineScope.() -> Unit = {
    val state = channel.state
    while (isActive) {
        if (channel.events.receive() != NativeActionSheetDragChannel.Event.Start) continue
        var next: NativeActionSheetDragChannel.Event = NativeActionSheetDragChannel.Event.Start
        state.drag(MutatePriority.UserInput) {
            while (next !is NativeActionSheetDragChannel.Event.Stop && next != NativeActionSheetDragChannel.Event.Cancel) {
                (next as? NativeActionSheetDragChannel.Event.Delta)?.let { dragTo(state.newOffsetForDelta(it.value), 0f) }
                next = channel.events.receive()
            }
        }
        val end = next
        if (end is NativeActionSheetDragChannel.Event.Stop) {
            channel.settleToDismiss?.invoke(end.velocity)
        } else {
            channel.returnAfterCancelledDrag?.invoke()
        }
    }
}
