/*
 * For kind 0 returns the scaled touch slop of the screen's context in pixels as a Float; any other
 * kind returns the input geometry's root.
 */
package app.garravan.reverb

import android.view.ViewConfiguration
import app.garravan.reverb.nativeui.AboutInputGeometry

class NativeOnboardingScreenViewLambda32(
    val target: AutoCloseable,
    val kind: Byte,
) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            (0 or (0 shl 1) or (0 shl 2) or (0 shl 3)).toByte() -> ViewConfiguration.get((target as NativeOnboardingScreenView).context).scaledTouchSlop.toFloat()
            else -> (target as AboutInputGeometry).root
        }
}
