/*
 * Runs the completion when an animation ends unless the session is disposed by then, so late
 * endings don't touch a torn-down session.
 */
package garravan.ui.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class NativeAnchoredDropdownSessionAnimationEndListener(
    private val session: NativeAnchoredDropdown.Session,
    private val completion: () -> Unit,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (!session.disposed) completion()
    }
}
