/*
 * Reports whether the system currently has animators enabled.
 */
package garravan.ui.animation.view

import android.animation.ValueAnimator

internal object ScaleReader : () -> Boolean {
    override fun invoke(): Boolean = ValueAnimator.areAnimatorsEnabled()
}
