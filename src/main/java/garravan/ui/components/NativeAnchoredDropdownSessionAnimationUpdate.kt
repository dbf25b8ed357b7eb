/*
 * Interpolates a session's reveal on each animation frame, and while expanding its position too,
 * unless the wheel is being dragged so the drag wins; the scrim alpha then follows reveal.
 */
package garravan.ui.components

import android.animation.ValueAnimator

internal class NativeAnchoredDropdownSessionAnimationUpdate(
    private val session: NativeAnchoredDropdown.Session,
    private val expanding: Boolean,
    private val positionFrom: Float,
    private val positionTo: Float,
    private val revealFrom: Float,
    private val revealTo: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val list = session.wheel
        val progress = animation.animatedValue as Float
        if (expanding && !list.dragging) {
            // For example, positionFrom 2, positionTo 5 and progress 0.5 give 3.5.
            session.position = positionFrom + (positionTo - positionFrom) * progress
        }
        session.reveal = revealFrom + (revealTo - revealFrom) * progress
        list.updatePositions()
        session.scrim.alpha = 0.55f * session.reveal
    }
}
