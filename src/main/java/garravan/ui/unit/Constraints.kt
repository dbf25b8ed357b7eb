/*
 * The width and height range a layout may take, in pixels. Infinity (Int.MAX_VALUE) leaves a
 * maximum open.
 */
package garravan.ui.unit

data class Constraints(
    val minWidth: Int = 0,
    val maxWidth: Int = Infinity,
    val minHeight: Int = 0,
    val maxHeight: Int = Infinity,
) {
    companion object {
        const val Infinity = Int.MAX_VALUE
    }
}
