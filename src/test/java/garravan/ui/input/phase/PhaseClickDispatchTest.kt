/*
 * A tap on a view reaches its click callback through the phase pointer root: the root hit tests
 * the layout, dispatches the passes to the click phase node, and the node feeds the view's click
 * controller.
 */
package garravan.ui.input.phase

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativePressToken
import garravan.ui.interaction.view.NativeStateToken
import garravan.ui.interaction.view.ViewClickController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The test builds the real root, node and controller, then sends a down and an up at the centre of
 * a 100×100 view.
 */
@RunWith(RobolectricTestRunner::class)
class PhaseClickDispatchTest {
    @Test
    fun tapInsideTheViewClicksItOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val target = View(activity)
        var clicks = 0
        // The environment admits every down and reports no input root and no interested parent.
        // Its minimum touch size is zero, so the hit area is the view's own bounds. The indication
        // callbacks do nothing, so only the click count is observed.
        val controller = ViewClickController(
            target,
            object : NativeClickEnvironment {
                override fun admitDown(event: MotionEvent) = true
                override val nativeInputRoot: View? = null
                override fun interestedParent(parentEvent: MotionEvent) = false
                override val minimumTouchWidthPx = 0f
                override val minimumTouchHeightPx = 0f
                override fun longPressOwnershipChanged(isLongPressOwned: Boolean) {}
            },
            object : NativeClickIndication {
                override fun press(press: NativePressToken) {}
                override fun release(press: NativePressToken) {}
                override fun cancel(press: NativePressToken) {}
                override fun stateEnter(token: NativeStateToken) {}
                override fun stateExit(token: NativeStateToken) {}
            },
        )
        // The controller is marked attached before it is bound. The bound callback is what the
        // test counts.
        controller.attached = true
        controller.bind(NativeClickBinding(target, true, { clicks++ }))
        val node = NativeClickPhaseNode(target, ViewClickPhaseEndpoint(controller)) { false }
        // The coordinates need the root, but the root is built from the coordinates. The lambda
        // reads root only during dispatch, after it has been assigned.
        lateinit var root: NativeNestedPointerRoot
        val coordinates = NativeWindowPointerCoordinates { root }
        // The layout reports the target's real laid-out state and size and accepts any point
        // inside it. It has no children and holds the single node, so a hit test can only reach
        // that node.
        val layout = object : NativeViewPointerHitLayout {
            override val placed get() = target.isLaidOut
            override val size get() = Size(target.width.toFloat(), target.height.toFloat())
            override fun withinLayerBounds(local: Offset) = true
            // The screen point goes through the window coordinates of the target as a packed long
            // and is wrapped back into an Offset.
            override fun screenToLocal(screen: Offset) = Offset(coordinates.coordinates(target).local_hQBYu9c(screen.packedValue))
            override val childrenInHitOrder = emptyList<NativeViewPointerHitLayout>()
            override val nodes = listOf<NativeViewPhasePointerNode>(node)
        }
        root = object : NativeNestedPointerRoot(activity, coordinates, layout) {}
        // 100×100 layout params put the touch point (50, 50) well inside the view.
        root.addView(target, ViewGroup.LayoutParams(100, 100))
        activity.setContentView(root)
        // Idling the main looper runs the layout pass. This gives the target its size, and placed
        // becomes true before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle()

        // The arguments are obtain(downTime, eventTime, action, x, y, metaState). The down and the
        // up share one point and are 10 ms apart.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50f, 50f, 0))
        // A second idle runs anything posted to the main looper before the count is read.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one click shows the tap was delivered once, not per pass.
        assertEquals(1, clicks)
    }
}
