/*
 * Supplies clip policies for semantics capture: Unclipped never clips a view. LabelClip clips a
 * view to its own size when it is the pointerContent of a NativeGroupLayout parent or is a
 * NativeCaptureControlSurface, and leaves it unclipped otherwise.
 */
package app.garravan.reverb

import garravan.ui.components.NativeCaptureControlSurface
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
                view is NativeCaptureControlSurface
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
