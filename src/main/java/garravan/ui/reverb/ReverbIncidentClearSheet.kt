/*
 * Builds a confirmation sheet for clearing all incidents. It shows a large-body paragraph with the
 * confirmation text, a cancel button that animates the sheet away, and a destructive, emphasized
 * confirm button that calls onConfirm. The dialog is created first because its content context
 * hosts both buttons and the paragraph's accessibility binding. init then hands the body, the
 * action row and the hit regions to the dialog. close can be called more than once and tears down
 * the dialog, the action row and the accessibility binding, in that order.
 */
package garravan.ui.reverb

import android.view.View
import garravan.ui.text.NativeTypographyRole

internal class ReverbIncidentClearSheet(
    anchor: View,
    theme: ReverbTheme,
    texts: ReverbIncidentTexts,
    direction: () -> Unit,
    internal val onConfirm: () -> Unit,
) : AutoCloseable {
    private val context = anchor.context
    internal val title = texts.clearAll
    /**
     * The same title string is the sheet heading and the confirm button's label.
     */
    internal val dialog = createReverbActionSheet(anchor, theme, title, direction)
    private val host = dialog.contentContext
    internal val body = theme.paragraph(
        context = context,
        text = texts.clearConfirmation,
        role = NativeTypographyRole.BODY_LARGE,
    )
    internal val confirm = ReverbSheetButton(
        context = context,
        host = host,
        theme = theme,
        destructive = true,
        text = title,
        onClick = onConfirm,
        icon = ReverbIcon.Delete,
        primary = true,
    )
    internal val actions = ReverbSheetActions(
        context = context,
        host = host,
        environment = theme,
        buttons = listOf(
            ReverbSheetButton(
                context = context,
                host = host,
                theme = theme,
                destructive = false,
                text = texts.cancel,
                onClick = dialog::requestAnimatedDismiss,
                icon = ReverbIcon.Close,
            ),
            confirm,
        ),
    )
    /**
     * source and ready query the host again on every call, so they report the node's current state
     * rather than one captured at construction.
     */
    private val text = body.bindPlainTextAccessibility(
        cursor = host.accessibility.cursor,
        geometry = host.accessibility.geometry,
        source = { host.accessibility.sourceNode(body, 0f) },
        ready = { host.accessibility.sourceNode(body, 0f).present },
    )
    private var closed = false

    init {
        dialog.setContent(
            body,
            actions,
            listOf(actions.hitLayout, host.hit(body, emptyList<Any?>())),
        )
    }

    override fun close() {
        // Later calls return at once, so no part is disposed twice.
        if (closed) return
        closed = true
        // Every part is closed; the first failure is rethrown with later ones suppressed.
        var failure: Throwable? = null
        try {
            dialog.dismiss()
        } catch (throwable: Throwable) {
            failure = throwable
        }
        try {
            actions.close()
        } catch (throwable: Throwable) {
            if (failure == null) {
                failure = throwable
            } else if (throwable !== failure) {
                failure.addSuppressed(throwable)
            }
        }
        try {
            text.close()
        } catch (throwable: Throwable) {
            if (failure == null) {
                failure = throwable
            } else if (throwable !== failure) {
                failure.addSuppressed(throwable)
            }
        }
        failure?.let { throw it }
    }
}
