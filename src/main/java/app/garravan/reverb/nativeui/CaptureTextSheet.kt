/*
 * Builds a ReverbActionSheetDialog anchored to the capture view, and fills it once in init with a
 * body text and action buttons. The buttons are created from the dialog's own content context.
 * bind updates the title, dismiss callback, styling and text in place until the sheet is closed.
 * close dismisses the dialog and closes the actions and body, once only.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureContentView

/** Action sheet with a title, a body text and a list of actions. */
internal class CaptureTextSheet(
    view: NativeCaptureContentView,
    environment: ReverbViewEnvironment,
    title: String,
    text: String,
    onDismiss: () -> Unit,
    createActions: (NativeActionSheetContentContext) -> List<LibrarySheetButton>,
) : AutoCloseable {
    internal val dialog = ReverbActionSheetDialog(
        anchor = view,
        environment = environment,
        title = title,
        onOwnerDismiss = onDismiss,
    )
    private val body = CaptureSheetText(dialog.contentContext, text)
    /**
     * createActions receives the same content context as the body, so the buttons live inside this
     * dialog.
     */
    private val actions = LibrarySheetActions(
        context = view.context,
        host = dialog.contentContext,
        buttons = createActions(dialog.contentContext),
    )
    private var closed = false

    init {
        dialog.setContent(
            body = body,
            actions = actions,
            contentHits = listOf(actions.hitLayout as NativeActionSheetHitLayout),
        )
    }

    fun bind(
        title: String,
        text: String,
        environment: ReverbViewEnvironment,
        onDismiss: () -> Unit,
    ) {
        // Binding after close is ignored, so a closed dialog is never updated.
        if (closed) return
        dialog.bindEnvironment(environment)
        dialog.bind(
            title = title,
            onOwnerDismiss = onDismiss,
        )
        // The body style is reapplied on every bind so a changed environment palette reaches the
        // text.
        environment.bindParagraphStyle(
            body.text,
            ReverbTextRole.BODY_MEDIUM,
            environment.palette.onSurfaceVariant,
        )
        body.text.text = text
        actions.bindEnvironment(environment)
    }

    override fun close() {
        if (closed) return
        closed = true
        // The dialog is dismissed first, then the actions and the body are closed.
        captureReleaseAll(listOf(dialog::dismiss, actions::close, body::close))
    }
}
