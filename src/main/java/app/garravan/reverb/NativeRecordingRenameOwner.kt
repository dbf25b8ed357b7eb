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
import java.util.function.Consumer
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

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

    /** The rename went through: the busy flag clears and the caller gets the renamed recording. */
    fun renameSucceeded(callbacks: NativeRecordingRenameCallbacks, renamed: RecordingEntity) {
        state = state.copy(isRenaming = false)
        changed()
        callbacks.onRenamed(renamed)
    }

    /** Whether the rename went through is unknown: the busy flag clears and the caller rechecks. */
    fun renameUncertain(callbacks: NativeRecordingRenameCallbacks) {
        state = state.copy(isRenaming = false)
        changed()
        callbacks.onStateUncertain()
    }

    /** An outcome that arrived while hidden: a rename still reaches the caller, a failure shows on return. */
    fun renameEndedHidden(callbacks: NativeRecordingRenameCallbacks, event: RenameUiCallbackGate.TerminalEvent) {
        val renamed = event.renamed
        if (renamed != null) {
            renameSucceeded(callbacks, renamed)
        } else {
            state = state.copy(error = resources.getString(R.string.rename_recording_failed), isRenaming = false)
            changed()
        }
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

/**
 * Runs the rename to its end even if the owner closes meanwhile, then hands the outcome to receiver
 * once: to the UI callbacks while attached and visible, to onHiddenTerminal while attached but
 * hidden, and to the detached callbacks after the owner closed. onTerminal always runs last.
 */
@Suppress("UNCHECKED_CAST")
suspend fun renameRecordingViaService(context: Context, recording: RecordingEntity, name: String, receiver: RenameResultReceiver) {
    val result = runCatching {
        withContext(NonCancellable) { RenameSubmitWork(0, context, recording, name).invoke() as RecordingEntity }
    }
    if (!receiver.terminalDelivered.compareAndSet(false, true)) return
    val gate = receiver.uiCallbacks
    val renamed = result.getOrNull()
    val failure = result.exceptionOrNull()
    try {
        if (failure != null) reportUnexpectedRecordingOperationFailure(context, "Rename recording", failure)
        when {
            !gate.attached -> if (renamed != null) {
                receiver.onDetachedSuccess.accept(renamed)
            } else {
                receiver.onDetachedFailure.accept(RenameUiCallbackGate.TerminalEvent(null, failure))
            }
            !(gate.isVisibleCallback as Supplier<Boolean>).get() ->
                (gate.onHiddenTerminal as Consumer<RenameUiCallbackGate.TerminalEvent>)
                    .accept(RenameUiCallbackGate.TerminalEvent(renamed, failure))
            renamed != null -> (gate.onRenamed as Consumer<RecordingEntity>).accept(renamed)
            failure is RecordingRenameStateUncertainException || failure is RecordingCatalogIdentityChangedException ->
                (gate.onUncertain as RenameUiCallbackGate.RecoveryCallback).onStateUncertain(failure)
            else -> (gate.onRejected as Consumer<String>).accept(failure?.message.orEmpty())
        }
    } finally {
        gate.attached = false
        gate.isVisibleCallback = null
        gate.onRenamed = null
        gate.onRejected = null
        gate.onUncertain = null
        gate.onHiddenTerminal = null
        receiver.onTerminal.accept(renamed != null)
    }
}

/** Tells the user through in-app feedback that a rename failed after its screen was gone. */
fun notifyRenameFailure(context: Context) {
    AppFeedbackCenter.post(context.getString(R.string.rename_recording_failed), FeedbackTone.ERROR)
}
