/*
 * Turns horizontal drags on the home body into a card flip between the ONE_SHOT and LOOPING
 * buffers, and reports a completed swipe through selectBuffer. The drag detector's callbacks fill
 * the shared ReverbHomeBufferMotion as a gesture runs. The frame loop then animates
 * motion.progress to 0 or 1 and settles the result at either end. render reads that same motion
 * state on every change and rebinds the view with the buffer to show and a flip frame. Every entry
 * point returns early once close has run.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.home.ReverbHomeBufferMotion

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.view.MotionEvent
import android.graphics.RectF
import android.view.View
import android.view.ViewConfiguration
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import app.garravan.reverb.NativeHomeHorizontalDrag
import app.garravan.reverb.NativePagerTouchRoot
import app.garravan.reverb.ReverbService
import app.garravan.reverb.nativeHomeSwipeSurface
import app.garravan.reverb.nativeMinimumTouchDistance
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.reverb.home.ReverbHomeBodyState
import garravan.ui.reverb.home.ReverbHomeActions

class ReverbHomeBodyOwner(
    context: Context,
    environment: ReverbViewEnvironment,
    state: ReverbHomeBodyState,
    pointerBuffer: ReverbService.BufferSlot,
    actions: ReverbHomeActions,
    scope: CoroutineScope,
    private val nativeInputRoot: () -> View,
    bodyBinding: (View, RectF, View) -> Unit,
) : AutoCloseable {
    /**
     * Shared by the detector callbacks, the frame loop, render and cancelHomeDrag; they all read
     * and write its fields directly.
     */
    internal val motion = ReverbHomeBufferMotion(pointerBuffer)
    private var state = state
    internal var actions = actions
    private var environment = environment
    /**
     * pointerBuffer and pointerSaving hold the buffer and saving flag from the last render, so
     * render can tell when either changed under a running drag.
     */
    private var pointerBuffer = pointerBuffer
    private var pointerSaving = state.saving
    internal var closed = false

    /**
     * The first lambda reads the platform touch slop in pixels each time it is called, so the
     * value follows the current configuration.
     */
    private val detector: NativeHomeHorizontalDrag =
        NativeHomeHorizontalDrag(
            { ViewConfiguration.get(context).scaledTouchSlop.toFloat() },
            { _: Offset ->
                motion.dragPixels = 0f
                // If a gesture starts while saving or while an earlier flip still has a target,
                // dragging stays false. Later moves then only re-render, because applyDragProgress
                // ignores them.
                if (!motion.saving && motion.target == null) {
                    // A drag always heads for the buffer that is not shown.
                    motion.dragging = true
                    motion.dragProgress = 0f
                    motion.progressTarget = 0f
                    motion.pendingCommit = null
                    motion.target = if (motion.displayedBuffer == ReverbService.BufferSlot.ONE_SHOT) ReverbService.BufferSlot.LOOPING else ReverbService.BufferSlot.ONE_SHOT
                    // Snapping resets any leftover animation so the flip starts from rest.
                    motion.progress.snap(0f)
                }
                render()
            },
            ::applyDragProgress,
            {
                // The end callback only settles gestures whose start set dragging.
                if (motion.dragging) {
                    val pending = motion.target
                    // A drag past this share of the surface width commits the switch.
                    val shouldCommit =
                        pending != null && motion.dragProgress.coerceIn(0f, 1f) >= 0.16f
                    motion.dragging = false
                    if (shouldCommit) {
                        // pendingCommit tells the frame loop to call selectBuffer when the flip
                        // arrives at 1.
                        motion.pendingCommit = pending
                        motion.animateTo(1f, frames.durationScale)
                    } else if (motion.dragProgress <= 0.001f) {
                        motion.pendingCommit = null
                        motion.target = null
                        motion.progressTarget = 0f
                        motion.progress.snap(0f)
                    } else {
                        motion.pendingCommit = null
                        motion.animateTo(0f, frames.durationScale)
                    }
                }
                render()
                // animateTo only sets the animation going; the frame request is what makes the
                // frame loop advance it.
                requestFrame()
            },
            {
                render()
                requestFrame()
            },
        )

    /**
     * Each handler reads this.actions at call time, so the view reaches the bundle most recently
     * passed to update.
     */
    private val presentationActions =
        ReverbHomeActions(
            { buffer: ReverbService.BufferSlot -> this.actions.selectBuffer(buffer) },
            { buffer: ReverbService.BufferSlot -> this.actions.activateBuffer(buffer) },
            { buffer: ReverbService.BufferSlot -> this.actions.openBufferSettings(buffer) },
            { buffer: ReverbService.BufferSlot -> this.actions.exportFull(buffer) },
            { buffer: ReverbService.BufferSlot -> this.actions.exportCustom(buffer) },
            { buffer: ReverbService.BufferSlot -> this.actions.clearBuffer(buffer) },
            { this.actions.openLibrary() },
        )

    private val blobInput =
        object : NativeClickEnvironment {
            override val nativeInputRoot: View
                get() = this@ReverbHomeBodyOwner.nativeInputRoot()

            override val minimumTouchWidthPx: Float
                get() = this@ReverbHomeBodyOwner.environment.textDensity.density * 48f

            override val minimumTouchHeightPx: Float
                get() = minimumTouchWidthPx

            override fun interestedParent(event: MotionEvent): Boolean = false

            override fun admitDown(event: MotionEvent): Boolean {
                val target = view.blobInputView
                // Bounds are half-open: x must lie in [0, width) and y in [0, height) of the blob
                // view.
                val inside =
                    event.x >= 0f &&
                        event.y >= 0f &&
                        event.x < target.width &&
                        event.y < target.height
                return inside ||
                    event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER &&
                    abs(
                        nativeMinimumTouchDistance(
                            Offset(event.x, event.y),
                            Size(target.width.toFloat(), target.height.toFloat()),
                            Size(minimumTouchWidthPx, minimumTouchHeightPx),
                        ),
                    ) <=
                    Float.MAX_VALUE
            }

            override fun longPressOwnershipChanged(held: Boolean) = Unit
        }

    val view: ReverbHomeBodyView =
        ReverbHomeBodyView(
            context = context,
            environment = environment,
            nativeInputRoot = nativeInputRoot,
            blobInput = blobInput,
            animationScope = scope,
            blobSurface = { control ->
                nativeHomeSwipeSurface(context, control, control.nativeClickEndpoint, detector) {
                    this.environment.textDensity.density * 48f
                }
            },
            onBoundsChanged = bodyBinding,
        )
    private val frames: ViewFrameLoop =
        ViewFrameLoop(
            view = view,
            scope = scope,
            { motion.progress.running },
        ) { frameNanos, deltaMs ->
            motion.progress.frame(deltaMs, frameNanos)
            val committed =
                if (motion.progress.running || motion.dragging) {
                    null
                } else {
                    val pending = motion.target
                    if (pending == null) {
                        null
                    } else if (motion.progress.value >= 0.999f) {
                        val commit = motion.pendingCommit == pending
                        motion.displayedBuffer = pending
                        motion.pendingCommit = null
                        motion.target = null
                        motion.progressTarget = 0f
                        motion.dragProgress = 0f
                        motion.progress.snap(0f)
                        pending.takeIf { commit }
                    } else {
                        // Back at 0 with nothing driving it forward, the flip was abandoned.
                        // Clearing the target lets the next drag start, since the start callback
                        // requires target to be null.
                        if (
                            motion.progress.value <= 0.001f &&
                            motion.progressTarget <= 0f
                        ) {
                            motion.pendingCommit = null
                            motion.target = null
                            motion.dragProgress = 0f
                        }
                        null
                    }
                }
            // The view shows the new buffer before selectBuffer runs.
            render()
            committed?.let { slot -> this.actions.selectBuffer(slot) }
        }

    internal val attachment =
        object : View.OnAttachStateChangeListener {
            // Frames stop while detached, so a flip that was in progress needs a frame request to
            // resume.
            override fun onViewAttachedToWindow(target: View) {
                requestFrame()
            }

            override fun onViewDetachedFromWindow(target: View) {
                // Detaching also abandons any drag, because the gesture's end callback may never
                // arrive.
                frames.cancel()
                cancelHomeDrag(motion, detector, frames.durationScale)
            }
        }

    init {
        // Seeds the motion with the constructor's buffer and saving flag before the first render.
        motion.bind(pointerBuffer, pointerSaving, frames.durationScale)
        view.addOnAttachStateChangeListener(attachment)
        render()
    }

    fun render() {
        if (closed) return
        val displayedBuffer = motion.displayedBuffer
        val progress = motion.progress
        val saving = state.saving
        // If the displayed buffer or the saving flag changes from outside, an active drag is
        // abandoned rather than continued against stale content.
        if (displayedBuffer != pointerBuffer || saving != pointerSaving) {
            pointerBuffer = displayedBuffer
            pointerSaving = saving
            cancelHomeDrag(motion, detector, frames.durationScale)
        }
        val progressFraction = progress.value.coerceIn(0f, 1f)
        val renderState = state
        val destination = motion.target
        val receivingBuffer =
            if (destination != null && progressFraction >= 0.5f) {
                destination
            } else {
                displayedBuffer
            }
        val flipFrame =
            if (destination == null) {
                ReverbHomeBufferMotionKt.neutralHomeFlipFrame
            } else {
                val source = motion.displayedBuffer
                // A target equal to the displayed buffer produces no pull, and so no rotation.
                val basePull = if (source == destination) 0f else progress.value.coerceIn(0f, 1f)
                val direction =
                    when (destination) {
                        ReverbService.BufferSlot.ONE_SHOT -> 1f
                        ReverbService.BufferSlot.LOOPING -> -1f
                    }
                // With direction -1 toward LOOPING, basePull 0.25 gives -45°. At 0.5 the angle
                // jumps to +90°, then 0.75 gives +45°, and the card eases back to 0 with the new
                // face showing.
                val previewAngle =
                    if (basePull < 0.5f) {
                        direction * basePull * 180f
                    } else {
                        direction * (basePull - 1f) * 180f
                    }
                // arrival is 1 at either end and 0 at the halfway point. At progress 0.25 it is
                // 0.5, which gives a projection of 0.97, shrinking to 0.94 at the halfway point.
                val arrival = abs(progress.value.coerceIn(0f, 1f) * 2f - 1f)
                val constructedProjection = 0.94f + 0.06f * arrival
                ReverbHomeFlipFrame(previewAngle, constructedProjection, 0)
            }
        view.bind(
            body = renderState,
            selectedBuffer = receivingBuffer,
            homeFlip = flipFrame,
            handlers = presentationActions,
        )
    }

    fun requestFrame() {
        // After close, frame requests are dropped.
        if (!closed) frames.request()
    }

    // A new state and actions bundle from the content view; the selection goes to the motion.
    fun update(selectedBuffer: ReverbService.BufferSlot, state: ReverbHomeBodyState, actions: ReverbHomeActions) {
        if (closed) return
        this.state = state
        this.actions = actions
        motion.bind(selectedBuffer, state.saving, frames.durationScale)
        render()
        // A changed selection starts the flip, which runs on this body's frames.
        requestFrame()
    }

    fun updateEnvironment(environment: ReverbViewEnvironment) {
        if (closed) return
        // The touch-target getters read this field, so they pick up the new density from the next
        // event.
        this.environment = environment
        view.environment = environment
        render()
    }

    /**
     * Converts accumulated pixels into a 0..1 fraction of the surface width. From ONE_SHOT,
     * leftward motion counts: -100 px on a 400 px width gives 0.25. From LOOPING, rightward motion
     * counts. Motion the other way clamps to 0, and a surface with no width yields 0.
     */
    private fun applyDragProgress(delta: Float) {
        val width = view.swipeSurface.width.toFloat()
        if (motion.dragging) {
            motion.dragPixels += delta
            val fraction =
                if (width <= 0f) {
                    0f
                } else {
                    val pixels = motion.dragPixels
                    val unsigned =
                        when (motion.displayedBuffer) {
                            ReverbService.BufferSlot.ONE_SHOT -> -pixels
                            ReverbService.BufferSlot.LOOPING -> pixels
                        } / width
                    unsigned.coerceIn(0f, 1f)
                }
            motion.dragProgress = fraction
            motion.progress.snap(fraction)
        }
        // Renders even for moves that are ignored, so the view stays current.
        render()
    }

    override fun close() {
        if (closed) return
        // Setting closed first makes the render and requestFrame calls triggered by the teardown
        // steps below return at once.
        closed = true
        frames.cancel()
        view.removeOnAttachStateChangeListener(attachment)
        (view.swipeSurface as NativePagerTouchRoot).cancelPointerInput()
        cancelHomeDrag(motion, detector, frames.durationScale)
        view.close()
    }
}

// Abandons a running drag without committing it and returns the detector to waiting for a new pointer.
private fun cancelHomeDrag(
    motion: ReverbHomeBufferMotion,
    detector: NativeHomeHorizontalDrag,
    durationScale: Float,
) {
    // The target survives when progress is above 0.001, so the flip can animate back to 0. The
    // frame loop then clears the target once progress is at rest.
    if (motion.dragging) {
        motion.dragging = false
        motion.pendingCommit = null
        if (motion.dragProgress <= 0.001f) {
            motion.target = null
        }
        motion.animateTo(0f, durationScale)
    }
    detector.state = NativeHomeHorizontalDrag.State.DOWN
    detector.pointerId = Long.MIN_VALUE
    detector.accumulated = 0f
    detector.verifyFinal = null
}
