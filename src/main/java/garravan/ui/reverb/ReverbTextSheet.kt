/*
 * Four constructors build four unrelated UI pieces, and `kind` records which one ran; every later
 * call casts the shared fields `actions`, `dialog` and `body` according to that kind. Kind 0
 * builds an action sheet with a text body and action list. Kind 1 holds an output stream and its
 * raw descriptor. Kind 2 wires a SilenceCurveView's callbacks back into `bind(palette, closed)`.
 * Kind 3 wraps a ToggleRow with a leading glyph. `close()` tears each kind down in its own way,
 * and the `closed` flag keeps kinds 0 and 1 from releasing twice. Each `bind` overload only fits
 * its own kind: the palette overload fits kind 2 and the state overload fits kind 3.
 */
package garravan.ui.reverb

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.view.View
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.QuickSaveFileReceiver
import app.garravan.reverb.SilenceCurveView
import app.garravan.reverb.nativeui.SettingsSilenceState
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import garravan.ui.common.ToggleRow
import garravan.ui.common.ToggleState
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativeCalibrationRecipe
import garravan.ui.components.NativeColorScheme
import garravan.ui.reverb.settings.ReverbCalibrationGraphPalette
import garravan.ui.reverb.settings.ReverbSettingsToggleRole

class ReverbTextSheet : AutoCloseable {

    /**
     * Set by `close()` for kinds 0, 1 and 3, and checked by `bind(state, theme)` so a closed
     * toggle is not rebound. Kind 2 instead uses it to store the flag last passed to `bind`, which
     * its curve callbacks forward unchanged.
     */
    @JvmField
    var closed: Boolean = false

    // Selects the variant: 0 text action sheet, 1 publication descriptor,
    // 2 silence calibration graph, 3 settings toggle row.
    @JvmField
    val kind: Byte

    /**
     * Per kind, (actions, dialog, body) hold the following. Kind 0: ReverbSheetActions,
     * NativeActionSheet, ReverbSheetTextBody. Kind 1: FileDescriptor, FileOutputStream, the same
     * FileOutputStream. Kind 2: QuickSaveFileReceiver, SilenceCurveView, a palette that stays null
     * until the first `bind`. Kind 3: ToggleRow, ReverbIcon, ReverbGlyphView.
     */
    @JvmField
    val actions: Any?

    @JvmField
    val dialog: Any?

    @JvmField
    var body: Any? = null

    constructor(
        context: Context,
        theme: ReverbTheme,
        state: ToggleState,
        role: ReverbSettingsToggleRole,
        onClick: () -> Unit,
        onCheckedChange: (Boolean) -> Unit,
    ) {
        kind = 3
        val controls = theme.controls as SlotHolder4
        // Roles with ordinals 0 and 1 join the primary group and roles 2 and 3 do not; any other
        // ordinal throws.
        val primaryGroup = when (role.ordinal) {
            0, 1 -> true
            2, 3 -> false
            else -> throw NoWhenBranchMatchedException()
        }
        // Each role gets a fixed icon, so ordinal 2 gives Save and ordinal 3 gives Capture.
        val icon = when (role.ordinal) {
            0 -> ReverbIcon.Reset
            1 -> ReverbIcon.AudioFile
            2 -> ReverbIcon.Save
            3 -> ReverbIcon.Capture
            else -> throw NoWhenBranchMatchedException()
        }
        var glyph: ReverbGlyphView? = null
        // The icon is stored in `dialog` so `bind(state, theme)` can retint the glyph later
        // without recomputing it from the role.
        dialog = icon
        if (dialog != null) {
            val colors = controls.mEmojiCharArray as NativeColorScheme
            // An enabled state draws with onSurface and a disabled one with onSurfaceVariant;
            // `bind(state, theme)` repeats this rule so the tint follows later state changes.
            val color = if (state.enabled) colors.onSurface else colors.onSurfaceVariant
            glyph = ReverbGlyphView(context, dialog as ReverbIcon, color)
            glyph.setUseTextSurfaceContrast(true)
        }
        body = glyph
        val row = ToggleRow(
            context,
            state,
            controls,
            onClick,
            primaryGroup,
            ReverbTextSurface::sample,
            onCheckedChange,
        )
        // The glyph is attached only while the row reports itself not closed.
        if (glyph != null && !row.closed) {
            row.row.setLeadingIcon(glyph)
        }
        actions = row
    }

    constructor(
        view: View,
        theme: ReverbTheme,
        title: String?,
        message: String,
        onDismiss: (() -> Unit)?,
        createActions: ((NativeActionSheetContentContext) -> List<*>)?,
    ) {
        kind = 0
        // The sheet must exist first, because both the text body and the actions are built inside
        // its content context.
        val sheet = createReverbActionSheet(view, theme, title, onDismiss)
        dialog = sheet
        val contentContext = sheet.contentContext
        val textBody = ReverbSheetTextBody(contentContext, theme, message)
        body = textBody
        // `createActions` runs with the sheet's content context, so the actions it returns belong
        // to this sheet.
        val sheetActions = ReverbSheetActions(
            view.context,
            contentContext,
            theme,
            createActions?.invoke(contentContext).orEmpty() as List<ReverbSheetButton>,
        )
        actions = sheetActions
        // Alongside the body and the actions, the actions' hitLayout is also handed to the sheet
        // as a one-element list.
        sheet.setContent(textBody, sheetActions, listOf(sheetActions.hitLayout))
    }

