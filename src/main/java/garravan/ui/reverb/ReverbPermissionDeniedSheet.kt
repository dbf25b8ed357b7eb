/*
 * Shows one of two things, chosen by the constructor: a message sheet with close and allow
 * buttons, or a tile delete confirmation. The fields are typed Any and reused with a different
 * meaning in each mode, so each bind overload and close casts them assuming the matching kind.
 * Calling the wrong bind for the mode fails on a cast. The message sheet is rebuilt through the
 * string bind. The tile form follows a lifecycle: a registered observer rebinds on every event, so
 * the enabled state of the delete button follows that lifecycle. close tears down each mode once.
 */
package garravan.ui.reverb

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.NativeActivityContentView
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeSettingsTileDeleteSheetLambda4
import app.garravan.reverb.nativeui.QuickTileDeleteContentLambda0
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.text.NativeTypographyRole
import garravan.ui.runtime.ValueState
import garravan.ui.text.view.ParagraphView

/**
 * Either an action sheet with a supporting message and close/allow buttons, or the tile delete
 * confirmation content that is re-bound whenever the given lifecycle changes.
 */
class ReverbPermissionDeniedSheet : AutoCloseable {
    /** 0: message sheet with close/allow buttons, 1: tile delete confirmation. */
    private val kind: Byte
    /**
     * In the message sheet, these hold the theme, the NativeActionSheet, its content context, the
     * paragraph, both ReverbSheetButtons, the footer, and the accessibility binding that close
     * releases.
     */
    var currentEnvironment: Any
    val dialog: Any
    internal var host: Any
    val message: Any
    val close: Any
    val allow: Any
    val actions: AutoCloseable
    private val messageLease: Any

    /**
     * Once close sets this, bind(environment) returns at once, so lifecycle events that arrive
     * later change nothing.
     */
    internal var disposed = false

    constructor(
        view: NativeActivityContentView,
        environment: ReverbTheme,
        title: String,
        message: String,
        closeLabel: String,
        allowLabel: String,
        onClose: () -> Unit,
        onAllow: () -> Unit
    ) {
        kind = 0
        currentEnvironment = environment
        val sheet = createReverbActionSheet(view, environment, title, onClose)
        dialog = sheet
        val context = sheet.context
        val contentContext = sheet.contentContext
        host = contentContext
        val paragraph = createReverbSupportingParagraph(
            context,
            message,
            NativeTypographyRole.BODY_MEDIUM,
            environment
        )
        this.message = paragraph
        // The close button only starts an animated dismiss. onClose runs through the sheet's
        // onDismissed, which bind sets, so any way of dismissing reaches it.
        val closeButton = ReverbSheetButton(
            context,
            contentContext,
            environment,
            false,
            closeLabel,
            sheet::requestAnimatedDismiss
        )
        close = closeButton
        val allowButton = ReverbSheetButton(context, contentContext, environment, true, allowLabel, onAllow)
        allow = allowButton
        val sheetActions = ReverbSheetActions(context, contentContext, environment, listOf(closeButton, allowButton))
        actions = sheetActions
        val accessibility = contentContext.accessibility
        // The lambdas read host and message when called, not when created, and look up the
        // paragraph's source node at offset 0. The returned lease is closed in close.
        messageLease = paragraph.bindPlainTextAccessibility(
            accessibility.cursor,
            accessibility.geometry,
            {
                (host as NativeActionSheetContentContext).accessibility
                    .sourceNode(this.message as ParagraphView, 0f)
            },
            {
                (host as NativeActionSheetContentContext).accessibility
                    .sourceNode(this.message as ParagraphView, 0f).present
            }
        )
        paragraph.isScreenReaderFocusable = true
        sheet.setContent(paragraph, sheetActions, listOf(sheetActions.hitLayout))
        // The constructor finishes through the same bind used for later rebinding, so texts and
        // callbacks are set in one place.
        bind(title, message, closeLabel, allowLabel, onClose, onAllow)
    }

