/*
 * Animates a library row's look between frames: each of the four colors and the content alpha has
 * its own 180 ms fast-out-slow-in tween. Callers push a new frame through target, poll running to
 * decide whether to keep drawing, and read value for the blended frame.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.AnimationVector4D
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.tween
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb

internal class LibrarySelectionMotion(frame: LibraryRecordingRowFrame) {
    internal val background = libraryColorTween(Color(frame.background))
    internal val border = libraryColorTween(Color(frame.border))
    internal val disc = libraryColorTween(Color(frame.disc))
    internal val icon = libraryColorTween(Color(frame.icon))
    internal val alpha = AnimatedValue(frame.contentAlpha, FloatToVector, tween<Float>(180, easing = FastOutSlowInEasing)) { }
    /**
     * True while at least one of the five channels is still animating.
     */
    val running: Boolean get() = background.running || border.running || disc.running || icon.running || alpha.running
    /**
     * Rebuilds a frame from each channel's current value, turning the colors back into ARGB ints.
     */
    val value: LibraryRecordingRowFrame
        get() = LibraryRecordingRowFrame(background.value.toArgb(), border.value.toArgb(), disc.value.toArgb(), icon.value.toArgb(), alpha.value)
    /**
     * Sends the same factor to all five channels, so they retarget together.
     */
    fun target(frame: LibraryRecordingRowFrame, factor: Float) {
        background.target(Color(frame.background), factor); border.target(Color(frame.border), factor); disc.target(Color(frame.disc), factor)
        icon.target(Color(frame.icon), factor); alpha.target(frame.contentAlpha, factor)
    }
}

/**
 * The color space comes from the starting color, so the tween interpolates in that space.
 */
internal fun libraryColorTween(accentColor: Color): AnimatedValue<Color, AnimationVector4D> = AnimatedValue(
    initialValue = accentColor,
    typeConverter = Color.VectorConverter(accentColor.colorSpace),
    animationSpec = tween(
        durationMillis = 180,
        easing = FastOutSlowInEasing,
    ),
) { }
