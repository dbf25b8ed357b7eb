/*
 * Holds the state and lifetime of one recording-rename session tied to a lifecycle owner. Callers
 * replace state, then changed() posts at most one delivery to the main looper, which publishes the
 * latest state unless the owner is closed. close() runs once, detaches the active receiver's UI
 * callbacks, cancels the child scope and drops any pending delivery.
 */
package app.garravan.reverb

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class NativeRecordingRenameOwner(
    context: Context,
    var recording: RecordingEntity,
    var active: Boolean,
    val lifecycleOwner: LifecycleOwner,
    parentScope: CoroutineScope,
    var callbacks: NativeRecordingRenameCallbacks,
    val acceptsInput: () -> Boolean,
    val publish: (Any?) -> Unit,
) : AutoCloseable {
    val appContext: Context = context.applicationContext
    val resources: Resources = context.resources
    var closed = false

    // Child job of the parent scope, so closing this owner cancels only its own work.
    val scope = CoroutineScope(parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]))
    val main = Handler(Looper.getMainLooper())
    val activeReceiver = AtomicReference<RenameResultReceiver?>()
    var posted = false
    /**
     * Clears posted before publishing, so a change made during publish schedules a fresh delivery.
     */
    val delivery = Runnable {
        posted = false
        if (!closed) publish(state)
    }
    /**
     * Drops the last extension, e.g. take1.m4a gives take1; a name without a dot stays whole, and
     * .m4a falls back to the full name.
     */
    var state = NativeRecordingRenameState(
        recording.displayName.substringBeforeLast('.', recording.displayName).ifEmpty { recording.displayName },
        null,
        false,
    )

    // Coalesces state changes into a single pending delivery on the main thread.
    fun changed() {
        if (closed || posted) return
        posted = true
        main.post(delivery)
    }

    fun inputAllowed() =
        !closed &&
            active &&
            lifecycleOwner.lifecycle.currentState >= Lifecycle.State.RESUMED &&
            acceptsInput()

    fun requestDismiss() {
        // Dismissal is ignored while a rename is in flight.
        if (closed || state.isRenaming) return
        callbacks.onDismiss()
    }

    override fun close() {
        if (closed) return
        closed = true
        // getAndSet hands the receiver to exactly one caller, so its callbacks are cleared once.
        val released = activeReceiver.getAndSet(null)
        if (released != null) {
            val uiCallbacks = released.uiCallbacks
            uiCallbacks.attached = false
            uiCallbacks.isVisibleCallback = null
            uiCallbacks.onRenamed = null
            uiCallbacks.onRejected = null
            uiCallbacks.onUncertain = null
            uiCallbacks.onHiddenTerminal = null
        }
        scope.cancel()
        // Removing the queued runnable and resetting posted keeps a closed owner from publishing.
        main.removeCallbacks(delivery)
        posted = false
    }
}
