/*
 * Routes horizontal drags and flings for the onboarding pager through edge overscroll effects. In
 * scrollWithOverscroll, a stretched edge first takes back any delta pointing against it, then the
 * pager scrolls, and whatever the pager could not use is pulled into an edge, but only for user
 * input. stopped hands fling velocity to a stretched edge first, flings the pager with every step
 * fed back through scrollWithOverscroll, and gives any leftover to an edge's onAbsorb. The
 * overscroll's scrollCycle flag is set on the first scroll of a gesture and cleared after an
 * active fling.
 */
package app.garravan.reverb

import android.os.Build
import android.widget.EdgeEffect
import app.garravan.reverb.nativeui.GlowEdgeEffectCompat
import app.garravan.reverb.nativeui.NativeEdgeEffectCompat
import app.garravan.reverb.nativeui.NativeHorizontalOverscroll
import garravan.ui.scroll.NativeVerticalScrollSource
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import garravan.ui.unit.Velocity

class NativeOnboardingPagerScrollOwner(
    val pager: NativeOnboardingPager,
    val overscroll: NativeHorizontalOverscroll,
    val isAttached: () -> Boolean,
) {
    val pageNestedHost = Lock(17.toByte())

    fun scrollWithOverscroll(
        scope: NativeOnboardingPager.ScrollScope,
        delta: Float,
        source: NativeVerticalScrollSource,
    ): Float {
        // When the pager cannot move either way, or the overscroll has no size, the edges are
        // skipped. The delta is converted before scrollBy, and the consumed amount is converted
        // back.
        if (!pager.canScrollForward && !pager.canScrollBackward) {
            return pager.physicalToLogicalDelta(scope.scrollBy(pager.physicalToLogicalDelta(delta)))
        }
        if (overscroll.width <= 0 || overscroll.height <= 0) {
            return pager.physicalToLogicalDelta(scope.scrollBy(pager.physicalToLogicalDelta(delta)))
        }
        // On the first call of a cycle, each stretched edge gets pullLeft(0f) or pullRight(0f)
        // once before scrollCycle is set.
        if (!overscroll.scrollCycle) {
            if (NativeHorizontalOverscroll.getStretched(overscroll.left)) {
                overscroll.pullLeft(0f)
            }
            if (NativeHorizontalOverscroll.getStretched(overscroll.right)) {
                overscroll.pullRight(0f)
            }
            overscroll.scrollCycle = true
        }

        // Fling steps arrive as SIDE_EFFECT and pull edges four times as hard. With delta 10 the
        // edge gets 40; if it consumes only 20, the result is 5 in caller units.
        val scrollFactor = if (source == NativeVerticalScrollSource.SIDE_EFFECT) 4f else 1f
        val actualSourceDelta = delta * scrollFactor
        val overscrolled = when {
            delta == 0f -> 0f
            NativeHorizontalOverscroll.getStretched(overscroll.left) && delta < 0f -> {
                val consumed = overscroll.pullLeft(actualSourceDelta)
                if (!NativeHorizontalOverscroll.getStretched(overscroll.left)) {
                    overscroll.leftEffect().finish()
                }
                // Returning delta itself on a full match avoids rounding from the
                // multiply-then-divide.
                if (consumed != actualSourceDelta) consumed / scrollFactor else delta
            }

            NativeHorizontalOverscroll.getStretched(overscroll.right) && delta > 0f -> {
                val consumed = overscroll.pullRight(actualSourceDelta)
                if (!NativeHorizontalOverscroll.getStretched(overscroll.right)) {
                    overscroll.rightEffect().finish()
                }
                if (consumed != actualSourceDelta) consumed / scrollFactor else delta
            }

            else -> 0f
        }
        if (overscrolled != 0f) {
            overscroll.invalidate()
        }

        // Example: delta 30 with nothing taken by an edge leaves 30. If the pager scrolls 12,
        // overscrollDelta is 18.
        val remainingDelta = delta - overscrolled
        val scrolled = pager.physicalToLogicalDelta(scope.scrollBy(pager.physicalToLogicalDelta(remainingDelta)))
        val overscrollDelta = remainingDelta - scrolled
        // If the pager actually moved while an edge is still stretched, that stretch is released.
        if (remainingDelta != 0f && scrolled != 0f) {
            val stretched = NativeHorizontalOverscroll.getStretched(overscroll.left) ||
                NativeHorizontalOverscroll.getStretched(overscroll.right)
            if (stretched) {
                overscroll.release()
            }
        }
        // Only USER_INPUT pulls edges, so flings never start a new stretch. A positive overflow
        // goes to the left edge and a negative one to the right. Amounts within ±0.5 are ignored.
        val pullEdge = source == NativeVerticalScrollSource.USER_INPUT
        var displayed = when {
            !pullEdge -> false
            overscrollDelta > 0.5f -> {
                overscroll.pullLeft(overscrollDelta)
                true
            }

            overscrollDelta < -0.5f -> {
                overscroll.pullRight(overscrollDelta)
                true
            }

            else -> false
        }
        if (remainingDelta != 0f) {
            if (NativeHorizontalOverscroll.getAnimating(overscroll.left) && delta < 0f) {
                // Left edge receiving negative delta, release the glow
                val effect = overscroll.leftEffect()
                if (effect is GlowEdgeEffectCompat) {
                    // Glow effects build up opposite-direction delta and release only once it
                    // passes their threshold. Other effects release at once.
                    effect.oppositeReleaseDelta += delta
                    if (abs(effect.oppositeReleaseDelta) > effect.oppositeReleaseDeltaThreshold) effect.onRelease()
                } else effect.onRelease()
                // Redraw is still needed while the edge keeps animating after the release.
                displayed =
                    displayed || NativeHorizontalOverscroll.getAnimating(overscroll.left)
            }
            if (NativeHorizontalOverscroll.getAnimating(overscroll.right) && delta > 0f) {
                // Right edge receiving positive delta, release the glow
                val effect = overscroll.rightEffect()
                if (effect is GlowEdgeEffectCompat) {
                    effect.oppositeReleaseDelta += delta
                    if (abs(effect.oppositeReleaseDelta) > effect.oppositeReleaseDeltaThreshold) effect.onRelease()
                } else effect.onRelease()
                displayed =
                    displayed || NativeHorizontalOverscroll.getAnimating(overscroll.right)
            }
        }
        if (displayed) {
            overscroll.invalidate()
        }
        // The total is what the edges consumed plus what the pager consumed. The pulled overflow
        // is not included.
        return overscrolled + scrolled
    }

    /**
     * Thrown from inside the fling to stop it once the node is detached. As a
     * CancellationException subclass, coroutine code can treat it as cancellation.
     */
    class NativePagerNodeDetachedFling : CancellationException()

    /**
     * A stretched edge first absorbs velocity moving away from it, through absorbToRelaxIfNeeded.
     * The right edge works with negated values.
     */
    suspend fun stopped(velocity: Velocity) {
        val horizontalVelocity = velocity.x
        val flingStart = if (pager.canScrollForward || pager.canScrollBackward) {
            if (overscroll.width > 0 && overscroll.height > 0) {
                val density = overscroll.density
                val consumed = when {
                    NativeHorizontalOverscroll.getStretched(overscroll.left) &&
                        horizontalVelocity < 0f ->
                        NativeEdgeEffectCompat.absorbToRelaxIfNeeded(
                            overscroll.leftEffect(),
                            horizontalVelocity,
                            overscroll.width,
                            density
                        )

                    NativeHorizontalOverscroll.getStretched(overscroll.right) &&
                        horizontalVelocity > 0f ->
                        -NativeEdgeEffectCompat.absorbToRelaxIfNeeded(
                            overscroll.rightEffect(),
                            -horizontalVelocity,
                            overscroll.width,
                            density
                        )

                    else -> 0f
                }
                if (consumed != 0f) {
                    overscroll.invalidate()
                }
                // The velocity the edge did not absorb is what the pager flings. The true flag
                // marks that edges are active for the absorb step below.
                NativeHorizontalOverscroll.FlingStart(horizontalVelocity - consumed, true)
            } else {
                NativeHorizontalOverscroll.FlingStart(horizontalVelocity, false)
            }
        } else {
            // When the pager cannot scroll, there is no FlingStart. The full velocity is still
            // passed to fling, and no absorb happens.
            null
        }
        val consumedByPager = pager.fling(flingStart?.remainingVelocity ?: horizontalVelocity) { delta ->
            if (delta != 0f && !isAttached()) {
                throw NativePagerNodeDetachedFling()
            }
            pager.physicalToLogicalDelta(scrollWithOverscroll(this, pager.physicalToLogicalDelta(delta), NativeVerticalScrollSource.SIDE_EFFECT))
        }
        if (flingStart?.active == true) {
            overscroll.scrollCycle = false
            // consumedByPager comes from pager.fling. A positive value goes to the left edge and a
            // negative one to the right, in pixels.
            if (consumedByPager > 0f) {
                val effect = overscroll.leftEffect()
                val pixels = consumedByPager.roundToInt()
                // From Android S onward, onAbsorb is always applied. Before that, it is applied
                // only when the effect has finished.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    effect.onAbsorb(pixels)
                } else if (effect.isFinished()) {
                    effect.onAbsorb(pixels)
                }
            } else if (consumedByPager < 0f) {
                val effect = overscroll.rightEffect()
                // The unary minus applies to the rounded integer, so the right edge receives a
                // positive pixel count.
                val pixels = -consumedByPager.roundToInt()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    effect.onAbsorb(pixels)
                } else if (effect.isFinished()) {
                    effect.onAbsorb(pixels)
                }
            }
            // Edges are released after an active fling, whichever branch ran.
            overscroll.release()
        }
    }
}
