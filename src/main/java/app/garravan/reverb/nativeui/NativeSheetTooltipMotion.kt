/*
 * Holds one tooltip's motion state: shown and target flags, timing fields, and spring-animated
 * scale and fade values that start at 0.8 and 0.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.TransitionValue
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.spring

internal class NativeSheetTooltipMotion {
    var current: Boolean = false
    var origin: Long? = null
    var playTime: Long = 0L
    var target: Boolean = false

    val scale = TransitionValue(0.8f, FloatToVector, spring(visibilityThreshold = 0.01f)) { AnimationVector1D(0f) }
    val fade = TransitionValue(0f, FloatToVector, spring(visibilityThreshold = 0.01f)) { AnimationVector1D(0f) }

    /**
     * This stays true until both flags are false. For example, with current true and target false
     * during a hide, it is still true.
     */
    val shouldExist: Boolean get() = current || target
}
