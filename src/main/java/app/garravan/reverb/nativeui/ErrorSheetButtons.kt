/*
 * Builds the error sheet's single primary Close button, labelled from the anchor context and bound
 * to the owner's dismissError; it has no icon and is not destructive.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.R

internal class ErrorSheetButtons(
    private val sheets: NativeCaptureSheets
) : (NativeActionSheetContentContext) -> List<LibrarySheetButton> {
    override fun invoke(buttons: NativeActionSheetContentContext): List<LibrarySheetButton> = listOf(
        LibrarySheetButton(
            sheets.anchor.context,
            buttons,
            primary = true,
            sheets.anchor.context.getString(R.string.close),
            sheets.owner::dismissError,
            icon = null,
            destructive = false
        )
    )
}
