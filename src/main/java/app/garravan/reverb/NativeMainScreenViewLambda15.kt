/*
 * Starts a vertical drag. It zeroes both drag progresses, picks the target panel from where the
 * touch lands, and, if that panel's back object is not closed, clears its committed flag and
 * publishes it.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibraryPredictiveBack
import garravan.ui.geometry.Offset

final class NativeMainScreenViewLambda15(private val screen: NativeMainScreenView) : Function1<Offset, Unit> {

    override fun invoke(offset: Offset): Unit {
        // The y coordinate sits in the low 32 bits of the packed offset
        val y = Float.fromBits((offset.packedValue and 0xFFFFFFFFL).toInt())
        val height = screen.home.height.toFloat()
        // Both progresses start at zero, so the accumulation in NativeMainScreenViewLambda16
        // measures only this drag.
        screen.navigation.settingsDragProgress = 0F
        screen.navigation.libraryDragProgress = 0F
        // The top 48 percent picks SETTINGS, the bottom 48 percent picks LIBRARY, and the band
        // between picks nothing. For example, with height 1000, y 480 gives SETTINGS, 500 gives
        // null and 520 gives LIBRARY. With height 0, y at or below 0 gives SETTINGS and anything
        // above gives LIBRARY.
        screen.navigation.dragTarget = when {
            y <= height * 0.48F -> NativeMainPanel.SETTINGS
            y >= height * 0.52F -> NativeMainPanel.LIBRARY
            else -> null
        }
        if (screen.navigation.dragTarget == NativeMainPanel.SETTINGS) {
            screen.navigation.settingsBufferTargetCode = -1
        }
        when (screen.navigation.dragTarget) {
            NativeMainPanel.SETTINGS -> {
                val back = screen.settingsMotion.back
                if (!back.closed) {
                    back.committed = false
                    back.publish()
                }
            }
            NativeMainPanel.LIBRARY -> {
                val back = screen.libraryMotion.back
                if (!back.closed) {
                    back.committed = false
                    back.publish()
                }
            }
            null -> Unit
        }
        screen.requestRender()
    }
}
