/*
 * Forwards mouse-wheel or rotary scroll events received on the content to the inline list while
 * inline info is active, remapping coordinates into the list's space. It reuses the content's
 * matrices and location buffer, so every call shares that scratch state.
 */
package app.garravan.reverb.nativeui

import android.view.InputDevice
import android.view.MotionEvent
import android.view.View

import garravan.ui.input.phase.nativeViewMatrixToWindow

class ReverbLibraryScreenContentGenericMotionListener(
    private val content: ReverbLibraryScreenContent,
) : View.OnGenericMotionListener {
    override fun onGenericMotion(
        view: View,
        motionEvent: MotionEvent,
    ): Boolean {
        val inlineList = content.listViewport
        val spotlightWindowLocation = content.spotlightWindowLocation
        val spotlightWindowTransform = content.spotlightWindowTransform
        // Pointer sources read the vertical scroll axis and rotary encoders read AXIS_SCROLL;
        // other sources give null and are declined.
        val axis = when {
            motionEvent.isFromSource(InputDevice.SOURCE_CLASS_POINTER) -> MotionEvent.AXIS_VSCROLL
            motionEvent.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER) -> MotionEvent.AXIS_SCROLL
            else -> null
        }
        // Returning false leaves the event to normal dispatch, including scrolls whose value on
        // the chosen axis is zero.
        if (!content.inlineInfoActive || inlineList == null || motionEvent.actionMasked != MotionEvent.ACTION_SCROLL ||
            axis == null || motionEvent.getAxisValue(axis) == 0f
        ) {
            return false
        }
        val inverse = content.spotlightMotionTransform
        nativeViewMatrixToWindow(spotlightWindowTransform, inlineList, spotlightWindowLocation)
        // If the list's view-to-window matrix cannot be inverted, the event is consumed and not
        // forwarded.
        if (!spotlightWindowTransform.invert(inverse)) {
            return true
        }
        nativeViewMatrixToWindow(spotlightWindowTransform, view, spotlightWindowLocation)
        val invalidated = inverse
        // inverse × viewToWindow maps view-local points into list-local points. With no scaling, a
        // view at window y 100 and a list at y 40, view y 10 becomes list y 70.
        invalidated.preConcat(spotlightWindowTransform)
        // A copy is transformed, so the original event is untouched, and the copy is recycled even
        // if dispatch throws.
        val event = MotionEvent.obtain(motionEvent)
        try {
            event.transform(invalidated)
            inlineList.dispatchGenericMotionEvent(event)
        } finally {
            event.recycle()
        }
        return true
    }
}
