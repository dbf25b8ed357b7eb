/*
 * Supplies clip policies for semantics capture: Unclipped never clips a view. LabelClip clips a
 * view to its own size when it is the pointerContent of a NativeGroupLayout parent or is a
 * ReverbHomeControlSurface, and leaves it unclipped otherwise.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbHomeControlSurface
import garravan.ui.components.NativeGroupLayout
import garravan.ui.geometry.Rect
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy

fun interface NativeMainAccessibilityClipPolicy : NativeTextSemanticsClipPolicy {

    companion object {
        val Unclipped = NativeMainAccessibilityClipPolicy { NativeTextSemanticsClip.Unclipped }
        val LabelClip = NativeMainAccessibilityClipPolicy { view ->
            if (
                view.parent.let { parent ->
                    parent is NativeGroupLayout && parent.pointerContent === view
                } ||
                view is ReverbHomeControlSurface
            ) {
                // The rectangle is in the view's own coordinates and runs from its origin to its
                // width and height.
                NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
            } else {
                NativeTextSemanticsClip.Unclipped
            }
        }
    }
}
