/*
 * Installs a noise drawable as a group's background and updates it on each bind. Changed grain
 * intensity and seed are pushed to the drawable, and onPaintChanged fires once for each changed
 * value, so up to twice per bind. The color is always handed to the transition's retarget.
 */
package garravan.ui.components

import android.view.ViewGroup
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.NoiseDrawable

/** Paints a group's backdrop with a noise drawable and animates its color. */
internal open class NativeBackdropBinding(
    group: ViewGroup,
    private var grainSeed: Int?,
    internal var published: Int,
    private var grainIntensity: Float,
    internal val onPaintChanged: () -> Unit,
) {
    internal val drawable = NoiseDrawable(published, grainSeed, grainIntensity)
    internal val motion = ViewColorTransition(group, intArrayOf(published), ::publish, null)

    init {
        group.background = drawable
    }

    fun bind(grainSeed: Int?, target: Int, grainIntensity: Float) {
        // An intensity outside 0..1, e.g. 1.5, throws before any state changes.
        require(grainIntensity in 0f..1f)
        val paint = this
        if (paint.grainIntensity != grainIntensity) {
            paint.grainIntensity = grainIntensity
            drawable.setNoiseIntensity(grainIntensity)
            onPaintChanged()
        }
        if (paint.grainSeed != grainSeed) {
            paint.grainSeed = grainSeed
            drawable.setGrainSeed(grainSeed)
            onPaintChanged()
        }
        motion.retarget(target)
    }

    /**
     * Repaints and calls onPaintChanged only when the animated color differs from the last
     * published one.
     */
    private fun publish() {
        val next = motion.color(0)
        if (next == published) return
        published = next
        drawable.setBackgroundColor(next)
        onPaintChanged()
    }
}