    constructor(
        context: Context,
        recipe: NativeCalibrationRecipe,
        actions: QuickSaveFileReceiver,
    ) {
        kind = 2
        this.actions = actions
        val curve = SilenceCurveView(context, recipe)
        dialog = curve
        // A committed curve config is written into the receiver's SettingsSilenceState. The graph
        // is redrawn only once a palette has been bound; before the first `bind`, `body` is null
        // and nothing is drawn.
        curve.onCommit = { points, _ ->
            val state = actions.appContext as SettingsSilenceState
            actions.appContext = state.copy(config = state.config.copy(points = points))
            (body as ReverbCalibrationGraphPalette?)?.let { bind(it, closed) }
        }
        // The selected index is stored unclamped, and `bind` clamps it against the current point
        // count.
        curve.onSelect = { index ->
            actions.requestedSeconds = index
            (body as ReverbCalibrationGraphPalette?)?.let { bind(it, closed) }
        }
    }

    constructor(body: FileOutputStream, actions: FileDescriptor) {
        kind = 1
        this.body = body
        this.actions = actions
        // `body` and `dialog` both point at the same stream, and `close()` reads it from `body`.
        dialog = body
    }

    /**
     * Saves the palette and flag so the curve callbacks can redraw with them later. It then pushes
     * the stored config, the clamped index, the sampled peaks, the maximum Hz and the palette
     * colours into the curve view.
     */
    fun bind(body: ReverbCalibrationGraphPalette, closed: Boolean) {
        this.body = body
        this.closed = closed
        val actions = this.actions as QuickSaveFileReceiver
        val appContext = actions.appContext as SettingsSilenceState
        // The index is clamped to the point range: with 5 points, 7 becomes 4 and -1 becomes 0. An
        // empty point list makes `coerceIn` throw, because its range would be 0..-1.
        val config = appContext.config
        (dialog as SilenceCurveView).bind(
            config,
            actions.requestedSeconds.coerceIn(config.points.indices),
            appContext.sampledPeaks,
            appContext.maximumHz,
            body.accent,
            body.ink,
            body.muted,
            closed,
        )
    }

    /**
     * Does nothing after `close()`. Otherwise it rebinds the row and retints the glyph with the
     * same enabled-colour rule the constructor uses.
     */
    fun bind(state: ToggleState, theme: ReverbTheme) {
        val controls = theme.controls as SlotHolder4
        if (!closed) {
            (actions as ToggleRow).bind(state, controls)
            val icon = dialog as ReverbIcon?
            if (icon != null) {
                val glyph = body as ReverbGlyphView?
                if (glyph != null) {
                    val colors = controls.mEmojiCharArray as NativeColorScheme
                    glyph.bind(icon, if (state.enabled) colors.onSurface else colors.onSurfaceVariant)
                }
            }
        }
    }

    override fun close() {
        when (kind.toInt()) {
            0 -> {
                if (!closed) {
                    closed = true
                    // The sheet is dismissed first, then the actions and the text body are closed,
                    // each through a callback of kind 0, 10 or 11 bound to that part.
                    releaseSheetParts(
                        listOf(
                            ReverbTextSheetCloseCallback(
                                0, dialog as NativeActionSheet, NativeActionSheet::class.java,
                                "dismiss", "dismiss()V", 0, 0,
                            ),
                            ReverbTextSheetCloseCallback(
                                0, actions as ReverbSheetActions, ReverbSheetActions::class.java,
                                "close", "close()V", 0, 10,
                            ),
                            ReverbTextSheetCloseCallback(
                                0, body as ReverbSheetTextBody, ReverbSheetTextBody::class.java,
                                "close", "close()V", 0, 11,
                            ),
                        ),
                    )
                }
            }

            1 -> {
                if (!closed) {
                    closed = true
                    // Both the stream and the descriptor are always attempted. The first failure
                    // is kept and a later one is attached to it as suppressed; an ErrnoException
                    // is rethrown wrapped in an IOException.
                    var error: Throwable? = null
                    val output = body as FileOutputStream
                    try {
                        output.close()
                    } catch (e: Throwable) {
                        error = e
                    }
                    val descriptor = actions as FileDescriptor
                    try {
                        Os.close(descriptor)
                    } catch (e: Throwable) {
                        if (error == null) {
                            error = e
                        } else if (e !== error) {
                            error.addSuppressed(e)
                        }
                    }
                    if (error != null) {
                        throw if (error is ErrnoException) {
                            IOException("Unable to close publication descriptor", error)
                        } else {
                            error
                        }
                    }
                }
            }

            2 -> {
                // Detaching the callbacks first stops late curve events from writing config or
                // redrawing after teardown.
                val view = dialog as SilenceCurveView
                view.onCommit = null
                view.onSelect = null
                val palette = body as ReverbCalibrationGraphPalette?
                if (palette != null) {
                    val receiver = actions as QuickSaveFileReceiver
                    val config = (receiver.appContext as SettingsSilenceState).config
                    // If a palette was bound, the curve is drawn one last time with no peaks and a
                    // false closed flag. This kind never sets `closed`, so `close()` can run
                    // again.
                    view.bind(
                        config,
                        receiver.requestedSeconds.coerceIn(config.points.indices),
                        null,
                        (receiver.appContext as SettingsSilenceState).maximumHz,
                        palette.accent,
                        palette.ink,
                        palette.muted,
                        false,
                    )
                }
                body = null
            }

            else -> {
                // Kind 3, and any unexpected kind value, marks the holder closed and closes the
                // ToggleRow.
                closed = true
                (actions as ToggleRow).close()
            }
        }
    }
}
