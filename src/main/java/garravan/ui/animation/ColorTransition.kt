/*
 * Cross-fades an array of ARGB colors toward a new set over a fixed 160 ms, interpolating stored
 * Oklab values with fast-out-slow-in easing. retarget first samples the current frame, then copies
 * the new colors into target and takes start values from what is displayed now, so a change
 * mid-fade starts from the in-between colors. frame adds the scaled time delta to elapsed and
 * writes the eased colors into displayed; snapToTarget ends the fade.
 */
package garravan.ui.animation

import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.graphics.Color
import garravan.ui.graphics.colorspace.ColorSpaces
import garravan.ui.graphics.lerp
import garravan.ui.graphics.toArgb

internal class ColorTransition(colors: IntArray) {
    val displayed = colors.copyOf()
    val target = colors.copyOf()
    val startLab = LongArray(colors.size)
    val targetLab = LongArray(colors.size)

    var running = false
    var lastFrame: Long? = null

    var elapsed = 0.0
    val durationNanos = 160_000_000.0

    fun frame(dt: Float, frameNanos: Long) {
        when {
            !running -> return
            // A dt of zero or below turns the animation off, and colors jump straight to target.
            dt <= 0f -> snapToTarget()
            else -> {
                // dt scales time: with dt 2, a 16 ms frame adds 8 ms to elapsed, so the fade takes
                // 320 ms. A non-finite dt counts as 1.
                val scale = if (dt.isFinite()) dt.toDouble() else 1.0
                val last = lastFrame
                // Time never runs backward, and the first frame after a reset only records the
                // time.
                val now = maxOf(frameNanos, last ?: frameNanos)
                lastFrame = now
                if (last != null) {
                    elapsed += (now - last).coerceAtLeast(0L) / scale
                }
                val progress = (elapsed / durationNanos).coerceIn(0.0, 1.0).toFloat()
                if (progress >= 1f) {
                    snapToTarget()
                } else {
                    val eased = FastOutSlowInEasing.transform(progress)
                    displayed.forEachIndexed { index, _ ->
                        val start = startLab[index]
                        val end = targetLab[index]
                        displayed[index] = lerp(eased, start, end).toArgb()
                    }
                }
            }
        }
    }

    fun retarget(colors: IntArray, frameNanos: Long, dt: Float) {
        require(colors.size == displayed.size)
        val now = maxOf(frameNanos, lastFrame ?: frameNanos)
        frame(dt, now)
        if (target.contentEquals(colors)) return
        colors.copyInto(target)
        elapsed = 0.0
        lastFrame = now
        // If displayed already equals the new colors, no fade runs.
        running = !displayed.contentEquals(target)
        if (dt <= 0f) snapToTarget()
        if (!running) return
        // Both Oklab endpoints are captured once per retarget, so frame only interpolates.
        displayed.indices.forEach { index ->
            startLab[index] = Color(displayed[index]).convert(ColorSpaces.Oklab).value
            targetLab[index] = Color(target[index]).convert(ColorSpaces.Oklab).value
        }
    }

    fun snapToTarget() {
        target.copyInto(displayed)
        running = false
        lastFrame = null
        elapsed = 0.0
    }
}
