/*
 * Supplies a ViewConfiguration value as a Float: touch slop for kinds 0 and 1, and maximum fling
 * velocity for any other kind, both already scaled to pixels.
 */
package garravan.ui.reverb

import android.view.ViewConfiguration

class AboutInputGeometryLambda5(private val configuration: ViewConfiguration, private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> configuration.scaledTouchSlop
            1 -> configuration.scaledTouchSlop
            2 -> configuration.scaledMaximumFlingVelocity
            else -> configuration.scaledMaximumFlingVelocity
        }.toFloat()
    }

}
