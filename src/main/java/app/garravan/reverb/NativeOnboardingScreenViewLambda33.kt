/*
 * Kind 0 gives the screen context's scaled maximum fling velocity and kind 1 a ViewConfiguration's
 * scaled touch slop, both as Float; any other kind calls target with BufferSlot.ONE_SHOT.
 */
package app.garravan.reverb

import android.view.ViewConfiguration

class NativeOnboardingScreenViewLambda33(
    val target: Any?,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> ViewConfiguration.get((target as NativeOnboardingScreenView).context).scaledMaximumFlingVelocity.toFloat()
            (1 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> (target as ViewConfiguration).scaledTouchSlop.toFloat()
            else -> {
                (target as (ReverbService.BufferSlot) -> Any?).invoke(ReverbService.BufferSlot.ONE_SHOT)
                // The callback's result is discarded and Unit is returned.
                Unit
            }
        }
}
