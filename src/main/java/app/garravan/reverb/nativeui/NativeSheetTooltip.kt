/*
 * Shows a tooltip popup for a drag-handle view. A pointer node watches pointers of type 1 or 3 for
 * a long press, and hover, focus and accessibility calls request the tooltip too. Every request
 * goes through show, which holds the shared nativeTooltipMutex at a given priority and suspends
 * until the wait is cancelled or 1.5 s pass. target sets spring targets for scale and fade,
 * creates the window when it should exist, and runs a frame loop that applies the animated values
 * to the bubble. retire and close tear down this state and keep going past failures.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativePlainTooltipWindow

import android.view.View
import android.view.ViewConfiguration

import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

import kotlin.math.roundToLong

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import garravan.ui.foundation.MutatorMutex

// Runs [block]; the first failure is kept and later ones are added to it as suppressed.
private inline fun collectFailure(failure: Throwable?, block: () -> Unit): Throwable? {
    try {
        block()
    } catch (thrown: Throwable) {
        if (failure == null) return thrown
        // Throwable.addSuppressed rejects the throwable itself, so a repeat of the same failure is
        // skipped.
        if (thrown !== failure) failure.addSuppressed(thrown)
    }
    return failure
}

class NativeSheetTooltip(
    private val anchor: NativeSheetDragHandle,
    internal var environment: ReverbViewEnvironment,
    private val runtime: NativeAboutWindowRuntime,
    private val description: String,
) : AutoCloseable {
    internal var disposed = false

    /**
     * Child of the runtime scope's job, so cancelling the runtime also stops this tooltip.
     * Cancelling nodeJob stops only this tooltip's coroutines, and one failing child does not
     * cancel the others.
     */
    private val nodeJob = SupervisorJob(runtime.scope.coroutineContext[Job])
    private val scope = CoroutineScope(runtime.scope.coroutineContext + nodeJob)

    /**
     * The retiring flag stops re-entry, and it makes target skip window creation while teardown
     * runs. Fields are cleared before anything is cancelled, so callbacks that run during
     * cancellation see empty state. Each step runs even if an earlier one throws.
     */
    internal fun retire() {
        if (retiring) return
        retiring = true
        try {
            val timeout = timer; timer = null
            val awaitingPopup = continuation; continuation = null
            val existingPopup = popup; popup = null
            val existingAnimation = animation; animation = null
            awaiting = false; longPressed = false
            var failure = collectFailure(null) { timeout?.cancel() }
            failure = collectFailure(failure) { held.value = false }
            failure = collectFailure(failure) { awaitingPopup?.cancel() }
            failure = collectFailure(failure) { existingPopup?.close() }
            failure = collectFailure(failure) { existingAnimation?.cancel() }
            if (failure != null) throw failure
        } finally {
            retiring = false
        }
    }

    override fun close() {
        if (disposed) return
        // Set before teardown, so any later target call does nothing.
        disposed = true
        var failure = collectFailure(null) { retire() }
        failure = collectFailure(failure) { nodeJob.cancel() }
        if (failure != null) throw failure
    }

    private val motion = NativeSheetTooltipMotion()
    /**
     * Replaced with a new flow on each press, so a long-press coroutine waits only on the flow it
     * captured.
     */
    private var held = MutableStateFlow(false)
    private var awaiting = false
    /**
     * True only between the INITIAL and FINAL passes of the down event that began the gesture.
     * This stops handlers that consume that down in a later pass from ending the gesture at once.
     */
    private var firstDown = false
    private var longPressed = false
    private var timer: Job? = null
    internal var popup: NativePlainTooltipWindow? = null
    private var animation: Job? = null
    private var continuation: CancellableContinuation<Unit>? = null
    private var retiring = false

    val pointerNode = object : NativeViewPhasePointerNode {
        override val view: View get() = anchor

        override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
            val pointers = event.changes
            if (pointers.isEmpty()) return
            when (pass) {
                NativePointerPass.INITIAL -> {
                    firstDown = false
                    if (awaiting) {
                        when {
                            // A release with no consumption ends the gesture. After a long press,
                            // the first pointer is consumed so that later handlers see the release
                            // as used.
                            pointers.all { it.changedToUp && !it.consumption.consumed } -> {
                                if (longPressed) pointers.first().consume()
                                finishGesture()
                            }
                            // The gesture also ends if any pointer is consumed or moves outside
                            // the padded bounds.
                            !pointers.all { pointer ->
                                if (pointer.consumption.consumed) return@all false
                                val position = pointer.position
                                val point = pointer.type
                                val bounds = anchor
                                // Type 1 pointers get the hit area padded to at least 48dp.
                                val touch = 48f * environment.textDensity.density
                                val horizontal =
                                    if (point == 1) {
                                        maxOf(0f, touch - bounds.width) * 0.5f
                                    } else {
                                        0f
                                    }
                                val vertical =
                                    if (point == 1) {
                                        maxOf(0f, touch - bounds.height) * 0.5f
                                    } else {
                                        0f
                                    }
                                // position packs the x float's bits in the high 32 bits and the y
                                // float's bits in the low 32 bits.
                                val x = Float.fromBits((position shr 32).toInt())
                                val y = Float.fromBits((position and 0xffffffffL).toInt())
                                !(x < -horizontal ||
                                    x > bounds.width + horizontal ||
                                    y < -vertical ||
                                    y > bounds.height + vertical)
                            } -> {
                                finishGesture()
                            }
                        }
                        return
                    }
                    // A gesture starts only when every pointer has just gone down and none of them
                    // is consumed.
                    if (pointers.any { !it.changedToDown || it.consumption.consumed }) return
                    val hovering = pointers.first().type
                    if (hovering == 1 || hovering == 3) {
                        awaiting = true
                        firstDown = true
                        longPressed = false
                        val pressed = MutableStateFlow(true).also { held = it }
                        // After the system long-press timeout, the timer shows the tooltip if the
                        // gesture is still active. The launch is undispatched, so show starts at
                        // once. When show ends and the tooltip still exists, the tooltip is
                        // dismissed once the captured press flow turns false.
                        timer = scope.launch {
                            delay(ViewConfiguration.getLongPressTimeout().toLong())
                            if (!awaiting) return@launch
                            longPressed = true
                            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                try {
                                    show(MutatePriority.PreventUserInput)
                                } finally {
                                    if (motion.shouldExist)
                                        dismissNativeTooltipAfterRelease(pressed) { dismiss() }
                                }
                            }
                        }
                    }
                }
                NativePointerPass.FINAL -> {
                    // A consumption by any handler during a later event abandons the press.
                    if (awaiting && !firstDown && pointers.any {
                            it.consumption.consumed
                        }
                    ) finishGesture()
                }
                else -> Unit
            }
        }

        override fun cancel() = finishGesture()
    }

    /**
     * Does not hide a tooltip that is already shown. Setting held to false lets
     * dismissNativeTooltipAfterRelease continue.
     */
    private fun finishGesture() {
        val timeout = timer; timer = null
        awaiting = false
        longPressed = false
        var failure = collectFailure(null) { timeout?.cancel() }
        failure = collectFailure(failure) { held.value = false }
        if (failure != null) throw failure
    }

    suspend fun show(priority: MutatePriority) {
        nativeTooltipMutex.mutate(priority) {
            try {
                // The continuation is stored only so that retire can cancel it. The code here
                // never resumes it, so the wait ends by the 1500 ms timeout or by cancellation.
                withTimeout(1_500) {
                    suspendCancellableCoroutine<Unit> { cont ->
                        continuation = cont
                        target(true)
                    }
                }
            } finally {
                // PreventUserInput callers hide the tooltip themselves, either after release or on
                // focus loss.
                if (priority != MutatePriority.PreventUserInput) target(false)
            }
        }
    }

    fun dismiss() {
        target(false)
    }

    fun focusChanged(focused: Boolean) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            if (focused) show(MutatePriority.PreventUserInput)
            // On focus loss, hides the tooltip only if it still exists.
            if (motion.shouldExist && !focused) target(false)
        }
    }

    fun hover() {
        // UserInput priority, so the finally block in show hides the tooltip after the wait.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { show(MutatePriority.UserInput) }
    }

    fun showFromAccessibility() {
        scope.launch { show(MutatePriority.Default) }
    }

    fun target(target: Boolean) {
        if (disposed) return
        if (motion.target != target) {
            // If a transition was still running, current snaps to the old target before the
            // springs are retargeted from motion.playTime.
            if (motion.current != motion.target) {
                motion.current = motion.target
            }
            motion.target = target
            motion.scale.target(if (target) 1f else 0.8f, spring(0.9f, 1400f), motion.playTime, false)
            motion.fade.target(if (target) 1f else 0f, spring(1f, 3800f), motion.playTime, false)
        }
        // During retire, only the spring targets change.
        if (retiring) return
        if (motion.shouldExist && popup == null) {
            // No window is created while the anchor is detached, so no frame loop starts.
            if (anchor.isAttachedToWindow) {
                val window = NativePlainTooltipWindow(anchor, environment, description, ::dismiss)
                popup = window
                try {
                    window.show()
                } catch (failure: Throwable) {
                    // The field is reset only if nothing else has replaced it during show.
                    if (popup === window) popup = null
                    throw failure
                }
            }
        }
        // There is at most one frame loop. It starts lazily so the completion handler is
        // registered first. That handler clears the field only if the field still holds this job.
        if (animation == null && popup != null) {
            val coroutine = scope.launch(start = CoroutineStart.LAZY) {
                while (isActive) {
                    // The loop ends once the popup has been cleared, for example by the close
                    // below.
                    popup ?: break
                    runtime.frames.withFrameNanos { now ->
                        val scaleScale = reverbAnimatorDurationScale(anchor.context)
                        val scale = motion.scale
                        val fade = motion.fade
                        if (scale.running || fade.running) {
                            // origin is fixed at the first frame of a run. Example: 32,000,000 ns
                            // elapsed with duration scale 2 gives a playTime of 16,000,000. With
                            // scale 0, playTime stays unchanged.
                            val time = motion.origin ?: now.also { motion.origin = it }
                            if (scaleScale != 0f) {
                                motion.playTime = ((now - time).toDouble() / scaleScale).roundToLong()
                            }
                            scale.frame(motion.playTime, scaleScale == 0f)
                            fade.frame(motion.playTime, scaleScale == 0f)
                            // When both springs settle, the timing resets so the next transition
                            // measures from its own first frame.
                            if (!scale.running && !fade.running) {
                                motion.current = motion.target
                                motion.origin = null
                                motion.playTime = 0L
                            }
                        }
                        popup?.let { window ->
                            val scaleValue = scale.value
                            val fadeValue = fade.value
                            window.position()
                            val bubble = window.bubble
                            bubble.scaleX = scaleValue
                            bubble.scaleY = scaleValue
                            // The bubble stays invisible until the window is positioned and the
                            // anchor is attached.
                            bubble.alpha =
                                if (window.positioned && window.anchor.isAttachedToWindow) fadeValue else 0f
                        }
                        if (!motion.shouldExist) {
                            // The popup field is cleared before close, so re-entrant calls do not
                            // see a closing window.
                            val closing = popup
                            popup = null
                            closing?.close()
                        }
                    }
                }
            }
            animation = coroutine
            coroutine.invokeOnCompletion { if (animation === coroutine) animation = null }
            coroutine.start()
        }
    }
}

/**
 * Top-level, so requests from every tooltip instance go through this one mutex.
 */
internal val nativeTooltipMutex = MutatorMutex()

internal suspend fun dismissNativeTooltipAfterRelease(
    isPressed: StateFlow<Boolean>,
    dismiss: () -> Unit,
) {
    // Suspends until the flow holds false (at once if it already does), then calls dismiss.
    isPressed.first { !it }
    dismiss()
}
