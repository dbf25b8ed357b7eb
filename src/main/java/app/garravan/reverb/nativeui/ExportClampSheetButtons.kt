/*
 * Builds the export-clamp sheet's buttons from the anchor context. A plain Cancel bound to
 * dismissExportClamp comes first, then a primary Export bound to proceedExportClamp. Neither
 * button has an icon or is destructive.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.R

internal class ExportClampSheetButtons(
    private val sheets: NativeCaptureSheets
) : (NativeActionSheetContentContext) -> List<LibrarySheetButton> {
    override fun invoke(buttons: NativeActionSheetContentContext): List<LibrarySheetButton> = listOf(
        LibrarySheetButton(
            sheets.anchor.context, buttons,
            primary = false,
            sheets.anchor.context.getString(R.string.cancel),
            sheets.owner::dismissExportClamp,
            icon = null,
            destructive = false
        ),
        LibrarySheetButton(
            sheets.anchor.context, buttons,
            primary = true,
            sheets.anchor.context.getString(R.string.export),
            sheets.owner::proceedExportClamp,
            icon = null,
            destructive = false
        )
    )
}
