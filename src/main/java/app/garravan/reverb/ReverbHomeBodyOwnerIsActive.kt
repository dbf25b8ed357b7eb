/*
 * Reports motion activity: false once closed, otherwise true while progress runs or an undragged
 * target is pending.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbHomeBodyOwner

private class ReverbHomeBodyOwnerIsActive(
    private val owner: ReverbHomeBodyOwner,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (owner.closed) return false
        val motion = owner.motion
        return motion.progress.running || (!motion.dragging && motion.target != null)
    }
}
