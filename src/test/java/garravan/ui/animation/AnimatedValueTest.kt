/*
 * Each test drives an animation by calling frame with absolute times in nanoseconds, the first at
 * 0 after target or retarget. The tests then read value or displayed and running. The times are
 * multiples of a 16 ms frame, so the expected fractions follow from the elapsed milliseconds.
 */
package garravan.ui.animation

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.LinearEasing
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.tween
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The toolkit's animations reach their targets over frames (sheets, pickers, page transitions). */
class AnimatedValueTest {
    /**
     * One frame of 16 ms in nanoseconds. The 160 ms tween therefore lasts exactly 10 frames.
     */
    private val frame = 16_000_000L

    @Test
    fun tweenMovesOverFramesAndLandsOnTarget() {
        val motion = AnimatedValue(0f, FloatToVector, tween(160, easing = LinearEasing)) { AnimationVector1D(0f) }
        motion.target(1f, 1f)
        motion.frame(1f, 0L)
        motion.frame(1f, 5 * frame)
        // 5 × 16 = 80 ms of the 160 ms tween. With linear easing that gives 0.5.
        assertEquals(0.5f, motion.value, 1e-3f)
        assertTrue(motion.running)
        // 10 × 16 = 160 ms reaches the duration, so the value equals the target exactly and
        // running turns false.
        motion.frame(1f, 10 * frame)
        assertEquals(1f, motion.value)
        assertFalse(motion.running)
    }

    @Test
    fun springRetargetedMidFlightKeepsItsVelocityAndSettles() {
        val motion = AnimatedValue(0f, FloatToVector, SpringSpec<Float>(1f, 400f)) { AnimationVector1D(0f) }
        motion.target(100f, 1f)
        motion.frame(1f, 0L)
        motion.frame(1f, 3 * frame)
        val before = motion.value
        // After 48 ms the spring is still in flight, strictly between its start and its target.
        assertTrue(before in 1f..99f)
        motion.target(-50f, 1f)
        // The new spring starts from the moving value, and with the old velocity it still moves on first.
        motion.frame(1f, 4 * frame)
        assertTrue(motion.value > before)
        var time = 4 * frame
        // The 200-frame cap makes a spring that never settles fail the test instead of looping
        // forever.
        while (motion.running && time < 200 * frame) {
            time += frame
            motion.frame(1f, time)
        }
        assertFalse(motion.running)
        // Exact equality shows the settled spring lands on the target itself.
        assertEquals(-50f, motion.value)
    }

    @Test
    fun zeroDurationScaleJumpsToTheEnd() {
        val fade = ColorTransition(intArrayOf(0xFF000000.toInt()))
        // The scale of 0f finishes the fade inside retarget, with no frame call needed.
        fade.retarget(intArrayOf(0xFFFFFFFF.toInt()), 0L, 0f)
        assertEquals(0xFFFFFFFF.toInt(), fade.displayed[0])
        assertFalse(fade.running)
    }

    @Test
    fun colorFadePassesThroughOklabInBetweenAndEndsOnTarget() {
        val fade = ColorTransition(intArrayOf(0xFF000000.toInt()))
        fade.retarget(intArrayOf(0xFFFFFFFF.toInt()), 0L, 1f)
        // 80 ms after the retarget at time 0 is half of the 160 ms fade.
        fade.frame(1f, 80_000_000L)
        // The lowest byte of the ARGB int is blue.
        val middle = fade.displayed[0] and 0xff
        // Half way in time is past half way in lightness (fast out), and grey, not either end.
        assertTrue(middle in 129..254)
        // Green matches blue to within 1, so the midpoint is grey and not tinted.
        assertEquals(middle.toFloat(), ((fade.displayed[0] shr 8) and 0xff).toFloat(), 1f)
        // At 160 ms the fade ends exactly on white.
        fade.frame(1f, 160_000_000L)
        assertEquals(0xFFFFFFFF.toInt(), fade.displayed[0])
        assertFalse(fade.running)
    }
}
