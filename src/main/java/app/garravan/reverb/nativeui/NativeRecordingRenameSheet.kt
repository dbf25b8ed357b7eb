/*
 * Shows a rename sheet for a recording: an action sheet dialog holding a name field with cancel
 * and confirm buttons, all driven by a NativeRecordingRenameOwner. The owner holds the name, error
 * and renaming flag, and it receives the field edits and button clicks. Each owner state change
 * redraws the views through render(). Construction must finish before such redraws may run, and
 * close() tears everything down at most once.
 */
package app.garravan.reverb.nativeui

import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.NativeRecordingRenameCallbacks
import app.garravan.reverb.NativeRecordingRenameOwner
import app.garravan.reverb.R
import app.garravan.reverb.RecordingEntity
import kotlinx.coroutines.CoroutineScope

internal class NativeRecordingRenameSheet(
    content: ReverbLibraryScreenContent,
    environment: ReverbViewEnvironment,
    entity: RecordingEntity,
    renaming: Boolean,
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    callbacks: NativeRecordingRenameCallbacks,
) : AutoCloseable {
    /**
     * The owner is created before field, cancel and confirm are assigned in init, so render()
     * could not safely run from a state change fired during construction.
     */
    val owner = NativeRecordingRenameOwner(
        context = content.context,
        entity = entity,
        renaming = renaming,
        lifecycleOwner = lifecycleOwner,
        scope = scope,
        callbacks = callbacks,
        // State changes only re-render once construction has finished and until the sheet is closed.
        onStateChanged = {
            if (ready && !closed) render()
        },
    )
    /**
     * Cancelling the dialog goes through the owner, so the owner decides whether dismissal is
     * allowed.
     */
    val dialog = ReverbActionSheetDialog(
        ownerContent = content,
        environment = environment,
        title = content.context.getString(R.string.rename_recording),
        onCancel = owner::requestDismiss,
    )
    val field: ReverbRenameFieldView
    val cancel: LibrarySheetButton
    val confirm: LibrarySheetButton
    val actions: LibrarySheetActions
    var closed = false
    private var ready = false

    init {
        val initial = owner.state
        field = ReverbRenameFieldView(
            ownerContent = content.context,
            contentContext = dialog.contentContext,
            value = initial.name,
            error = initial.error,
            readValue = { owner.state.name },
            onValueChanged = { value ->
                if (!owner.closed) {
                    // Any edit clears the error, so a stale message vanishes as soon as the user
                    // types; once the owner is closed, edits are ignored.
                    owner.state = owner.state.copy(name = value, error = null)
                    owner.changed()
                }
            },
            onDone = owner::submit,
        )
        cancel = LibrarySheetButton(
            ownerContent = content.context,
            contentContext = dialog.contentContext,
            isTonalAction = false,
            text = content.context.getString(R.string.cancel),
            onClick = owner::requestDismiss,
        )
        confirm = LibrarySheetButton(
            ownerContent = content.context,
            contentContext = dialog.contentContext,
            isTonalAction = true,
            text = content.context.getString(R.string.rename_recording),
            onClick = owner::submit,
        )
        actions = LibrarySheetActions(content.context, dialog.contentContext, listOf(cancel, confirm))
        // While a rename is running, the guard returns false and the dialog cannot be dismissed.
        dialog.installDismissalGuard { !owner.state.isRenaming }
        dialog.setContent(field, actions, listOf(actions.hitLayout, field.hitLayout))
        // The flag is set before this first render, so later owner changes redraw too; this call
        // applies the initial enabled states.
        ready = true
        render()
    }

    fun render() {
        val state = owner.state
        // The dismissal guard is checked again, since isRenaming may have changed.
        dialog.refreshDismissalAdmission()
        field.bind(
            value = state.name,
            error = state.error,
            readValue = { owner.state.name },
            onValueChanged = owner::editName,
            onDone = owner::submit,
        )
        cancel.surface.bind(
            text = dialog.context.getString(R.string.cancel),
            enabled = !state.isRenaming,
            onClick = owner::requestDismiss,
        )
        // A name of "  " is blank, so confirm is disabled; during a rename both buttons are
        // disabled.
        confirm.surface.bind(
            text = dialog.context.getString(R.string.rename_recording),
            enabled = !state.isRenaming && state.name.isNotBlank(),
            onClick = owner::submit,
        )
    }

    override fun close() {
        // Repeated calls do nothing after the first.
        if (closed) return
        closed = true
        // Every part is closed even if an earlier one fails; the first failure is rethrown
        // with later ones attached as suppressed.
        var failure: Throwable? = null
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (e: Throwable) {
                val first = failure
                if (first == null) {
                    failure = e
                } else if (first !== e) {
                    first.addSuppressed(e)
                }
            }
        }
        attempt { dialog.dismiss() }
        attempt { actions.close() }
        attempt { field.close() }
        attempt { owner.close() }
        failure?.let { throw it }
    }
}
