/*
 * Contract for a view-backed node that pointer dispatch feeds with drag events per pass and can
 * cancel; bindMotion is optional, and a node counts as attached only while its view is attached to
 * a window.
 */
package garravan.ui.input.phase

import android.view.MotionEvent
import android.view.View
import app.garravan.reverb.NativePointerPass
import app.garravan.reverb.NativeDragPointerEvent

interface NativeViewPhasePointerNode {
    fun bindMotion(motionEvent: MotionEvent?, nativePointerCoordinates: NativePointerCoordinates?, n: Int) {
    }

    fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass)

    fun cancel()

    val view: View

    val attached: Boolean
        get() = view.isAttachedToWindow

    val shareWithSiblings: Boolean
        get() = false
}

/** The input nodes that layouts list are phase pointer nodes. */
typealias NativeInputNode = NativeViewPhasePointerNode
