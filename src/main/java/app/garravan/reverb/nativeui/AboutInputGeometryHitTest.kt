/*
 * Acts as a one-argument function chosen by classId: 0 tests whether an Offset lies in the circle
 * inscribed in the close button's visual, and any other id forwards a scroll distance to a
 * NativeLibraryScrollOwner.
 */
package app.garravan.reverb.nativeui

import java.util.concurrent.CancellationException
import kotlin.math.min
import garravan.ui.geometry.Offset
import garravan.ui.scroll.NativeVerticalScrollSource

internal class AboutInputGeometryHitTest(
    private val target: Any,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (classId.toInt()) {
        0 -> {
            val visual = (target as AboutCloseButton).visual
            // Radius is half the shorter side; a 40x30 visual gives radius 15 centred at (20, 15).
            val hitRadius = min(visual.width, visual.height) / 2f
            val deltaX = ((p1 as Offset).x - visual.width / 2f)
            val deltaY = ((p1.y - visual.height / 2f))
            deltaX * deltaX + deltaY * deltaY <= (hitRadius * hitRadius)
        }
        else -> {
            val owner = target as NativeLibraryScrollOwner
            val distance = (p1 as Float)
            if (distance != 0f && !owner.view.isAttachedToWindow) throw CancellationException("scroll node detached")
            // The distance is negated going in and the consumed amount negated coming out, so the
            // caller gets back the sign it sent.
            val consumed = owner.scroll(-distance, NativeVerticalScrollSource.SIDE_EFFECT)
            -consumed
        }
    }
}
