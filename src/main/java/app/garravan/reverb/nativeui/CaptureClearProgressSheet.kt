/*
 * Shows a progress sheet for a buffer clear and keeps it in step with status updates. The
 * constructor builds the dialog, the body and a single Cancel button, then runs bind once with the
 * initial status. Later pushes call bind again to refresh the title, body, environment and button
 * state, and close tears everything down once.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.BufferClearPhase
import app.garravan.reverb.BufferClearStatus
import app.garravan.reverb.NativeCaptureContentView
import app.garravan.reverb.R
import app.garravan.reverb.ReverbService.BufferSlot

/**
 * The working sheet for an in-flight buffer clear. It renders the pushed
 * [BufferClearStatus] through [CaptureClearProgressBody], cannot be dismissed and
 * carries only the Cancel control, which turns into a disabled "cancelling" label
 * once the clear is being cancelled.
 */
internal class CaptureClearProgressSheet(
    view: NativeCaptureContentView,
    environment: ReverbViewEnvironment,
    status: BufferClearStatus,
    private val onCancel: () -> Unit,
) : AutoCloseable {
    /**
     * The title depends only on the slot: ONE_SHOT gets the one-shot title and every other slot
     * gets the loop title, and bind recomputes it the same way.
     */
    internal val dialog = ReverbActionSheetDialog(
        anchor = view,
        environment = environment,
        title = view.context.getString(
            if (status.bufferSlot == BufferSlot.ONE_SHOT) {
                R.string.clear_one_shot_progress_title
            } else {
                R.string.clear_loop_progress_title
            },
        ),
        onOwnerDismiss = { },
    )
    private val body = CaptureClearProgressBody(dialog.contentContext, status)
    private val cancel = LibrarySheetButton(
        context = view.context,
        contentContext = dialog.contentContext,
        primary = false,
        text = view.context.getString(R.string.cancel),
        onClick = onCancel,
    )
    private val actions = LibrarySheetActions(
        context = view.context,
        host = dialog.contentContext,
        buttons = listOf(cancel),
    )
    private var closed = false

    init {
        dialog.dismissalAllowed = { false }
        // The cast expects the actions' hit layout to be a NativeActionSheetHitLayout, so any
        // other type throws here during construction.
        dialog.setContent(body, actions, listOf(actions.hitLayout as NativeActionSheetHitLayout))
        bind(status, environment)
    }

    fun bind(status: BufferClearStatus, environment: ReverbViewEnvironment) {
        // Status pushes that arrive after close are dropped, so a dismissed dialog is never
        // rebound.
        if (closed) return
        dialog.bindEnvironment(environment)
        val title = dialog.contentContext.inputRoot.context.getString(
            if (status.bufferSlot == BufferSlot.ONE_SHOT) {
                R.string.clear_one_shot_progress_title
            } else {
                R.string.clear_loop_progress_title
            },
        )
        dialog.bind(title = title, onOwnerDismiss = { })
        body.bind(status, environment)
        actions.bindEnvironment(environment)
        // In CANCELLING the button shows the cancelling text and is disabled because the second
        // argument is false; in any other phase it reads Cancel, is enabled and stays wired to
        // onCancel.
        val cancelling = status.phase == BufferClearPhase.CANCELLING
        cancel.surface.bind(
            dialog.context.getString(
                if (cancelling) R.string.clear_buffer_cancelling else R.string.cancel,
            ),
            !cancelling,
            onCancel,
        )
    }

    override fun close() {
        if (closed) return
        // The flag is set before releasing so that a repeat close returns early; dismissing the
        // dialog is listed before closing the actions and the body.
        closed = true
        captureReleaseAll(listOf(dialog::dismiss, actions::close, body::close))
    }
}
