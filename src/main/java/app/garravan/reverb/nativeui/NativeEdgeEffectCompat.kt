/*
 * Edge-effect helpers for the pager's overscroll. A stretched edge (API 31+) that a fling would
 * not travel past is relaxed by absorbing the fling's velocity into it; the fling distance comes
 * from the platform scroller's spline deceleration: distance = friction * c * exp(r / (r - 1) *
 * ln(0.35 * |v| / (friction * c))), r = ln 0.78 / ln 0.9, c = 9.80665 * 39.37 * 160 * density * 0.84.
 */
package app.garravan.reverb.nativeui

import android.os.Build
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

object NativeEdgeEffectCompat {
    private val decelerationRate = (ln(0.78) / ln(0.9)).toFloat()

    /** Returns the velocity absorbed by the edge (all of it or none). */
    fun absorbToRelaxIfNeeded(edgeEffect: EdgeEffect, velocity: Float, size: Int, density: Float): Float {
        val stretch = if (Build.VERSION.SDK_INT >= 31) edgeEffect.distance else 0f
        if (stretch == 0f) return 0f
        if (flingDistance(velocity, density) > stretch * size) return 0f
        edgeEffect.onAbsorb(velocity.roundToInt())
        return velocity
    }

    private fun flingDistance(velocity: Float, density: Float): Float {
        val friction = ViewConfiguration.getScrollFriction()
        val physical = 9.80665f * 39.37f * 160f * density * 0.84f
        val l = ln(0.35f * abs(velocity) / (friction * physical))
        return friction * physical * exp(decelerationRate / (decelerationRate - 1f) * l)
    }
}
