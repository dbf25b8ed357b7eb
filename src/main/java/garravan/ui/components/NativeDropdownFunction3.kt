/*
 * A three-argument function object whose behaviour is chosen by classId: 0 returns the target
 * color, and any other value writes a point. Arguments are cast to the types the chosen branch
 * expects, so a mismatched argument throws ClassCastException.
 */
package garravan.ui.components

import android.graphics.PointF
import garravan.ui.animation.view.ViewColorTransition

class NativeDropdownFunction3(
    private val classId: Byte,
) : (Any?, Any?, Any?) -> Any? {

    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        return when (classId.toInt()) {
            // Foreground color: returns the target color unchanged.
            0 -> {
                // p1 and p2 are only type-checked; the result is p3.
                p1 as ViewColorTransition
                p2 as Int
                p3 as Int
            }
            // Stores the (x, y) pair into the given point.
            else -> {
                val x = p1 as Float
                val y = p2 as Float
                val point = p3 as PointF
                point.set(x, y)
                Unit
            }
        }
    }
}
