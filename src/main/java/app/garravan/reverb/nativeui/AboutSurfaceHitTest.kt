/*
 * Tests whether a local Offset lies on an AboutSurface whose bottom corners are rounded. Points
 * outside the bounds fail. Points above the corner band or between the two corners pass, and
 * points in a corner square pass only within that corner's circle.
 */
package app.garravan.reverb.nativeui

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.math.min
import garravan.ui.geometry.Offset

internal class AboutSurfaceHitTest(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name, signature,
    flags,
),
    (Any?) -> Any? {
    // Inside the surface bounds, excluding the area outside the rounded bottom corners.
    override fun invoke(p1: Any?): Any? {
        val owner = receiver as AboutSurface
        val position = p1 as Offset
        val x = position.x
        val y = position.y
        if (x < 0f || y < 0f || x >= owner.width || y >= owner.height) return false
        // Radius is 32dp, capped by half the width and by the full height; at density 2 on a
        // 400x300 surface it is 64.
        val radius = min(
            32f * owner.appearance.density.density,
            min(owner.width / 2f, owner.height.toFloat()),
        )
        if (y <= owner.height - radius ||
            (x in radius..(owner.width - radius))
        ) return true
        // Corner circle centres are (radius, height - radius) on the left and (width - radius,
        // height - radius) on the right.
        val deltaX = x - if (x < radius) radius else owner.width - radius
        val deltaY = y - (owner.height - radius)
        return deltaX * deltaX + deltaY * deltaY <= radius * radius
    }
}
