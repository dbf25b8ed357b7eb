/*
 * The glow edge effect used before API 31. Movement away from a glowing edge is added up in
 * oppositeReleaseDelta, and the pager releases the glow once it passes 1dp; a new pull or a
 * release starts the count again.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.widget.EdgeEffect

class GlowEdgeEffectCompat(context: Context) : EdgeEffect(context) {
    val oppositeReleaseDeltaThreshold = context.resources.displayMetrics.density
    var oppositeReleaseDelta = 0f

    override fun onPull(deltaDistance: Float) {
        oppositeReleaseDelta = 0f
        super.onPull(deltaDistance)
    }

    override fun onPull(deltaDistance: Float, displacement: Float) {
        oppositeReleaseDelta = 0f
        super.onPull(deltaDistance, displacement)
    }

    override fun onRelease() {
        oppositeReleaseDelta = 0f
        super.onRelease()
    }
}
