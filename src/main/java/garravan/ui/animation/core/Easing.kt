/*
 * Easing curves that map a linear time fraction in 0..1 to a progress fraction. CubicBezierEasing
 * is the CSS-style curve from (0, 0) to (1, 1) with control points (a, b) and (c, d): it finds
 * the curve parameter whose x equals the fraction and returns that point's y.
 */
@file:JvmName("EasingKt")

package garravan.ui.animation.core

import kotlin.math.abs

fun interface Easing {
    fun transform(fraction: Float): Float
}

class CubicBezierEasing(
    private val a: Float,
    private val b: Float,
    private val c: Float,
    private val d: Float,
) : Easing {
    // One coordinate of the cubic bezier with end points 0 and 1 and control values p1, p2.
    private fun bezier(p1: Float, p2: Float, t: Float): Float {
        val u = 1f - t
        return 3f * u * u * t * p1 + 3f * u * t * t * p2 + t * t * t
    }

    private fun slope(p1: Float, p2: Float, t: Float): Float {
        val u = 1f - t
        return 3f * u * u * p1 + 6f * u * t * (p2 - p1) + 3f * t * t * (1f - p2)
    }

    override fun transform(fraction: Float): Float {
        if (fraction <= 0f) return 0f
        if (fraction >= 1f) return 1f
        // Newton steps from t = fraction, then bisection if they do not settle.
        var t = fraction
        repeat(8) {
            val error = bezier(a, c, t) - fraction
            if (abs(error) < 1e-6f) return bezier(b, d, t)
            val s = slope(a, c, t)
            if (abs(s) < 1e-6f) return@repeat
            t -= error / s
        }
        var low = 0f
        var high = 1f
        t = fraction
        repeat(40) {
            val x = bezier(a, c, t)
            if (abs(x - fraction) < 1e-6f) return bezier(b, d, t)
            if (x < fraction) low = t else high = t
            t = (low + high) / 2f
        }
        return bezier(b, d, t)
    }

    override fun equals(other: Any?) =
        other is CubicBezierEasing && a == other.a && b == other.b && c == other.c && d == other.d
    override fun hashCode() = ((a.hashCode() * 31 + b.hashCode()) * 31 + c.hashCode()) * 31 + d.hashCode()
}

/** Material standard curve: quick start, long gentle settle. */
@JvmField
val FastOutSlowInEasing: Easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)

@JvmField
val LinearEasing: Easing = Easing { fraction -> fraction }
