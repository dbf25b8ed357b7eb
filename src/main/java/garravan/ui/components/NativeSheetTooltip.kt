/*
 * Suspends until the flow reports true, returning at once if it already does, then calls onDismiss
 * exactly once.
 */
package garravan.ui.components

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import garravan.ui.foundation.MutatorMutex
import android.view.HapticFeedbackConstants
import android.view.View
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.graphics.Matrix

val nativeTooltipMutex = MutatorMutex()

suspend fun dismissNativeTooltipAfterRelease(
    isRestingAtEnd: StateFlow<Boolean>,
    onDismiss: () -> Unit,
) {
    isRestingAtEnd.first { it }
    onDismiss()
}

/*
 * Shows a tooltip window for a drag-handle anchor in response to hover, tap and long press,
 * animating its scale and alpha. Pointer events reach pointer through pointerNode; a press starts
 * a long-press timer, and either that timer or a short release calls show. show holds the shared
 * tooltip mutex, expands the transition and waits up to 1500 ms before collapsing it. target
 * drives the springs, adds the window once the transition reports it should exist, and keeps a
 * single frame job running. close retires the timer, the suspended show, the window and the frame
 * job once, then cancels every coroutine started here.
 */
class NativeSheetTooltip(
    internal val anchor: NativeSheetDragHandle,
    private var style: NativeActionSheetStyle,
    private val runtime: NativeModalWindowRuntime,
    private val description: String,
) : AutoCloseable {
    /**
     * A supervisor child of the runtime's job, so one failing launch does not cancel its siblings,
     * and close can stop all of them without cancelling the runtime scope.
     */
    private val nodeJob = SupervisorJob(runtime.scope.coroutineContext[Job])
    private val scope = CoroutineScope(runtime.scope.coroutineContext + nodeJob)
    internal val motion = NativeMenuTransition(NativeAnchoredMenuMotionStyle.Default)
    private val held = MutableStateFlow(false)
    val pointerNode = PointerInputModifierNode(anchor) { event, type, timeoutMillis ->
        pointer(event, type, timeoutMillis)
    }
    private var timer: Job? = null
    /**
     * Holds the suspended show so retire can cancel it; otherwise show ends when its timeout
     * fires.
     */
    private var continuation: CancellableContinuation<Unit>? = null
    internal var popup: NativePlainTooltipWindow? = null
    private var disposed = false
    private var firstDown = false
    private var longPressed = false
    private var awaiting = false
    private var animation: Job? = null
    private var retiring = false

    /**
     * disposed makes this idempotent. An error from retire is kept so nodeJob is still cancelled;
     * the first error is thrown and later ones are suppressed into it.
     */
    override fun close() {
        if (disposed) return
        disposed = true
        var failure: Throwable? = null
        try {
            retire()
        } catch (t: Throwable) {
            failure = t
        }
        try {
            nodeJob.cancel()
        } catch (t: Throwable) {
            if (failure == null) failure = t else failure.addSuppressed(t)
        }
        if (failure != null) throw failure
    }

    private fun pointer(event: PointerEvent, type: PointerInputEventType, timeoutMillis: Long) {
        if (disposed) return
        event.changes.forEach { change ->
            when {
                type == PointerInputEventType.Enter && change.isPrimary && change.target is View -> { firstDown = false; target(true) }
                // A press resets the gesture flags and replaces any pending timer. If no release
                // or cancel clears awaiting within timeoutMillis, the press counts as long, held
                // becomes true and the tooltip shows at UserInput priority.
                type == PointerInputEventType.Press && (change.isPrimary || change.type == PointerType.Touch) -> { firstDown = true; awaiting = true; longPressed = false; timer?.cancel(); timer = scope.launch { delay(timeoutMillis); if (awaiting) { longPressed = true; held.value = true; show(MutatePriority.UserInput) } } }
                type == PointerInputEventType.Release && awaiting -> {
                    // Read before finishGesture clears it. A long press only gets haptic feedback
                    // because its timer already showed the tooltip, while a short tap launches
                    // show at Default priority.
                    val wasLong = longPressed
                    if (wasLong) timer = null
                    finishGesture()
                    if (wasLong) anchor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    else { firstDown = true; scope.launch { show(MutatePriority.Default) } }
                }
                // Collapses only after a plain Enter, when firstDown is false. After a press or
                // tap, firstDown is true and the tooltip is left to show's timeout.
                type == PointerInputEventType.Exit -> if (!firstDown) { longPressed = false; target(false) }
                type == PointerInputEventType.Cancel -> { firstDown = false; finishGesture(); target(false) }
            }
        }
    }

    private fun finishGesture() {
        // The timer field is cleared before cancelling. Errors from cancel and from the held
        // update are combined the same way as in close.
        val operation = timer
        timer = null
        awaiting = false
        longPressed = false
        var failure: Throwable? = null
        try {
            operation?.cancel()
        } catch (t: Throwable) {
            failure = t
        }
        try {
            held.value = false
        } catch (t: Throwable) {
            if (failure == null) failure = t else failure.addSuppressed(t)
        }
        if (failure != null) throw failure
    }

    internal suspend fun show(priority: MutatePriority) {
        nativeTooltipMutex.mutate(priority) {
            try {
                withTimeout(1500L) {
                    // Nothing here resumes this continuation, so withTimeout cancels it after 1500
                    // ms. For example, a tap keeps the tooltip expanded for 1.5 s, and then the
                    // finally block collapses it unless the priority is PreventUserInput.
                    suspendCancellableCoroutine<Unit> { resume ->
                        continuation = resume
                        target(true)
                    }
                }
            } finally {
                if (priority != MutatePriority.PreventUserInput) target(false)
            }
        }
    }

    internal fun target(expanded: Boolean) {
        if (disposed) return
        val currentExpanded = motion.currentExpanded
        // The springs are retargeted only on a real change of state. targetExpanded is first
        // synced to the old state, and expanded aims at scale 1 and alpha 1, collapsed at 0.8 and
        // 0.
        if (currentExpanded != expanded) {
            if (motion.targetExpanded != currentExpanded) motion.targetExpanded = currentExpanded
            motion.currentExpanded = expanded
            // The default menu motion springs: scale (0.9, 1400) and alpha (1, 3800).
            motion.scaleChild.retarget(if (expanded) 1f else 0.8f, motion.playTime)
            motion.alphaChild.retarget(if (expanded) 1f else 0f, motion.playTime)
        }
        // retire has just nulled popup and animation, so calls made during retire must not
        // recreate them.
        if (retiring) return
        if (motion.shouldExist && popup == null && anchor.isAttachedToWindow) {
            val popup = NativePlainTooltipWindow(
                anchor = anchor,
                style = style,
                text = description,
                dismiss = ::dismiss,
            )
            this.popup = popup
            try {
                // The first frame is applied before addView, so the window appears at the current
                // scale and alpha.
                popup.frame(
                    scale = motion.scaleChild.value.toFloat(),
                    alpha = motion.alphaChild.value.toFloat(),
                )
                popup.show()
            } catch (failure: Throwable) {
                // The field is cleared only if it still points at this window.
                if (this.popup === popup) this.popup = null
                throw failure
            }
        }
        if (animation == null && popup != null) {
            Matrix.readCachedAnimatorDurationScale(anchor.context)
            // Starting lazily lets animation and the completion handler be registered before the
            // body runs. The handler clears the field only if a newer job has not replaced it.
            val operation = scope.launch(start = CoroutineStart.LAZY) {
                motion.animate {
                    popup?.frame(motion.scaleChild.value.toFloat(), motion.alphaChild.value.toFloat())
                }
            }
            animation = operation
            operation.invokeOnCompletion {
                if (animation === operation) animation = null
            }
            operation.start()
        }
    }

    internal fun dismiss() {
        target(false)
    }

    private fun retire() {
        // Fields are copied and nulled before anything is cancelled, so re-entrant target calls
        // see no window or job to reuse. Each cancel or close step runs even if an earlier one
        // throws, and retiring is always reset.
        if (retiring) return
        retiring = true
        val operation = timer
        timer = null
        val suspended = continuation
        continuation = null
        val window = popup
        popup = null
        val frames = animation
        animation = null
        awaiting = false
        longPressed = false
        try {
            var failure: Throwable? = null
            try {
                operation?.cancel()
            } catch (t: Throwable) {
                failure = t
            }
            try {
                held.value = false
            } catch (t: Throwable) {
                if (failure == null) failure = t else failure.addSuppressed(t)
            }
            try {
                suspended?.cancel()
            } catch (t: Throwable) {
                if (failure == null) failure = t else failure.addSuppressed(t)
            }
            try {
                window?.close()
            } catch (t: Throwable) {
                if (failure == null) failure = t else failure.addSuppressed(t)
            }
            try {
                frames?.cancel()
            } catch (t: Throwable) {
                if (failure == null) failure = t else failure.addSuppressed(t)
            }
            if (failure != null) throw failure
        } finally {
            retiring = false
        }
    }
}
