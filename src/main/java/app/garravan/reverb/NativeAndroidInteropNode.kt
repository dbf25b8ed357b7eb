/*
 * Bridges phase-based pointer dispatch to a plain Android View. bindMotion stores the root
 * MotionEvent, coordinates and pointer mask. localMotion lazily derives a local-coordinate copy
 * and keeps it until the next bind. dispatch exposes the current event while
 * NativeAndroidInteropDispatch decides whether to send that copy or an empty cancel. The view's
 * disallow-intercept requests flow into that dispatcher through a listener that close releases.
 */
package app.garravan.reverb

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeAndroidInteropDispatch
import garravan.ui.input.phase.NativePointerCoordinates

class NativeAndroidInteropNode(
    override val view: View,
    requests: NativeAndroidInteropRequests,
    onUpdateState: (blocked: Boolean) -> Unit,
) : NativeViewPhasePointerNode, AutoCloseable {
    private val requestLease: NativeAndroidInteropRequestsLease
    private var rootEvent: MotionEvent? = null
    private var transform: NativePointerCoordinates? = null
    private var localEvent: MotionEvent? = null
    private var pointerMask = 0
    private var currentEvent: NativeDragPointerEvent? = null
    private var closed = false
    /**
     * updatePolicy uses checkNotNull(currentEvent), so it only works while dispatch is running and
     * throws IllegalStateException otherwise.
     */
    private val state = NativeAndroidInteropDispatch(
        dispatch = ::dispatchLocal,
        dispatchEmptyCancel = ::dispatchEmptyCancel,
        updatePolicy = { blocked ->
            checkNotNull(currentEvent).dispatchState.suppressMovementConsumption = blocked
            onUpdateState(blocked)
        },
    )

    init {
        val listener: (Boolean) -> Unit = { blocked -> state.disallowIntercept = blocked }
        requests.listener = listener
        requestLease = NativeAndroidInteropRequestsLease(requests, listener)
    }

    // Pointer subset of the bound root event in local coordinates, built once per bound motion.
    private fun localMotion(): MotionEvent =
        localEvent ?: checkNotNull(rootEvent).nativePointerSubset(pointerMask).also { event ->
            event.transform(checkNotNull(transform).rootToLocal)
            localEvent = event
        }

    override fun bindMotion(root: MotionEvent?, coordinates: NativePointerCoordinates?, mask: Int) {
        // The old local copy is recycled and the cache cleared, so the next localMotion rebuilds
        // from the new root.
        localEvent?.recycle()
        localEvent = null
        rootEvent = root
        transform = coordinates
        pointerMask = mask
    }

    override val shareWithSiblings: Boolean = true

    override val attached: Boolean get() = !closed && view.isAttachedToWindow

    override fun cancel() {
        state.close()
    }

    override fun dispatch(event: NativeDragPointerEvent, phase: NativePointerPass) {
        // Saving and restoring the previous event lets nested dispatch calls hand back the outer
        // event, even when they throw.
        val previousEvent = currentEvent
        currentEvent = event
        try {
            // The last argument is true only when the local subset's masked action is ACTION_DOWN.
            state.dispatch(event, phase, localMotion().actionMasked == MotionEvent.ACTION_DOWN)
        } finally {
            currentEvent = previousEvent
        }
    }

    override fun close() {
        // Repeated close calls return here and do nothing.
        if (closed) return
        closed = true
        // The finally block releases the lease and unbinds the motion, recycling the local copy,
        // even if state.close throws.
        try {
            state.close()
        } finally {
            requestLease.close()
            bindMotion(null, null, 0)
        }
    }

    private fun dispatchLocal(cancel: Boolean): Boolean {
        val event = localMotion()
        // The original action is saved so that a cancel override is undone afterwards. The cached
        // copy can then be dispatched again within the same motion.
        val action = event.action
        if (cancel) event.action = MotionEvent.ACTION_CANCEL
        return try {
            // Touch actions go to dispatchTouchEvent; others, such as ACTION_HOVER_MOVE, go to
            // dispatchGenericMotionEvent.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP,
                -> view.dispatchTouchEvent(event)
                else -> view.dispatchGenericMotionEvent(event)
            }
        } finally {
            event.action = action
        }
    }

    // Sends a synthetic cancel event with no pointers to the view.
    private fun dispatchEmptyCancel() {
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
        event.source = InputDevice.SOURCE_UNKNOWN
        try {
            // The masked action here is always ACTION_CANCEL, so the touch branch is taken.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_OUTSIDE,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP,
                -> view.dispatchTouchEvent(event)
                else -> view.dispatchGenericMotionEvent(event)
            }
        } finally {
            // The event was obtained here, so it is recycled here after dispatch.
            event.recycle()
        }
    }
}
