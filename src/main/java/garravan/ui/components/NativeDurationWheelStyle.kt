/*
 * Sizes of the duration wheel: the height of one row, the rows shown above and below the
 * selection and the digit text size.
 */
package garravan.ui.components

data class NativeDurationWheelStyle(
    val rowHeightDp: Float,
    val sideRows: Int,
    val textSizeSp: Float,
) {
    companion object {
        @JvmField
        val Default = NativeDurationWheelStyle(rowHeightDp = 40f, sideRows = 2, textSizeSp = 22f)
    }
}
