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
import kotlinx.coroutines.launch

import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragSink
import garravan.ui.unit.Velocity

class NativeActionSheetDragChannel(
    val state: NativeActionSheetState,
    scope: CoroutineScope,
    val settleToDismiss: NativeSettleToDismiss?,
    val returnAfterCancelledDrag: NativeReturnAfterCancelledDrag?,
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
