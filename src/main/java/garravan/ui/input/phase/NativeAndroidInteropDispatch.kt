/*
 * Decides, pass by pass, which pointer events go on to an Android view inside the phase tree. A
 * press, a release, or an initial event nobody has consumed is sent on the initial pass; an event
 * that skipped it gets a cancel on the final pass. Once a change is consumed elsewhere the view is
 * cancelled and gets nothing more until every pointer is up. While the view's children disallow
 * intercepting, the view keeps every event and the changes it handles are consumed. close cancels
 * a view caught mid-gesture and starts over.
 */
package garravan.ui.input.phase

import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass

class NativeAndroidInteropDispatch(
    private val dispatch: (Boolean) -> Boolean,
    private val dispatchEmptyCancel: () -> Unit,
    private val updatePolicy: (Boolean) -> Unit,
) {
    /** Tracks whether the interop gate is dispatching, not dispatching, or unknown. */
    enum class State {
        UNKNOWN,
        DISPATCHING,
        NOT_DISPATCHING,
    }

    var disallowIntercept = false
    private var state = State.UNKNOWN
    private var initialEvent: NativeDragPointerEvent? = null

    fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass, down: Boolean) {
        val changes = event.changes as List<app.garravan.reverb.NativeDragPointerChange>
        val initial = changes.none { it.changedToDown || it.changedToUp }
        val sends = disallowIntercept || !initial || changes.none { it.consumption.consumed }
        if (state != State.NOT_DISPATCHING) {
            if (pass == NativePointerPass.INITIAL && sends) {
                initialEvent = event
                toView(changes, !initial || disallowIntercept, down)
            }
            if (pass == NativePointerPass.MAIN && initial && event === initialEvent && disallowIntercept) {
                changes.forEach { it.consume() }
            }
            if (pass == NativePointerPass.FINAL && !sends && event !== initialEvent) {
                toView(changes, true, down)
            }
        }
        if (pass == NativePointerPass.FINAL) {
            if (changes.all { it.changedToUp }) {
                state = State.UNKNOWN
                disallowIntercept = false
                initialEvent = null
            }
            if (event === initialEvent && initial) {
                if (changes.any { it.consumption.consumed } && !disallowIntercept) {
                    if (state == State.DISPATCHING) dispatch(true)
                    state = State.NOT_DISPATCHING
                    return
                }
                changes.forEach { it.consume() }
            }
        }
    }

    private fun toView(changes: List<app.garravan.reverb.NativeDragPointerChange>, consumeHandled: Boolean, down: Boolean) {
        if (changes.any { it.consumption.consumed }) {
            if (state == State.DISPATCHING) dispatch(true)
            state = State.NOT_DISPATCHING
            return
        }
        val handled = dispatch(false)
        // Only a press decides whether the view takes the gesture.
        if (down) state = if (handled) State.DISPATCHING else State.NOT_DISPATCHING
        if (state == State.DISPATCHING) {
            if (consumeHandled) changes.forEach { it.consume() }
            updatePolicy(!disallowIntercept)
        }
    }

    fun close() {
        try {
            if (state == State.DISPATCHING) dispatchEmptyCancel()
        } finally {
            state = State.UNKNOWN
            disallowIntercept = false
            initialEvent = null
        }
    }
}