    constructor(
        context: Context,
        currentEnvironment: NativeQuickSettingsTilesOwner,
        dialog: QuickSettingsTileDeleteTarget,
        host: ReverbEnvironment,
        onDelete: NativeSettingsTileDeleteSheetLambda4,
        message: Lifecycle,
        onCancel: () -> Any?,
        deleteAllowed: () -> Any?
    ) {
        // In tile mode, the fields hold the tiles owner, the delete target, the environment, the
        // lifecycle registry, the cancel callback and the delete-allowed predicate. actions holds
        // the sheet content, and messageLease holds the lifecycle observer.
        kind = 1
        this.currentEnvironment = currentEnvironment
        this.dialog = dialog
        this.host = host
        this.message = message
        close = onCancel
        allow = deleteAllowed
        val deleteConfirmation = context.getString(R.string.tiles_ui_delete_confirmation)
        actions = ReverbTileDeleteSheetContent(
            context,
            host,
            onDelete,
            deleteConfirmation,
            context.getString(R.string.cancel),
            context.getString(R.string.delete_recording),
            QuickTileDeleteContentLambda0(this, 0),
            QuickTileDeleteContentLambda0(this, 1)
        )
        // The event type is ignored. Any change rebinds with whatever host holds, and
        // LifecycleRegistry's catch-up events on addObserver can already trigger binds before the
        // explicit one below.
        val observer = LifecycleEventObserver { _, _ -> bind(this.host as ReverbEnvironment) }
        messageLease = observer
        message.addObserver(observer)
        bind(this.host as ReverbEnvironment)
    }

    fun bind(
        title: String,
        message: String,
        closeLabel: String,
        allowLabel: String,
        onClose: () -> Unit,
        onAllow: () -> Unit
    ) {
        val dialog = this.dialog as NativeActionSheet
        dialog.bind(title, onClose)
        (this.message as ParagraphView).setText(message)
        (this.close as ReverbSheetButton).bind(
            label = closeLabel,
            isEnabled = true,
            onClick = dialog::requestAnimatedDismiss
        )
        (this.allow as ReverbSheetButton).bind(allowLabel, true, onAllow)
    }

    fun bind(environment: ReverbEnvironment) {
        val owner = currentEnvironment as NativeQuickSettingsTilesOwner
        if (disposed) return
        host = environment
        val content = actions as ReverbTileDeleteSheetContent
        val cancelEnabled = !((owner.editorState.slot4 as ValueState<*>).value as Boolean)
        // Delete is enabled only if the owner agrees, given a flag that is true just when the
        // predicate holds and the lifecycle is at least RESUMED. While only STARTED, false is
        // passed.
        val canConfirmDelete = owner.canConfirmDelete(
            dialog as QuickSettingsTileDeleteTarget,
            (allow as () -> Boolean)() &&
                (message as Lifecycle).currentState >= Lifecycle.State.RESUMED
        )
        val body = content.body
        val confirm = content.confirm
        val cancel = content.cancel
        val footer = content.actions
        val theme = environment.theme
        if (content.closed) return
        content.environment = environment
        val appearance = theme.appearance
        val fontResolver = theme.fontResolver
        val density = theme.density
        val palette = theme.palette
        body.setTypography(appearance.typography.defaultTextStyle, density, fontResolver)
        val iconDensity = density.density
        val onSurface = palette.onSurface
        val primary = palette.primary
        body.animateTextColor(onSurface)
        footer.bindPalette(palette)
        footer.asActionFooter(iconDensity)
        // Icons are only rebuilt when the density changes.
        if (iconDensity != content.actionIconDensity) {
            cancel.setLeadingIcon(ReverbIconDrawable(ReverbIcon.Close, iconDensity, primary))
            confirm.setLeadingIcon(ReverbIconDrawable(ReverbIcon.Delete, iconDensity, primary))
            content.actionIconDensity = iconDensity
        }
        cancel.bindTypography(density, fontResolver)
        confirm.bindTypography(density, fontResolver)
        cancel.bind(content.cancelLabel, cancelEnabled, palette.buttonPalette)
        confirm.bind(content.deleteLabel, canConfirmDelete, palette.buttonPalette)
        footer.requestLayout()
    }

    override fun close() {
        when (kind.toInt()) {
            0 -> {
                if (disposed) return

                disposed = true
                var failure: Throwable? = null

                // Each step runs even if an earlier one failed. The first failure is thrown at the
                // end, with later ones added as suppressed. The identity check avoids
                // addSuppressed on the same throwable, which Java rejects.
                runCatching { (dialog as NativeActionSheet).dismiss() }.onFailure { failure = it }
                runCatching { actions.close() }.onFailure {
                    val first = failure
                    if (first == null) {
                        failure = it
                    } else if (first !== it) {
                        first.addSuppressed(it)
                    }
                }
                runCatching { (messageLease as AutoCloseable).close() }.onFailure {
                    val first = failure
                    if (first == null) {
                        failure = it
                    } else if (first !== it) {
                        first.addSuppressed(it)
                    }
                }

                failure?.let { throw it }
            }
            else -> {
                // The observer is removed before the content closes, so no lifecycle event can
                // rebind closed content.
                if (!disposed) {
                    disposed = true
                    (message as Lifecycle).removeObserver(messageLease as LifecycleObserver)
                    actions.close()
                }
            }
        }
    }
}
