/*
 * Draws an indeterminate linear progress bar on a canvas and exposes it to accessibility services
 * as a progress bar. Attaching resets the shared motion state, starts listening for changes to the
 * animator duration scale and launches a coroutine on the frame clock; each frame writes four 0..1
 * fractions into motion and calls invalidate. onDraw reads those fractions to draw two indicator
 * segments, with gapped track segments around them, mirrored for RTL. Detaching, or a failure
 * during attach, goes through releaseAnimation, which cancels the coroutine, closes the wake
 * channel, unregisters the listener and resets motion. The accessibility overrides report a
 * focus-only, rangeless node whose presence comes from sourceNode.
 */
package app.garravan.reverb.nativeui

import android.animation.ValueAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar

import androidx.core.view.ViewCompat

import app.garravan.reverb.R

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import garravan.ui.animation.core.withInfiniteAnimationFrameNanos
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/**
 * Indeterminate linear progress bar drawn on a canvas, animated on the frame clock and paced by
 * the system animator duration scale.
 */
internal class ReverbIndeterminateLinearProgressView(
    context: Context,
    var environment: ReverbViewEnvironment,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val durationScale: () -> Float,
) : View(context) {
    /**
     * One Paint is shared by all five segments in onDraw, so each segment sets its own color,
     * stroke width, style and cap before drawing instead of relying on a previous segment's
     * settings.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Long.MIN_VALUE in origin marks "no timeline yet": the next frame takes its own timestamp as
     * the new start time.
     */
    private val motion = NativeIndeterminateLinearMotion().apply {
        origin = Long.MIN_VALUE
        lastScale = 1f
    }
    /**
     * Set in onAttachedToWindow and cleared only by releaseAnimation, which also cancels it.
     */
    private var frameJob: Job? = null
    /**
     * Undoes whichever duration-scale registration was made on attach; it is closed last in
     * releaseAnimation.
     */
    private var scaleListener: AutoCloseable? = null
    /**
     * Woken by the duration-scale listener so the frame loop can resume after animations were
     * turned off.
     */
    private var scaleChanges: Channel<Unit>? = null
    var geometry: NativePlainTextViewGeometry? = null
    var geometryToken: Any? = null
    /**
     * When null or returning false, sourceNode marks the hierarchy as changed, so the node is
     * never reported as both present and unchanged.
     */
    var exposure: (() -> Boolean)? = null

    /**
     * The view can take screen-reader focus but not keyboard focus, and on Q and later it is also
     * kept from being focused by default.
     */
    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        isFocusable = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ViewCompat.setFocusedByDefault(this, false)
    }

    /**
     * Clearing motion here makes a reattached view start its timeline from zero instead of drawing
     * fractions left from an earlier attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        motion.origin = Long.MIN_VALUE
        motion.lastScale = 1f
        motion.firstHead = 0f
        motion.firstTail = 0f
        motion.secondHead = 0f
        motion.secondTail = 0f
        // CONFLATED keeps at most one pending wake, so a burst of scale changes wakes the loop
        // once and trySend from the listener never suspends.
        val wake = Channel<Unit>(Channel.CONFLATED).also { scaleChanges = it }
        try {
            // From TIRAMISU on, ValueAnimator reports scale changes directly; older releases watch
            // the global animator duration scale setting through a ContentObserver on the main
            // looper.
            scaleListener = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val listener = ValueAnimator.DurationScaleChangeListener { wake.trySend(Unit) }
                ValueAnimator.registerDurationScaleChangeListener(listener)
                AutoCloseable { ValueAnimator.unregisterDurationScaleChangeListener(listener) }
            } else {
                val handler = Handler(Looper.getMainLooper())
                val observer = object : ContentObserver(handler) {
                    override fun onChange(selfChange: Boolean) {
                        wake.trySend(Unit)
                    }
                }
                context.contentResolver.registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false,
                    observer,
                )
                AutoCloseable { context.contentResolver.unregisterContentObserver(observer) }
            }
            // Launching with frames as context makes withInfiniteAnimationFrameNanos wait on this
            // clock's frames.
            frameJob = scope.launch(frames) {
                while (isActive) {
                    // The block returns the scale it used, so the loop can decide after the frame
                    // whether to park.
                    val scale = withInfiniteAnimationFrameNanos { nowNanos ->
                        val scale = durationScale()
                        // A changed scale restarts the timeline at the current frame: going from
                        // scale 1 to 2 sets origin to now, so local time restarts at zero instead
                        // of being halved mid-cycle.
                        val origin = if (
                            motion.origin == Long.MIN_VALUE || motion.lastScale != scale
                        ) {
                            nowNanos.also {
                                motion.origin = it
                                motion.lastScale = scale
                            }
                        } else {
                            motion.origin
                        }
                        // With scale 0 every fraction is 1, so no indicator is drawn and onDraw's
                        // last track segment covers the full width.
                        if (scale == 0f) {
                            motion.firstHead = 1f
                            motion.firstTail = 1f
                            motion.secondHead = 1f
                            motion.secondTail = 1f
                        } else {
                            // Elapsed time is divided by the scale before sampling the tracks: at
                            // scale 2, one real second maps to half a second of local time, so the
                            // motion runs at half speed.
                            val localNanos = ((nowNanos - origin) / scale).toLong()
                            motion.firstHead = LinearIndeterminateTracks.firstHead.getValueFromNanos(localNanos)
                            motion.firstTail = LinearIndeterminateTracks.firstTail.getValueFromNanos(localNanos)
                            motion.secondHead = LinearIndeterminateTracks.secondHead.getValueFromNanos(localNanos)
                            motion.secondTail = LinearIndeterminateTracks.secondTail.getValueFromNanos(localNanos)
                        }
                        // Schedules onDraw, which reads the fractions just written.
                        invalidate()
                        scale
                    }
                    // With animations turned off, wait for a duration scale change before
                    // drawing frames again.
                    if (scale == 0f) while (durationScale() == 0f) wake.receive()
                }
            }
        } catch (error: Throwable) {
            // Undo any partial registration before rethrowing.
            try {
                // releaseAnimation tolerates fields that were never set, so it can undo whatever
                // part of the setup succeeded.
                releaseAnimation()
            } catch (suppressed: Throwable) {
                error.addSuppressed(suppressed)
            }
            throw error
        }
    }

    /**
     * The finally block makes sure the superclass detach runs even if releasing the listener
     * throws.
     */
    override fun onDetachedFromWindow() {
        try {
            releaseAnimation()
        } finally {
            super.onDetachedFromWindow()
        }
    }

    /**
     * Asks for 240dp by 4dp, rounded to pixels, while resolveSize respects the parent's limits; at
     * density 2 that is 480 by 8 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = environment.textDensity.density
        setMeasuredDimension(
            resolveSize((240f * density).roundToInt(), widthMeasureSpec),
            resolveSize((4f * density).roundToInt(), heightMeasureSpec),
        )
    }

    /**
     * Segment positions depend on layout direction, so a direction change needs a redraw.
     */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        invalidate()
    }

    /**
     * Fractions run from 0 at the start edge to 1 at the end edge, and a segment is visible when
     * its head is ahead of its tail. In RTL each fraction f is drawn at 1 - f.
     */
    override fun onDraw(canvas: Canvas) {
        val colors = environment.palette
        val rectColor = colors.primary
        val trackColor = colors.secondaryContainer
        val width = width.toFloat()
        val height = height.toFloat()
        val density = environment.textDensity.density
        val firstHead = motion.firstHead
        val firstTail = motion.firstTail
        val secondHead = motion.secondHead
        val secondTail = motion.secondTail
        // The gap is 4dp plus the bar height in dp, so round caps of radius height/2 on both sides
        // do not close it; taller-than-wide bars use butt caps and only 4dp. At 240dp by 4dp the
        // gap is (4 + 4) / 240, about 0.033.
        val gapFraction = if (height > width) {
            4f / (width / density)
        } else {
            (4f + height / density) / (width / density)
        }

        // Two primary indicator segments are drawn, with gapped secondaryContainer track
        // segments before, between and after them.
        if (firstHead < 1f - gapFraction) {
            // Before the first indicator has started (head 0), the leading track runs from the
            // start edge; otherwise it begins one gap past the head.
            val nudgedFirstHead = if (firstHead > 0f) firstHead + gapFraction else 0f
            paint.color = trackColor
            paint.strokeWidth = height
            paint.style = Paint.Style.STROKE
            // Taller-than-wide bars use butt caps without clamping; otherwise endpoints are
            // clamped into [radius, width - radius] so round caps stay inside the view, and a
            // zero-length span is skipped.
            val verticalTrack = height > width
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val start = if (rtl) 0f else nudgedFirstHead
            val end = if (rtl) 1f - nudgedFirstHead else 1f
            val left = width * start
            val right = width * end
            if (verticalTrack) {
                val y = height / 2f
                paint.strokeCap = Paint.Cap.BUTT
                canvas.drawLine(left, y, right, y, paint)
            } else if (abs(1f - nudgedFirstHead) > 0f) {
                val y = height / 2f
                val radius = height / 2f
                paint.strokeCap = Paint.Cap.ROUND
                canvas.drawLine(
                    left.coerceIn(radius, width - radius),
                    y,
                    right.coerceIn(radius, width - radius),
                    y,
                    paint,
                )
            }
        }
        // The first indicator covers tail to head and is drawn only while head is strictly ahead
        // of tail.
        if (firstHead - firstTail > 0f) {
            paint.color = rectColor
            paint.strokeWidth = height
            paint.style = Paint.Style.STROKE
            val verticalTrack = height > width
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val start = if (rtl) 1f - firstTail else firstHead
            val end = if (rtl) 1f - firstHead else firstTail
            val left = width * start
            val right = width * end
            if (verticalTrack) {
                val y = height / 2f
                paint.strokeCap = Paint.Cap.BUTT
                canvas.drawLine(left, y, right, y, paint)
            } else if (abs(firstTail - firstHead) > 0f) {
                val y = height / 2f
                val radius = height / 2f
                paint.strokeCap = Paint.Cap.ROUND
                canvas.drawLine(
                    left.coerceIn(radius, width - radius),
                    y,
                    right.coerceIn(radius, width - radius),
                    y,
                    paint,
                )
            }
        }
        // The middle track fills the space behind the first indicator's tail and ahead of the
        // second indicator's head, pulled in by one gap at each end it touches.
        if (firstTail > gapFraction) {
            val nudgedSecondHead = if (secondHead > 0f) secondHead + gapFraction else 0f
            // A tail at 1 is not pulled back, so with both fractions at 1 the track end stays at
            // the end edge.
            val nudgedFirstTail = if (firstTail < 1f) firstTail - gapFraction else 1f
            paint.color = trackColor
            paint.strokeWidth = height
            paint.style = Paint.Style.STROKE
            val verticalTrack = height > width
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val start = if (rtl) 1f - nudgedFirstTail else nudgedSecondHead
            val end = if (rtl) 1f - nudgedSecondHead else nudgedFirstTail
            val left = width * start
            val right = width * end
            if (verticalTrack) {
                val y = height / 2f
                paint.strokeCap = Paint.Cap.BUTT
                canvas.drawLine(left, y, right, y, paint)
            } else if (abs(nudgedFirstTail - nudgedSecondHead) > 0f) {
                val y = height / 2f
                val radius = height / 2f
                paint.strokeCap = Paint.Cap.ROUND
                canvas.drawLine(
                    left.coerceIn(radius, width - radius),
                    y,
                    right.coerceIn(radius, width - radius),
                    y,
                    paint,
                )
            }
        }
        // Same drawing as the first indicator, using the second pair of fractions.
        if (secondHead - secondTail > 0f) {
            paint.color = rectColor
            paint.strokeWidth = height
            paint.style = Paint.Style.STROKE
            val verticalTrack = height > width
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val start = if (rtl) 1f - secondTail else secondHead
            val end = if (rtl) 1f - secondHead else secondTail
            val left = width * start
            val right = width * end
            if (verticalTrack) {
                val y = height / 2f
                paint.strokeCap = Paint.Cap.BUTT
                canvas.drawLine(left, y, right, y, paint)
            } else if (abs(secondTail - secondHead) > 0f) {
                val y = height / 2f
                val radius = height / 2f
                paint.strokeCap = Paint.Cap.ROUND
                canvas.drawLine(
                    left.coerceIn(radius, width - radius),
                    y,
                    right.coerceIn(radius, width - radius),
                    y,
                    paint,
                )
            }
        }
        // The trailing track runs from the start edge to one gap before the second indicator's
        // tail, or to the end edge when that tail is 1.
        if (secondTail > gapFraction) {
            val nudgedSecondTail = if (secondTail < 1f) secondTail - gapFraction else 1f
            paint.color = trackColor
            paint.strokeWidth = height
            paint.style = Paint.Style.STROKE
            val verticalTrack = height > width
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val start = if (rtl) 1f - nudgedSecondTail else 0f
            val end = if (rtl) 1f else nudgedSecondTail
            val left = width * start
            val right = width * end
            if (verticalTrack) {
                val y = height / 2f
                paint.strokeCap = Paint.Cap.BUTT
                canvas.drawLine(left, y, right, y, paint)
            } else if (abs(nudgedSecondTail - 0f) > 0f) {
                val y = height / 2f
                val radius = height / 2f
                paint.strokeCap = Paint.Cap.ROUND
                canvas.drawLine(
                    left.coerceIn(radius, width - radius),
                    y,
                    right.coerceIn(radius, width - radius),
                    y,
                    paint,
                )
            }
        }
    }

    /**
     * Events carry the plain View class name and no text or description.
     */
    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        event.className = View::class.java.name
        event.isEnabled = true
        event.text.clear()
        event.contentDescription = null
    }

    /**
     * The node is reported as a ProgressBar with no range info, which marks it as indeterminate;
     * its state is given as the in_progress string.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = ProgressBar::class.java.name
        info.isEnabled = true
        info.isFocusable = false
        info.isFocused = false
        info.isClickable = false
        info.isLongClickable = false
        info.isSelected = false
        info.isCheckable = false
        info.isChecked = false
        info.text = null
        info.contentDescription = null
        // An empty Rect sets the parent-relative bounds to zero.
        info.setBoundsInParent(Rect())
        info.setRangeInfo(null)
        val stateDescription = context.getString(R.string.in_progress)
        // Before R there is no stateDescription field, so the text is stored under the AndroidX
        // compat extras key for compat-based readers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.stateDescription = stateDescription
        } else {
            info.extras.putCharSequence(
                "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                stateDescription,
            )
        }
        // Walking from the last index down to 0 means each removal does not shift the entries
        // still to be visited.
        for (index in info.actionList.lastIndex downTo 0) {
            info.removeAction(info.actionList[index])
        }
        // Exactly one action is offered, the one matching the current accessibility-focus state.
        info.addAction(
            if (isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            },
        )
        // When geometry is null, sourceNode returns null and the node keeps only the values set
        // above.
        sourceNode()?.populate(info)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean = when (action) {
        // The progress bar is not interactive; only accessibility-focus actions are handled.
        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
        AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
        -> super.performAccessibilityAction(action, arguments)
        else -> false
    }

    /**
     * Returning null hides the view from accessibility only when a source node exists and reports
     * it absent; with no geometry the default node is created.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        val node = sourceNode()
        return if (node?.present == false) null else super.createAccessibilityNodeInfo()
    }

    /**
     * Builds the accessibility node from the captured geometry: the capture area reaches the inset
     * above and below the view, present needs the view attached, shown and captured with non-empty
     * visible bounds, and hierarchyChanged is set by exposure or by this view or any ancestor
     * being fully transparent or not VISIBLE.
     */
    private fun sourceNode(): NativeSourceAccessibilityNode? {
        val capturedGeometry = geometry ?: return null
        // 10dp rounded to whole pixels, for example 26 px at density 2.625.
        val inset = (10f * environment.textDensity.density).roundToInt().toFloat()
        val crossAxisSlop = garravan.ui.geometry.Rect(0f, -inset, width.toFloat(), height + inset)
        val captured = capturedGeometry.capture(
            this,
            0L,
            crossAxisSlop,
        )
        val liveBounds = if (captured != null) {
            nativeMergedRoleBoundsInScreen(captured, isLaidOut)
        } else {
            Rect()
        }
        // A missing exposure callback counts the same as one returning false.
        val inheritedHidden = exposure?.invoke() != true
        var hierarchyChanged = inheritedHidden
        var view: View? = this
        while (view != null) {
            if (view.alpha == 0f || view.visibility != VISIBLE) hierarchyChanged = true
            view = view.parent as? View
        }
        val present = isAttachedToWindow && isShown && captured != null &&
            !captured.visibleBoundsInRoot.isEmpty
        return NativeSourceAccessibilityNode(
            present,
            hierarchyChanged,
            present && !hierarchyChanged,
            liveBounds,
        )
    }

    /**
     * The job is cancelled before the channel is closed, and the listener is moved to a local and
     * the field cleared before closing it, so a throw from close leaves no stale listener in the
     * view and motion already reset.
     */
    private fun releaseAnimation() {
        frameJob?.cancel()
        frameJob = null
        scaleChanges?.close()
        scaleChanges = null
        val listener = scaleListener
        scaleListener = null
        motion.origin = Long.MIN_VALUE
        motion.lastScale = 1f
        motion.firstHead = 0f
        motion.firstTail = 0f
        motion.secondHead = 0f
        motion.secondTail = 0f
        listener?.close()
    }
}
