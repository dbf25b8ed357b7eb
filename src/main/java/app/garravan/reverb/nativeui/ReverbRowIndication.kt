/*
 * Draws a row's touch feedback as a view foreground: a clipped circle whose opacity eases toward a
 * level set by the topmost hover, focus or drag token, plus a lazily created RowRippleDrawable for
 * presses. updateState starts an alpha animation that doFrame advances on Choreographer frames,
 * stretched by durationScale, until it reaches its target. Presses queued in pendingPresses are
 * replayed by onMeasured once size and radius are known. Timed work the ripple schedules is
 * wrapped and tracked, so detaching, or drawing while detached, cancels it and returns every state
 * to rest.
 */
package app.garravan.reverb.nativeui

import android.content.res.ColorStateList
import android.graphics.Canvas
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

internal class ReverbRowIndication(
    private val owner: View,
    private val durationScale: () -> Float,
) : DrawableWrapper(null),
    View.OnAttachStateChangeListener,
    Choreographer.FrameCallback {
    private val statePaint =
        Paint(
            Paint.ANTI_ALIAS_FLAG or
                Paint.DITHER_FLAG or
                Paint.FILTER_BITMAP_FLAG,
        )
    /**
     * Handed out by getDirtyBounds and refilled on each call, so no new Rect is built.
     */
    private val fullBounds = Rect()
    /**
     * Stack of active states where only the last entry shows; changes take effect only when
     * updateState runs.
     */
    @JvmField val states = ArrayList<StateToken>()
    private var ripple: RowRippleDrawable? = null
    /**
     * Token last applied by updateState, compared by identity to skip repeats.
     */
    private var currentState: StateToken? = null
    private var contentColor = android.graphics.Color.BLACK
    private var widthPx = 0
    private var heightPx = 0
    private var radiusPx = 0f
    @JvmField var measured = false
    /**
     * Null until the first ripple state change.
     */
    private var lastRippleStateChangeTimeMillis: Long? = null
    /**
     * Delayed release posted on owner; the next state change or a detach runs it early.
     */
    private var resetRippleRunnable: Runnable? = null
    private var framePosted = false
    /**
     * Commands kept in order until onMeasured replays them; cleared on detach.
     */
    @JvmField val pendingPresses = ArrayList<PressCommand>()
    private val stateAlpha = RowStateAlpha()
    /**
     * Maps each runnable the ripple scheduled to the wrapper actually posted, so it can be
     * cancelled by its original.
     */
    private val scheduledRippleWork = HashMap<Runnable, Runnable>()

    override fun doFrame(frameTimeNanos: Long) {
        // Cleared first so requestFrame at the end can post the next frame while the animation
        // still runs.
        framePosted = false
        val scale = durationScale()
        if (stateAlpha.running) {
            require(scale >= 0f)
            var start = stateAlpha.startFrame
            // The first frame after a start only anchors the timeline, so it shows progress 0.
            if (start == Long.MIN_VALUE) {
                start = frameTimeNanos
                stateAlpha.startFrame = start
            }
            // Scale 0 jumps to the end; otherwise scale 2 halves the speed: 30 ms after start with
            // a 45 ms duration gives elapsed 15 ms, progress 1/3, so value is one third target and
            // two thirds initial.
            val elapsed = if (scale == 0f) stateAlpha.durationNanos else ((frameTimeNanos - start) / scale).toLong()
            val progress =
                (elapsed.coerceIn(0, stateAlpha.durationNanos).toFloat() / stateAlpha.durationNanos.toFloat())
            stateAlpha.value = stateAlpha.target * progress + (1f - progress) * stateAlpha.initial
            stateAlpha.lastFrame = frameTimeNanos
            // Finishing clears running, so requestFrame below posts nothing and the frame loop
            // stops.
            if (elapsed >= stateAlpha.durationNanos) {
                stateAlpha.running = false
                stateAlpha.lastFrame = Long.MIN_VALUE
            }
        }
        invalidateSelf()
        requestFrame()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Drawing while detached tears everything down instead of painting.
        if (!owner.isAttachedToWindow) {
            resetForDetach()
            return
        }
        val alpha = stateAlpha.value
        if (alpha > 0f) {
            statePaint.color = reverbColorWithAlpha(alpha, contentColor)
            val save = canvas.save()
            // The radius reaches past the corners, so the clip trims the circle to the row.
            canvas.clipRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat())
            canvas.drawCircle(widthPx / 2f, heightPx / 2f, radiusPx, statePaint)
            canvas.restoreToCount(save)
        }
        updateRippleProperties()
        ripple?.draw(canvas)
    }

    override fun getDirtyBounds(): Rect {
        fullBounds.set(0, 0, widthPx, heightPx)
        return fullBounds
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /** Tints the state layer and the ripple with contentColor from the next frame on. */
    fun updateColor(color: Int) {
        if (contentColor == color) return
        contentColor = color
        updateRippleProperties()
        invalidateSelf()
    }

    fun onMeasured(maxRadiusDp: Float, width: Int, height: Int) {
        widthPx = width
        heightPx = height
        // Example: 300 by 400 px gives a half diagonal of 250, and maxRadiusDp 2 adds 20, so
        // radiusPx is 270; the half diagonal alone lets the centred circle reach every corner.
        radiusPx = maxRadiusDp * 10f + sqrt(height.toFloat() * height + width.toFloat() * width) / 2f
        measured = true
        updateRippleProperties()
        if (pendingPresses.isNotEmpty()) {
            // Copied and cleared first, so a command added during replay is kept for the next
            // measure rather than altering the list being iterated.
            val commands = pendingPresses.toList()
            pendingPresses.clear()
            commands.forEach(::applyPress)
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        ripple?.setVisible(isVisible, false)
    }

    override fun onViewDetachedFromWindow(view: View) {
        resetForDetach()
    }

    /**
     * Does not check measured; sizes come from whatever onMeasured last set.
     */
    fun applyPress(command: PressCommand) {
        when (command) {
            is PressCommand.Press -> {
                val drawable =
                    ripple ?: RowRippleDrawable(
                        ColorStateList.valueOf(android.graphics.Color.BLACK),
                        null,
                        ColorDrawable(android.graphics.Color.WHITE),
                    ).also {
                        // Routing the ripple's callback here lets scheduleDrawable and
                        // unscheduleDrawable intercept its timed work.
                        it.callback = this
                        it.setVisible(isVisible, false)
                        ripple = it
                    }
                // Pushed before the hotspot so the first press uses the real radius, color and
                // bounds instead of the black placeholder.
                updateRippleProperties()
                drawable.setHotspot(command.x, command.y)
                setRippleState(true)
            }

            PressCommand.End -> setRippleState(false)
        }
    }

    override fun setVisible(visible: Boolean, restart: Boolean): Boolean {
        val changed = super.setVisible(visible, restart)
        // The ripple call sits left of || so it runs even when super reported a change.
        return (ripple?.setVisible(visible, restart) ?: false) || changed
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // Only the ripple's work is wrapped; other drawables pass straight through.
        if (who !== ripple) {
            super.scheduleDrawable(who, what, `when`)
            return
        }
        // Rescheduling the same runnable first cancels its earlier wrapper, so each registration
        // runs at most once.
        scheduledRippleWork.remove(what)?.let(::unscheduleSelf)
        // The wrapper drops its own entry once it runs, so detaching only cancels pending ripple work.
        lateinit var tracked: Runnable
        tracked =
            Runnable {
                // The identity check keeps a newer wrapper's entry if what was rescheduled
                // meanwhile.
                if (scheduledRippleWork[what] === tracked) {
                    scheduledRippleWork.remove(what)
                }
                what.run()
            }
        scheduledRippleWork[what] = tracked
        super.scheduleDrawable(who, tracked, `when`)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        // Cancels the wrapper that was really posted; an unknown runnable is passed on unchanged.
        val registration = if (who === ripple) scheduledRippleWork.remove(what) ?: what else what
        super.unscheduleDrawable(who, registration)
    }

    private fun resetForDetach() {
        if (framePosted) {
            Choreographer.getInstance().removeFrameCallback(this)
            framePosted = false
        }
        // A pending delayed release runs at once, setting RESTING and clearing itself; without one
        // the ripple is set to rest directly.
        resetRippleRunnable?.let { runnable ->
            owner.removeCallbacks(runnable)
            runnable.run()
        } ?: ripple?.setState(RESTING)
        ripple?.setVisible(false, false)
        // Copied before the map is cleared; each wrapper is cancelled through this drawable's own
        // callback.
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
        // Both frame markers go back to the sentinel, so a later updateState starts a fresh
        // timeline.
        stateAlpha.startFrame = Long.MIN_VALUE
        stateAlpha.lastFrame = Long.MIN_VALUE
    }

    fun updateState() {
        // The last token wins: DRAG pushed over HOVER shows 0.16.
        val top = states.lastOrNull()
        val previous = currentState
        if (previous === top) return
        currentState = top
        val target =
            when (top?.kind) {
                StateKind.HOVER -> 0.08f
                StateKind.FOCUS -> 0.10f
                StateKind.DRAG -> 0.16f
                null -> 0f
            }
        // Entering hover takes 15 ms and focus or drag 45 ms; dropping to no state takes 150 ms
        // only straight from DRAG, else 15 ms.
        val milliseconds =
            when {
                top != null -> {
                    if (top.kind == StateKind.HOVER) {
                        15
                    } else {
                        45
                    }
                }
                previous?.kind == StateKind.DRAG -> 150
                else -> 15
            }
        // Starting from the current value keeps an interrupted fade continuous, and a running one
        // is re-anchored at its last frame instead of waiting a frame.
        stateAlpha.initial = stateAlpha.value
        stateAlpha.target = target
        stateAlpha.durationNanos = milliseconds * 1_000_000L
        stateAlpha.startFrame = if (stateAlpha.running) stateAlpha.lastFrame else Long.MIN_VALUE
        stateAlpha.running = true
        requestFrame()
    }

    private fun requestFrame() {
        // Nothing is posted while detached, so a state change there only records values.
        if (!framePosted && stateAlpha.running && owner.isAttachedToWindow) {
            framePosted = true
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun updateRippleProperties() {
        val drawable = ripple ?: return
        val nextRadius = radiusPx.roundToInt()
        // Radius and color are assigned only when changed; lastColor avoids building a
        // ColorStateList on every draw.
        if (drawable.radius != nextRadius) {
            drawable.radius = nextRadius
        }
        val color = reverbColorWithAlpha(0.10f, contentColor)
        if (drawable.lastColor != color) {
            drawable.lastColor = color
            drawable.setColor(ColorStateList.valueOf(color))
        }
        drawable.setBounds(0, 0, widthPx, heightPx)
    }

    private fun setRippleState(pressed: Boolean) {
        val now = AnimationUtils.currentAnimationTimeMillis()
        // A release still waiting is applied first, so ripple states never land out of order.
        resetRippleRunnable?.let { runnable ->
            owner.removeCallbacks(runnable)
            runnable.run()
        }
        // With no earlier change the reference is 0, so the gap is large and the state applies at
        // once.
        val delta = now - (lastRippleStateChangeTimeMillis ?: 0L)
        // A release within 5 ms of the last change is delayed so the pressed ripple still shows.
        if (!pressed && delta < 5L) {
            // Example: press at 1000 ms and release at 1003 ms gives delta 3, so RESTING is set
            // about 50 ms later.
            resetRippleRunnable =
                Runnable {
                    ripple?.setState(RESTING)
                    resetRippleRunnable = null
                }.also { owner.postDelayed(it, 50L) }
        } else {
            ripple?.setState(if (pressed) PRESSED else RESTING)
        }
        // Also updated for delayed releases, timing from when the release was requested.
        lastRippleStateChangeTimeMillis = now
    }

    sealed interface PressCommand {
        data class Press(val x: Float, val y: Float) : PressCommand
        data object End : PressCommand
    }

    /**
     * Plain class, not data, so tokens of equal kind stay distinct and updateState's identity
     * check sees a replaced token.
     */
    class StateToken(
        val kind: StateKind,
    )

    enum class StateKind {
        HOVER,
        FOCUS,
        DRAG,
    }

    companion object {
        /**
         * State set the ripple gets while pressed; RESTING is the empty set.
         */
        private val PRESSED =
            intArrayOf(
                android.R.attr.state_pressed,
                android.R.attr.state_enabled,
            )
        private val RESTING = intArrayOf()

        /**
         * Puts a new indication on the view as its foreground, tinted with contentColor, reading
         * its duration scale from durationScale each time it animates.
         */
        @JvmStatic
        fun install(view: View, contentColor: Int, durationScale: () -> Any?): ReverbRowIndication =
            ReverbRowIndication(view) { (durationScale() as? Number)?.toFloat() ?: 1f }.also {
                // A durationScale result that is null or not a Number counts as 1, while a
                // negative number fails the require in doFrame.
                it.updateColor(contentColor)
                // This listener is what runs resetForDetach on detach and restores ripple
                // visibility on attach.
                view.addOnAttachStateChangeListener(it)
                view.foreground = it
            }
    }
}
