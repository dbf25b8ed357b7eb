/*
 * Settles pager momentum into an inertial fling, optionally opening an overscroll fling session
 * first. Each fling delta is converted with physicalToLogicalDelta and either routed through
 * overscroll.scroll, whose residual reaches scrollBy, or sent to scrollBy directly; the fling's
 * return value then closes any open session.
 */
package garravan.ui.reverb.onboarding

import app.garravan.reverb.Lock
import java.util.concurrent.CancellationException
import garravan.ui.common.NativeHorizontalOverscroll
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.unit.Velocity

/**
 * Runs inertial fling from pager momentum settlement.
 *
 * While the pager can scroll in either direction, the fling is routed through the horizontal
 * overscroll; otherwise deltas go straight to the pager's scroll scope.
 */
internal class NativeOnboardingPagerScrollOwner(
    val pager: NativeOnboardingPager,
    val overscroll: NativeHorizontalOverscroll,
    val isAttached: () -> Boolean,
) {
    val pageNestedHost: Lock = Lock(17.toByte())

    suspend fun stopped(velocity: Velocity) {
        // A session opens only when the pager can scroll in either direction; otherwise it stays
        // null.
        val session = if (pager.canScrollForward || pager.canScrollBackward) {
            overscroll.beginFling(velocity.x)
        } else {
            null
        }
        // Without a session, the fling starts from the raw horizontal velocity.
        val inboundVelocity = session?.remainingVelocity ?: velocity.x
        // A nonzero delta after isAttached returns false throws NativePagerNodeDetachedFling,
        // which stops the fling; zero deltas still pass.
        val remainder = pager.fling(
            perOrientationUnscaledVelocity = inboundVelocity,
            deliverLogicalDelta = { delta ->
                if (delta != 0f && !isAttached()) throw NativePagerNodeDetachedFling()
                val logicalDelta = pager.physicalToLogicalDelta(delta)
                pager.physicalToLogicalDelta(
                    if (pager.canScrollForward || pager.canScrollBackward) {
                        // Scrollability is rechecked for each delta, so the routing can change
                        // partway through the fling.
                        overscroll.scroll(
                            delta = logicalDelta,
                            source = NativeVerticalScrollSource.SIDE_EFFECT,
                        ) { residual ->
                            pager.physicalToLogicalDelta(
                                scrollBy(pager.physicalToLogicalDelta(residual)),
                            )
                        }
                    } else {
                        pager.physicalToLogicalDelta(
                            scrollBy(pager.physicalToLogicalDelta(logicalDelta)),
                        )
                    },
                )
            },
        )
        // finishFling receives whatever pager.fling returned.
        if (session != null) {
            overscroll.finishFling(session, remainder)
        }
    }

    private class NativePagerNodeDetachedFling : CancellationException()
}
