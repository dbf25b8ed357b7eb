/*
 * Draws a row's interaction feedback: a translucent circle whose alpha animates toward hover,
 * focus or drag levels, plus a press ripple tinted with the current content color. Queued press
 * commands are replayed once onMeasured supplies the size and radius. Alpha steps run on
 * Choreographer frames, which are posted only while animating and attached. Ripple callbacks are
 * wrapped and tracked so they can be cancelled later. Detaching, or drawing while detached, clears
 * all state.
 */
package garravan.ui.interaction.view

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.view.Choreographer
import android.view.View
import android.view.animation.AnimationUtils
import kotlin.math.roundToInt
import kotlin.math.sqrt
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.NativeButtonInputPolicy

/**
 * Wraps no drawable. It also serves as its own attach listener and frame callback. The
 * durationScale lambda may return null.
 */
class RowIndication(
    private val owner: View,
    private val durationScale: () -> Float?,
) : DrawableWrapper(null), View.OnAttachStateChangeListener, Choreographer.FrameCallback {

    internal enum class StateKind { HOVER, FOCUS, DRAG }

    /**
     * Tokens are compared by identity in updateState, so a new token of the same kind still counts
     * as a change.
     */
    internal class StateToken(val kind: StateKind)

    internal sealed interface PressCommand {
        data class Press(
            val x: Float,
            val y: Float,
        ) : PressCommand

        data object End : PressCommand
    }

    private val statePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val fullBounds = Rect()

    /**
     * Created lazily on the first press and never released.
     */
    private var ripple: RowRippleDrawable? = null
    internal var measured = false
    private var widthPx = 0
    private var heightPx = 0
    /**
     * Radius of the state circle. It is derived in onMeasured and also reused as the ripple
     * radius.
     */
    private var radiusPx = 0f
    internal val states = ArrayList<StateToken>()
    private var currentState: StateToken? = null
    /**
     * Press commands kept until measurement, then replayed in order.
     */
    internal val pendingPresses = ArrayList<PressCommand>()
    private var contentColor = Color.BLACK
    private var colorMotion: ViewColorTransition? = null
    /**
     * Maps each runnable the ripple asked to schedule to the wrapper actually posted, so
     * unscheduling and detach can find the wrapper.
     */
    private val scheduledRippleWork = HashMap<Runnable, Runnable>()
    /**
     * Prevents posting more than one frame callback at a time.
     */
    private var framePosted = false
    private val stateAlpha =
        RowStateAlpha()
    private val stateScale =
        NativeButtonInputPolicy(durationScale, ValueAnimator::areAnimatorsEnabled)

    private var lastRippleStateChangeTimeMillis: Long? = null
    /**
     * The deferred release, if any, that is still waiting on the owner's queue.
     */
    private var resetRippleRunnable: Runnable? = null

    internal fun applyPress(command: PressCommand) {
        when (command) {
            is PressCommand.Press -> {
                if (ripple == null) {
                    ripple = RowRippleDrawable(
                        ColorStateList.valueOf(Color.BLACK),
                        null,
                        ColorDrawable(Color.WHITE),
                    ).also { effect ->
                        effect.callback =
                            this
                        // Starts with the same visibility as this wrapper.
                        effect.setVisible(isVisible, false)
                    }
                }
                // Radius, color and bounds are set before the hotspot, so the first press on a new
                // ripple is already sized and tinted.
                updateRippleProperties()
                ripple?.setHotspot(command.x, command.y)
                setRippleState(pressed = true)
            }

            PressCommand.End -> setRippleState(pressed = false)
        }
    }

    /**
     * The radius is half the diagonal plus 10 density units, so the circle reaches past every
     * corner. Example: 300×400 px at density 2 gives sqrt(90000+160000)/2 + 20 = 250 + 20 = 270.
     */
    fun onMeasured(
        density: Float,
        widthPx: Int,
        heightPx: Int,
    ) {
        this.widthPx = widthPx
        this.heightPx = heightPx
        this.measured = true
        radiusPx = sqrt(
            widthPx.toFloat() * widthPx +
                heightPx.toFloat() * heightPx,
        ) / 2f +
            density * 10f
        updateRippleProperties()
        if (pendingPresses.isNotEmpty()) {
            // The list is copied and then cleared, so it is empty while the commands replay.
            val presses = pendingPresses.toList()
            pendingPresses.clear()
            for (press in presses) {
                applyPress(press)
            }
        }
    }

    override fun onViewAttachedToWindow(
        view: View,
    ) {
        ripple?.setVisible(isVisible, false)
    }

    override fun onViewDetachedFromWindow(
        view: View,
    ) {
        resetForDetach()
    }

    /**
     * Posts only when not already posted, an alpha animation is running and the owner is attached.
     */
    private fun requestFrame() {
        if (!framePosted && stateAlpha.running && owner.isAttachedToWindow) {
            framePosted = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Moves the alpha linearly from initial to target. Example: with a duration of 45 ms, 30 ms
     * elapsed, initial 0 and target 0.1, progress is 0.667 and the value is about 0.067. On
     * completion, lastFrame returns to the MIN_VALUE sentinel that updateState checks.
     */
    override fun doFrame(
        frameTimeNanos: Long,
    ) {
        framePosted = false
        val durationScale = stateScale.read()
        if (stateAlpha.running) {
            // A negative scale throws IllegalArgumentException here.
            require(durationScale >= 0f)
            val elapsedNanos =
                stateAlpha.clock.advance(
                    durationScale,
                    frameTimeNanos,
                    stateAlpha.durationNanos,
                )
            val progress =
                (elapsedNanos.coerceIn(0L, stateAlpha.durationNanos)
                    .toFloat() / stateAlpha.durationNanos)
            stateAlpha.value =
                (1f - progress) * stateAlpha.initial +
                    progress * stateAlpha.target
            stateAlpha.lastFrame = frameTimeNanos
            if (elapsedNanos >= stateAlpha.durationNanos) {
                stateAlpha.running = false
                stateAlpha.lastFrame = Long.MIN_VALUE
            }
        }

        // Invalidates on every frame. requestFrame then posts another frame only if the animation
        // is still running.
        invalidateSelf()
        requestFrame()
    }

    override fun draw(
        canvas: Canvas,
    ) {
        super.draw(canvas)
        // Drawing while detached clears state instead of painting stale feedback.
        if (!owner.isAttachedToWindow) {
            resetForDetach()
            return
        }
        val alpha = stateAlpha.value
        if (alpha > 0f) {
            // Rounds to the nearest byte. Example: alpha 0.08 gives 20.4 + 0.5 = 20.9, which
            // becomes 20.
            val alphaByte =
                (alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
            // Keeps the content color's RGB and replaces its alpha byte.
            statePaint.color =
                (alphaByte shl 24) or
                    (contentColor and 0x00FF_FFFF)
            val save = canvas.save()
            // The circle's radius exceeds half the diagonal, so it is clipped to the measured
            // rectangle.
            canvas.clipRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat())
            canvas.drawCircle(
                widthPx / 2f,
                heightPx / 2f,
                radiusPx,
                statePaint,
            )
            canvas.restoreToCount(save)
        }
        updateRippleProperties()
        ripple?.draw(canvas)
    }

    private fun setRippleState(
        pressed: Boolean,
    ) {
        val now = AnimationUtils.currentAnimationTimeMillis()
        // A pending deferred release is cancelled and run at once, so the ripple reaches resting
        // before the new state is set.
        resetRippleRunnable?.let { runnable ->
            owner.removeCallbacks(runnable)
            runnable.run()
        }

        val lastChangeTime = lastRippleStateChangeTimeMillis ?: 0L
        // A press always applies immediately. A release applies immediately only if at least 5 ms
        // have passed since the last change. Example: press at 1000 ms and release at 1003 ms, so
        // the release runs 50 ms later.
        if (pressed || now - lastChangeTime >= 5L) {
            ripple?.setState(
                if (pressed) PRESSED else RESTING,
            )
        } else {
            // A release right after the previous change is deferred so the press stays visible.
            Runnable { ripple?.setState(RESTING) }
                .also { runnable ->
                    resetRippleRunnable = runnable
                    owner.postDelayed(
                        runnable,
                        50L,
                    )
                }
        }
        // Recorded for both immediate and deferred changes.
        lastRippleStateChangeTimeMillis = now
    }

    /**
     * Radius and color are written only when they differ, which avoids building a new
     * ColorStateList on every draw. The bounds are always reset. The ripple alpha works out to 0.1
     * × 255 + 0.5 = 26.
     */
    private fun updateRippleProperties() {
        val currentRipple = ripple ?: return
        val radius = radiusPx.roundToInt()
        if (currentRipple.radius != radius) {
            currentRipple.radius = radius
        }
        val alpha =
            (0.1f.coerceIn(0f, 1f) * 255f + 0.5f)
                .toInt()
        val color =
            (alpha shl 24) or
                (contentColor and 0x00FF_FFFF)
        if (currentRipple.lastColor != color) {
            currentRipple.lastColor = color
            currentRipple.setColor(ColorStateList.valueOf(color))
        }
        currentRipple.setBounds(0, 0, widthPx, heightPx)
    }

    // Ripple callbacks are wrapped so they can be cancelled when the view detaches.
    override fun scheduleDrawable(
        who: Drawable,
        what: Runnable,
        `when`: Long,
    ) {
        // Callbacks from any other drawable pass straight through.
        if (who !== ripple) {
            super.scheduleDrawable(who, what, `when`)
            return
        }
        // Rescheduling the same runnable cancels its earlier wrapper first, so each runnable has
        // at most one wrapper posted.
        scheduledRippleWork.remove(what)?.let(::unscheduleSelf)
        // lateinit lets the wrapper refer to itself. It removes its map entry only if it is still
        // the current wrapper, so a newer reschedule stays tracked.
        lateinit var tracked: Runnable
        tracked =
            Runnable {
                if (scheduledRippleWork[what] === tracked) {
                    scheduledRippleWork.remove(what)
                }
                what.run()
            }
        scheduledRippleWork[what] = tracked
        super.scheduleDrawable(who, tracked, `when`)
    }

    override fun setVisible(
        visible: Boolean,
        restart: Boolean,
    ): Boolean {
        // The ripple is called first, so it always receives the visibility change. The result is
        // true if either drawable changed.
        val changed = super.setVisible(visible, restart)
        return (ripple?.setVisible(visible, restart) ?: false) ||
            changed
    }

    override fun unscheduleDrawable(
        who: Drawable,
        what: Runnable,
    ) {
        // Translates the ripple's runnable back to the wrapper that was posted. Untracked
        // runnables pass unchanged.
        super.unscheduleDrawable(
            who,
            if (who === ripple) scheduledRippleWork.remove(what) ?: what else what,
        )
    }

    /**
     * The first call builds the transition and sets contentColor and the ripple tint directly.
     * Every call then retargets the transition to the given color.
     */
    fun updateColor(contentColor: Int) {
        val motion =
            colorMotion ?: ViewColorTransition(
                view = owner,
                colors =
                    intArrayOf(contentColor),
                publish = {
                    val color = checkNotNull(colorMotion).color(0)
                    if (this.contentColor != color) {
                        this.contentColor =
                            color
                        ripple?.let { current ->
                            val rippleAlpha =
                                (0.1f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
                            val rippleColor =
                                (rippleAlpha shl 24) or
                                    (color and 0x00FF_FFFF)
                            if (current.lastColor != rippleColor) {
                                current.lastColor = rippleColor
                                current.setColor(ColorStateList.valueOf(rippleColor))
                            }
                        }
                        invalidateSelf()
                    }
                },
                durationScale = { stateScale.read() },
            ).also {
                colorMotion = it
                this.contentColor = contentColor
                ripple?.let { current ->
                    val rippleAlpha =
                        (0.1f.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
                    val rippleColor =
                        (rippleAlpha shl 24) or
                            (contentColor and 0x00FF_FFFF)
                    if (current.lastColor != rippleColor) {
                        current.lastColor = rippleColor
                        current.setColor(ColorStateList.valueOf(rippleColor))
                    }
                }
                invalidateSelf()
            }
        motion.retarget(contentColor)
    }

    internal fun updateState() {
        // The most recently added state wins. An empty list means no state and a target of 0.
        val token = states.lastOrNull()
        val previousState = currentState
        if (previousState === token) {
            return
        }
        currentState = token
        // Alpha levels: hover 0.08, focus 0.1, drag 0.16, none 0.
        val target =
            when (token?.kind) {
                null -> 0f
                StateKind.HOVER -> 0.08f
                StateKind.FOCUS -> 0.1f
                StateKind.DRAG -> 0.16f
            }
        // Entering hover takes 15 ms and entering focus or drag takes 45 ms. Clearing out of drag
        // fades over 150 ms, and any other clear takes 15 ms.
        val durationMillis =
            when {
                token != null ->
                    if (token.kind == StateKind.HOVER) {
                        15
                    } else {
                        45
                    }
                previousState?.kind == StateKind.DRAG -> 150
                else -> 15
            }
        stateScale.delayPressForParent = false
        stateScale.read()
        val clock = stateAlpha.clock
        // Starts from the alpha currently shown, so a change in the middle of an animation
        // continues smoothly instead of jumping.
        stateAlpha.initial =
            stateAlpha.value
        stateAlpha.target =
            target
        stateAlpha.durationNanos =
            durationMillis * 1_000_000L
        clock.reset()
        // If the previous run had drawn a frame, the reset clock is advanced once to that frame
        // time at scale 1 with no cap, before the new run starts.
        if (stateAlpha.running && stateAlpha.lastFrame != Long.MIN_VALUE) {
            clock.advance(
                1f,
                stateAlpha.lastFrame,
                Long.MAX_VALUE,
            )
        }
        stateAlpha.running = true
        requestFrame()
    }

    /**
     * Cancels the pending frame and applies any deferred release, or forces the resting state. It
     * then hides the ripple, cancels every tracked wrapper and zeroes all state-alpha fields.
     */
    fun resetForDetach() {
        if (framePosted) {
            Choreographer.getInstance().removeFrameCallback(this)
            framePosted = false
        }
        val pendingReset = resetRippleRunnable
        if (pendingReset != null) {
            owner.removeCallbacks(pendingReset)
            pendingReset.run()
        } else {
            ripple?.setState(RESTING)
        }
        ripple?.setVisible(false, false)
        // The wrappers are copied because the map is cleared right after.
        scheduledRippleWork.values.toList().forEach(::unscheduleSelf)
        scheduledRippleWork.clear()
        states.clear()
        currentState = null
        pendingPresses.clear()
        stateAlpha.value = 0f
        stateAlpha.running = false
        stateAlpha.initial = 0f
        stateAlpha.target = 0f
        stateAlpha.durationNanos = 0L
        stateAlpha.clock.reset()
        stateAlpha.lastFrame = Long.MIN_VALUE
    }

    /**
     * Always reports the measured size, reusing one Rect.
     */
    override fun getDirtyBounds(): Rect =
        fullBounds.also {
            it.set(
                0,
                0,
                widthPx,
                heightPx,
            )
        }

    /**
     * Reported as translucent because the circle and ripple draw with partial alpha.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        /**
         * The pressed set also carries the enabled state. The resting set is empty.
         */
        val PRESSED =
            intArrayOf(
                android.R.attr.state_pressed,
                android.R.attr.state_enabled,
            )
        val RESTING =
            IntArray(
                size = 0,
            )
    }
}
