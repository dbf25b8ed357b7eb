/*
 * Lets a click handler ask its host whether to accept touches, where input is rooted, which
 * minimum touch size applies, and who owns long presses.
 */
package garravan.ui.interaction.view

import android.view.MotionEvent
import android.view.View

interface NativeClickEnvironment {
    fun admitDown(event: MotionEvent): Boolean

    val nativeInputRoot: View?

    fun interestedParent(parentEvent: MotionEvent): Boolean
    val minimumTouchWidthPx: Float
    val minimumTouchHeightPx: Float

    fun longPressOwnershipChanged(isLongPressOwned: Boolean)

    fun isWithinStandaloneFingerTarget() {
        // Default no-op.
    }
}
