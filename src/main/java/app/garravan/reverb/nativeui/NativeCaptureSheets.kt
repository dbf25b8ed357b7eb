/*
 * Keeps the capture screen's clear, clamp, error and progress sheets while they are shown, and
 * builds the button lists for the clamp and error sheets. Button text is read from the anchor
 * view's context each time a builder runs. Closing drops and releases every held sheet exactly
 * once.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureContentView
import app.garravan.reverb.NativeCaptureUiOwner
import app.garravan.reverb.R

import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbSheetButton

/// Retained capture-side native menus.
class NativeCaptureSheets(
    internal val anchor: NativeCaptureContentView,
    internal val owner: NativeCaptureUiOwner,
) : AutoCloseable {
    /**
     * The four sheet slots are assigned from outside; close() is what empties them.
     */
    internal var clear: CaptureTextSheet? = null
    internal var clamp: CaptureTextSheet? = null
    internal var error: CaptureTextSheet? = null
    internal var progress: CaptureClearProgressSheet? = null
    internal var closed = false

    /**
     * Cancel only dismisses the sheet with its animation; Export calls owner.proceedExportClamp as
     * its dismiss action.
     */
    internal fun clampButtons(environment: ReverbEnvironment): (NativeActionSheetContentContext) -> List<ReverbSheetButton> =
        { content ->
            listOf(
                LibrarySheetButton(
                    context = anchor.context,
                    content = content,
                    environment = environment,
                    primary = false,
                    text = anchor.context.getString(R.string.cancel),
                    requestDismiss = { content.requestAnimatedDismiss() },
                    icon = ReverbIcon.Close,
                ),
                LibrarySheetButton(
                    context = anchor.context,
                    content = content,
                    environment = environment,
                    primary = true,
                    text = anchor.context.getString(R.string.export),
                    requestDismiss = owner::proceedExportClamp,
                ),
            )
        }

    /**
     * A single primary close button that dismisses the sheet with its animation.
     */
    internal fun errorButtons(environment: ReverbEnvironment): (NativeActionSheetContentContext) -> List<ReverbSheetButton> =
        { content ->
            listOf(
                LibrarySheetButton(
                    context = anchor.context,
                    content = content,
                    environment = environment,
                    primary = true,
                    text = anchor.context.getString(R.string.close),
                    requestDismiss = { content.requestAnimatedDismiss() },
                ),
            )
        }

    /**
     * The closed flag makes repeat calls do nothing. The fields are nulled before any sheet is
     * closed, so nothing stays referenced even if a close throws. captureReleaseAll then closes
     * error, clamp, progress and clear in that order and rethrows the first failure after all have
     * run.
     */
    override fun close() {
        if (closed) return
        closed = true
        val sheets = listOfNotNull<AutoCloseable>(error, clamp, progress, clear)
        error = null
        clamp = null
        progress = null
        clear = null
        captureReleaseAll(sheets.map { sheet -> sheet::close })
    }
}
