/*
 * A two-dimensional focus move. The values are the direction codes that the directional focus
 * search (nativeBestDirectionalFocusCandidate) ranks candidates by: 3 left, 4 right, 5 up, 6 down.
 */
package garravan.ui.focus

@JvmInline
value class FocusDirection(val value: Int) {
    companion object {
        val Left = FocusDirection(3)
        val Right = FocusDirection(4)
        val Up = FocusDirection(5)
        val Down = FocusDirection(6)
    }
}
