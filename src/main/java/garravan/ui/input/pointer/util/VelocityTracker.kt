/*
 * A velocity tracker for each of the two screen axes.
 */
package garravan.ui.input.pointer.util

class VelocityTracker {
    @JvmField val x = VelocityTracker1D()
    @JvmField val y = VelocityTracker1D()
}
