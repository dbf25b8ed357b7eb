/*
 * Connects a NativeRecordingRenameOwner, which holds the rename state and handles edits, dismiss
 * and submit, to a ReverbInlineRecordingRename view that displays it. The owner calls render on
 * every state change, and render binds the view only when the state or the environment object
 * differs from what was last bound. After binding, render notifies changedNodes and, if the name,
 * error or environment changed, revealRequested, but only while the view is attached. The owner
 * accepts input only while the view shows exactly the current state and environment.
 */
package app.garravan.reverb.nativeui

import androidx.lifecycle.LifecycleOwner

import app.garravan.reverb.NativeRecordingRenameCallbacks
import app.garravan.reverb.NativeRecordingRenameOwner
import app.garravan.reverb.NativeRecordingRenameState
import app.garravan.reverb.NativeRecordingRenameStateUpdate
import app.garravan.reverb.NativeRecordingRenameSubmit
import app.garravan.reverb.R
import app.garravan.reverb.RecordingEntity

import kotlinx.coroutines.CoroutineScope

import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbInlineRecordingRename

/**
 * A new environment value is bound only on the next render call, and until then acceptsInput
 * reports false.
 */
internal class NativeLibraryRenamePresentation(
    content: ReverbLibraryScreenContent,
    var environment: ReverbEnvironment,
    entity: RecordingEntity,
    initiallyRunning: Boolean,
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    callbacks: NativeRecordingRenameCallbacks,
    private val changedNodes: () -> Unit,
    private val revealRequested: () -> Unit,
) : AutoCloseable {
    internal val owner = NativeRecordingRenameOwner(
        content.context,
        entity,
        initiallyRunning,
        lifecycleOwner,
        scope,
        callbacks,
        ::acceptsInput,
        { render() },
    )

    /**
     * The view's edit, cancel and submit actions go straight to the owner.
     */
    val view = ReverbInlineRecordingRename(
        context = content.context,
        environment = environment,
        scope = scope,
        content = content,
        contentDescription = content.context.getString(R.string.rename_recording),
        cancelLabel = content.context.getString(R.string.cancel),
        confirmLabel = content.context.getString(R.string.done),
        readName = { owner.state.name },
        onNameChanged = NativeRecordingRenameStateUpdate(owner),
        onCancel = owner::requestDismiss,
        onSubmit = NativeRecordingRenameSubmit(owner),
    )

    // Stays false while the owner and the view are still being built.
    val ready = true

    /**
     * Both fields are null until the first render, so the first call always binds.
     */
    private var renderedState: NativeRecordingRenameState? = null
    private var renderedEnvironment: ReverbEnvironment? = null
    internal var closed = false

    init {
        // Sets the input state before the first bind.
        view.isInputActive = initiallyRunning
        render()
    }

    /**
     * Closes the owner and then the view even if the first fails; a second failure is suppressed
     * into the first, which is rethrown.
     */
    override fun close() {
        if (!closed) {
            closed = true
            var failure: Throwable? = null
            try {
                owner.close()
            } catch (error: Throwable) {
                failure = error
            }
            try {
                view.close()
            } catch (error: Throwable) {
                if (failure == null) {
                    failure = error
                } else if (error !== failure) {
                    failure.addSuppressed(error)
                }
            }
            if (failure != null) throw failure
        }
    }

    fun render() {
        val state = owner.state
        // The state is compared by equality and the environment by identity, so an equal but new
        // environment object still rebinds.
        if (state == renderedState && environment === renderedEnvironment) return
        // A change only to isRenaming rebinds and notifies changedNodes without requesting a
        // reveal.
        val opened = state.name != renderedState?.name ||
            state.error != renderedState?.error ||
            environment !== renderedEnvironment
        renderedState = state
        renderedEnvironment = environment
        view.bind(environment, state.name, state.error, state.isRenaming)
        // While detached, the view is still bound but nothing is notified.
        if (view.isAttachedToWindow) {
            if (opened) revealRequested()
            changedNodes()
        }
    }

    /**
     * Returns false from the moment a new state or environment exists until render has bound it.
     */
    private fun acceptsInput(): Boolean =
        ready &&
            !closed &&
            view.isAttachedToWindow &&
            owner.state == renderedState &&
            environment === renderedEnvironment
}
