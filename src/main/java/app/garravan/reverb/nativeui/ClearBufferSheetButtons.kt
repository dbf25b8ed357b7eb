/*
 * Builds the two buttons of the clear-buffer sheet from the sheets' anchor context. Cancel comes
 * first, as a plain button bound to the owner's dismissClearBuffer. Clear follows as a primary,
 * destructive button with the delete icon, bound to confirmClearBuffer.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.R

internal class ClearBufferSheetButtons(
    private val sheets: NativeCaptureSheets
) : (NativeActionSheetContentContext) -> List<LibrarySheetButton> {
    override fun invoke(buttons: NativeActionSheetContentContext): List<LibrarySheetButton> = listOf(
        LibrarySheetButton(
            sheets.anchor.context, buttons,
            primary = false,
            sheets.anchor.context.getString(R.string.cancel),
            sheets.owner::dismissClearBuffer,
            icon = null,
            destructive = false
        ),
        LibrarySheetButton(
            sheets.anchor.context, buttons,
            primary = true,
            sheets.anchor.context.getString(R.string.clear_buffer),
            sheets.owner::confirmClearBuffer,
            icon = ReverbIcon.Delete,
            destructive = true
        )
    )
}
