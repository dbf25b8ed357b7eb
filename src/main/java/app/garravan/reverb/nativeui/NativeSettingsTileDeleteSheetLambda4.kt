/*
 * Two small jobs for the tile delete sheet, chosen by classId, on the sheet's content context:
 * 0 gives the animator duration scale that the sheet's buttons animate with, 1 starts the
 * sheet's animated dismiss (the sheet's cancel). QuickTileDeleteContentLambda0 reads sheet to
 * reach the sheet's input root.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeActionSheetContentContext

class NativeSettingsTileDeleteSheetLambda4(val sheet: NativeActionSheetContentContext, private val classId: Byte) : () -> Any? {
    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> reverbAnimatorDurationScale(sheet.inputRoot.context)
        else -> (sheet.requestAnimatedDismiss as () -> Any?).invoke()
    }
}
