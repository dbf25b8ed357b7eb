/*
 * Runs one of three no-argument actions picked by classId: 0 returns the scaled maximum fling
 * velocity as a Float, 1 calls a slot callback with BufferSlot.LOOPING, and any other id clicks
 * the target view.
 */
package app.garravan.reverb.nativeui

import android.view.ViewConfiguration
import app.garravan.reverb.ReverbService.BufferSlot

internal class AboutInputGeometryCallback(
    private val target: Any,
    private val classId: Byte,
) : () -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any = when (classId.toInt()) {
        0 -> (target as ViewConfiguration).scaledMaximumFlingVelocity.toFloat()
        1 -> (target as (BufferSlot) -> Unit).invoke(BufferSlot.LOOPING)
        else -> {
            // The top bar action's view: a click runs its action.
            (target as android.view.View).performClick()
            Unit
        }
    }
}
