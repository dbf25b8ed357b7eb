/*
 * Draws an editable cutoff curve of frequency and dB points, and lets touch, D-pad keys and
 * accessibility actions change the selected point's cutoff or frequency or move the selection. All
 * edits go through one shared gesture object. It holds the points, the selected index, any active
 * drag, and the bound points and selection last accepted. Touch edits start with a hit test on
 * ACTION_DOWN, follow the tracked pointer on moves and commit on ACTION_UP. Key and accessibility
 * edits cancel any drag and apply one step at once, and every finished edit is reported through
 * publish.
 */
package app.garravan.reverb

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import kotlin.math.roundToInt

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.DiscreteSliderModel
import garravan.ui.components.NativeCalibrationRecipe
import garravan.ui.components.NativeFrequencyCurveView

class SilenceCurveView(
    context: Context,
    recipe: NativeCalibrationRecipe
) : NativeFrequencyCurveView(context, recipe) {
    /**
     * Called by publish with the new points and selected index, and only when the edit is marked
     * changed.
     */
    var onCommit: ((List<SilencePoint>, Int) -> Unit)? = null
    /**
     * Called with the selected index after every published edit and after each selection change
     * made by selectPoint.
     */
    var onSelect: ((Int) -> Unit)? = null

    private val gesture = SilenceCurveGesture().apply {
        points = listOf(
            SilencePoint(20, -50),
            SilencePoint(200, -50),
            SilencePoint(2_000, -50),
            SilencePoint(20_000, -50),
        )
        // With four points, size - 1 = 3 is capped to 1, so the second point starts selected.
        selected = (points.size - 1).coerceAtMost(1)
        // The bound copies record the points and selection last accepted. bind compares against
        // them to decide whether a rebind may keep a running drag.
        boundPoints = points
        boundSelected = selected
        editable = true
    }
    /**
     * Handed to each new DiscreteSliderModel, floored at zero.
     */
    private val touchSlop: Float =
        ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * Pointer id of the finger driving the current drag, or INVALID_POINTER_ID when there is none.
     * releasePointer clears it while ownsTouchStream may stay set.
     */
    private var activePointer = MotionEvent.INVALID_POINTER_ID
    /**
     * True from a DOWN that hit a point until that stream ends, so later events of the stream are
     * consumed even after the drag itself was cancelled.
     */
    private var ownsTouchStream = false

    private val points: List<SilencePoint>
        get() = gesture.points

    override val selected: Int get() = gesture.selected

    init {
        contentDescription = context.getString(R.string.silence_graph_description)
    }

    /**
     * These overrides expose the gesture's current points to the base view, including a drag in
     * progress.
     */
    override val pointCount: Int
        get() = points.size

    override fun frequencyHz(index: Int): Int = points[index].hz

    override fun cutoffDb(index: Int): Int = points[index].db

    /**
     * Presents the curve as a SeekBar whose range is -96..0 dB and whose value is the selected
     * point's cutoff. Custom actions are offered only when the view is enabled and only when the
     * step each one takes is possible.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = SeekBar::class.java.name
        info.text = context.getString(
            R.string.silence_curve_accessibility_value,
            selected + 1,
            points.size,
            points[selected].hz,
            points[selected].db
        )
        info.setRangeInfo(
            AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
                -96f,
                0f,
                points[selected].db.toFloat()
            )
        )
        if (!isEnabled) return
        if (selected > 0) info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                R.id.silence_curve_previous_point_action,
                context.getString(R.string.silence_curve_previous_point)
            )
        )
        if (selected < points.lastIndex) info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                R.id.silence_curve_next_point_action,
                context.getString(R.string.silence_curve_next_point)
            )
        )
        // canAdjustFrequency decides whether a frequency step is offered. adjustFrequency itself
        // leaves the first and last points' hz unchanged.
        if (gesture.canAdjustFrequency(-1)) info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                R.id.silence_curve_lower_frequency_action,
                context.getString(R.string.silence_curve_lower_frequency)
            )
        )
        if (gesture.canAdjustFrequency(1)) info.addAction(
            AccessibilityNodeInfo.AccessibilityAction(
                R.id.silence_curve_higher_frequency_action,
                context.getString(R.string.silence_curve_higher_frequency)
            )
        )
        // At 0 dB there is nothing to raise and at -96 dB nothing to lower, so the matching scroll
        // action is left out.
        if (points[selected].db < 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction(
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
            context.getString(R.string.silence_curve_raise_cutoff)
        ))
        if (points[selected].db > -96) info.addAction(AccessibilityNodeInfo.AccessibilityAction(
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
            context.getString(R.string.silence_curve_lower_cutoff)
        ))
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
    }

    /**
     * A disabled view falls back to the default handling. Each branch returns whether a change was
     * made, and that becomes the action's result.
     */
    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (!isEnabled) return super.performAccessibilityAction(action, arguments)
        return when (action) {
            R.id.silence_curve_previous_point_action -> selectPoint(selected - 1)
            R.id.silence_curve_next_point_action -> selectPoint(selected + 1)
            R.id.silence_curve_lower_frequency_action -> adjustFrequency(-1)
            R.id.silence_curve_higher_frequency_action -> adjustFrequency(1)
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> adjustCutoff(1)
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> adjustCutoff(-1)
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> {
                // A missing or non-finite progress value makes the whole call return false.
                // Otherwise the value is rounded and clamped, so 12.4 becomes 12 and then 0.
                val requested = arguments
                    ?.takeIf {
                        it.containsKey(
                            AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE
                        )
                    }
                    ?.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                    ?.takeIf(Float::isFinite)
                    ?.roundToInt()
                    ?: return false
                // The selection is saved before cancel() and written back, so the new cutoff lands
                // on the point that was selected when the action arrived.
                val current = gesture.selected
                gesture.cancel()
                gesture.selected = current
                val point = gesture.points[current]
                val edit = gesture.applyPoint(SilencePoint(point.hz, requested.coerceIn(-96, 0)))
                releasePointer()
                invalidate()
                // applyPoint returns null when it makes no edit. Then nothing is published and the
                // action reports failure.
                if (edit == null) false else {
                    publish(edit)
                    true
                }
            }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    /**
     * Pushes a new config and new visuals into the view. The points and selection are replaced
     * unless a drag is running on exactly the points and selection it started from, in which case
     * the drag survives the rebind. changed collects every visible difference so that a single
     * invalidate covers all of them.
     */
    fun bind(
        config: SilenceGateConfig,
        selectedIndex: Int,
        trace: List<Float>?,
        maximumHz: Int,
        accent: Int,
        ink: Int,
        muted: Int,
        editable: Boolean
    ) {
        val wasDragging = gesture.drag != null
        val newPoints = config.points
        val editableChanged = gesture.editable != editable
        gesture.editable = editable
        // An out-of-range index is pinned to the new points, so 9 with four points becomes 3.
        val clamped = selectedIndex.coerceIn(newPoints.indices)
        val dragging = gesture.drag != null
        var changed = false
        run {
            if (dragging) {
                // A rebind with the points the drag started from keeps the active drag.
                if (editable && newPoints == gesture.boundPoints && clamped == gesture.boundSelected) return@run
                // Any other rebind during a drag drops the drag, since its model was built on
                // points that no longer match.
                gesture.cancel()
            }
            val samePoints = gesture.points == newPoints
            val selectionChanged = gesture.selected != clamped
            // The incoming list is copied, so later changes to the caller's list do not reach the
            // gesture.
            if (!samePoints) gesture.points = newPoints.toList()
            gesture.selected = clamped
            gesture.boundPoints = gesture.points
            gesture.boundSelected = clamped
            // A dropped drag counts as a change so that the view is redrawn.
            if (dragging || !samePoints || selectionChanged || editableChanged) changed = true
        }
        // If a drag existed before and none is left now, the pointer is released so the parent may
        // intercept touches again.
        if (wasDragging && gesture.drag == null) releasePointer()
        // A trace with fewer than two samples is treated as no trace.
        val usableTrace = trace?.takeIf { it.size >= 2 }
        if (sampled != usableTrace) {
            sampled = usableTrace?.toList()
            changed = true
        }
        // Clamped to 20..20000 Hz, so 48000 becomes 20000.
        val clampedMaximum = maximumHz.coerceIn(20, 20_000)
        if (this.maximumHz != clampedMaximum) {
            this.maximumHz = clampedMaximum
            changed = true
        }
        var needsRedraw = true
        // The enabled state follows editable. When it flips, the view redraws whatever the other
        // flags say.
        if (isEnabled != editable) {
            isEnabled = editable
        } else {
            needsRedraw = changed
        }
        // Points use the accent color while editable and the muted color otherwise.
        val targetPointColor = if (editable) accent else muted
        var motion = colorMotion
        // The first bind builds the color transition and sets the colors directly, so the view
        // starts at the given colors. Every bind then hands the targets to retarget.
        if (motion == null) {
            motion = ViewColorTransition(
                this,
                intArrayOf(accent, ink, muted, targetPointColor),
                {
                    colorMotion?.let { colors ->
                        this.accent = colors.color(0)
                        this.ink = colors.color(1)
                        this.muted = colors.color(2)
                        this.pointColor = colors.color(3)
                    }
                    invalidate()
                },
                null
            )
            colorMotion = motion
            this.accent = accent
            this.ink = ink
            this.muted = muted
            this.pointColor = targetPointColor
            invalidate()
        }
        motion.retarget(accent, ink, muted, targetPointColor)
        if (needsRedraw) invalidate()
    }

    /**
     * A DOWN always clears the previous gesture and ownership first. It claims the stream only
     * when the view is enabled and editable, the plot has positive size, and the touch lies inside
     * the plot grown by the hit radius and near a point. Otherwise it returns false, and the rest
     * of that stream is not delivered here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            cancelGesture(clearOwnership = true)
            if (isEnabled) {
                val x = event.x
                val y = event.y
                val geometry = plotGeometry
                val hitRadius = pointHitRadiusPx
                val top = geometry.top
                val bottom = geometry.bottom
                val left = geometry.left
                val right = geometry.right
                gesture.cancel()
                if (gesture.editable && x.isFinite() && y.isFinite() &&
                    !(right - left <= 0f) && !(bottom - top <= 0f) &&
                    !(x < left - hitRadius) && !(x > right + hitRadius) &&
                    !(y < top - hitRadius) && !(y > bottom + hitRadius)
                ) {
                    // Nearest point within the hit radius; on a tie the current selection wins.
                    var bestDistance = hitRadius * hitRadius
                    var hit = -1
                    for (index in 0 until gesture.points.size) {
                        // A point's x is its frequency fraction of the plot width. Its y runs from
                        // 0 dB at the top to -96 dB at the bottom, so -50 dB sits about 52% of the
                        // height down.
                        val dx = (right - left) *
                            silenceFrequencyFraction(gesture.points[index].hz.toDouble()).toFloat() + left - x
                        val dy = (bottom - top) * (-gesture.points[index].db / 96f) + top - y
                        val distance = dy * dy + dx * dx
                        // bestDistance starts at the radius squared, so a point exactly on the
                        // radius still counts when nothing has been hit yet.
                        if (distance < bestDistance ||
                            distance == bestDistance && (hit == -1 || index == gesture.selected)
                        ) {
                            hit = index
                            bestDistance = distance
                        }
                    }
                    if (hit != -1) {
                        val previous = gesture.selected
                        gesture.selected = hit
                        // The drag model receives the points and the previous selection as they
                        // were at touch-down, the hit index, the start position and the plot
                        // geometry.
                        gesture.drag = DiscreteSliderModel(
                            gesture.points,
                            previous,
                            hit,
                            x,
                            y,
                            geometry,
                            touchSlop.coerceAtLeast(0f)
                        )
                        activePointer = event.getPointerId(0)
                        ownsTouchStream = true
                        // Stops a scrolling parent from taking over the stream while the point is
                        // dragged.
                        parent?.requestDisallowInterceptTouchEvent(true)
                        invalidate()
                        return true
                    }
                }
            }
            return false
        }
        // Streams whose DOWN hit no point are ignored.
        if (!ownsTouchStream) return false
        // covers host-subtree disablement without an ACTION_CANCEL.
        if (!isEnabled) cancelGesture(clearOwnership = false)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val index = event.findPointerIndex(activePointer)
                // Terminal topology can remove a pointer before its UP. Never commit a stale drop.
                if (index >= 0 && gesture.drag != null) {
                    gesture.move(event.getX(index), event.getY(index))
                } else {
                    gesture.cancel()
                }
                // Clearing drag before the release marks the touch as finished. The edit is marked
                // changed only when the final points differ from drag.range.
                val drag = gesture.drag as DiscreteSliderModel?
                var edit: SilenceCurveEdit? = null
                if (drag != null) {
                    gesture.drag = null
                    edit = SilenceCurveEdit(
                        gesture.points.toList(),
                        gesture.selected,
                        gesture.points != drag.range
                    )
                    // The committed points become the bound state that later binds compare
                    // against.
                    gesture.boundPoints = gesture.points
                    gesture.boundSelected = gesture.selected
                }
                releasePointer()
                ownsTouchStream = false
                if (edit != null) {
                    publish(edit)
                    // A drop is reported as a click only when it produced an edit.
                    super.performClick()
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // After a cancel the pointer id is invalid, so later moves in the stream are
                // swallowed without effect until UP or CANCEL.
                if (activePointer != MotionEvent.INVALID_POINTER_ID) {
                    val index = event.findPointerIndex(activePointer)
                    // If the tracked finger is missing from the event, the drag is cancelled but
                    // the stream stays owned.
                    if (index < 0) {
                        cancelGesture(clearOwnership = false)
                        return true
                    }
                    gesture.move(event.getX(index), event.getY(index))
                    // If move left no drag, the parent is allowed to intercept again.
                    if (gesture.drag == null) releasePointer()
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL -> cancelGesture(clearOwnership = true)
            // A second finger cancels the drag, and so does lifting the tracked finger. Ownership
            // stays, so the rest of the stream is consumed.
            MotionEvent.ACTION_POINTER_DOWN -> cancelGesture(clearOwnership = false)
            MotionEvent.ACTION_POINTER_UP ->
                if (event.getPointerId(event.actionIndex) == activePointer) {
                    cancelGesture(clearOwnership = false)
                }
        }
        return true
    }

    /**
     * Always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * A size change alters the plot geometry the drag was built on, so the drag is dropped first.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cancelGesture(clearOwnership = false)
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Losing window focus in the middle of a drag drops the drag rather than committing it.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) cancelGesture(clearOwnership = false)
        super.onWindowFocusChanged(hasWindowFocus)
    }

    /**
     * Detaching clears ownership as well as the drag.
     */
    override fun onDetachedFromWindow() {
        cancelGesture(clearOwnership = true)
        super.onDetachedFromWindow()
    }

    /**
     * Up and down step the cutoff by 1 dB. Left and right move the selection, or step the
     * frequency when Shift is held. Handled keys return true even when no step was possible.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isEnabled) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    adjustCutoff(1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    adjustCutoff(-1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (event.isShiftPressed) adjustFrequency(-1) else selectPoint(selected - 1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.isShiftPressed) adjustFrequency(1) else selectPoint(selected + 1)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Moves the selection without editing any point. An out-of-range index is clamped, so -1
     * becomes 0, and asking for the current point returns false with no callbacks. The bound state
     * is updated so a later bind sees the new selection.
     */
    fun selectPoint(index: Int): Boolean {
        cancelGesture(clearOwnership = false)
        gesture.cancel()
        val clamped = index.coerceIn(gesture.points.indices)
        if (clamped == gesture.selected) return false
        gesture.selected = clamped
        gesture.boundPoints = gesture.points
        gesture.boundSelected = clamped
        onSelect?.invoke(selected)
        invalidate()
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
        return true
    }

    /**
     * onSelect and the selection event fire for every edit, but onCommit fires only when the edit
     * is marked changed.
     */
    fun publish(edit: SilenceCurveEdit) {
        val selectedIndex = edit.selected
        if (edit.changed) onCommit?.invoke(edit.points, selectedIndex)
        onSelect?.invoke(selectedIndex)
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
    }

    /**
     * Steps the selected point's frequency by one hundredth on the frequency-fraction scale and
     * keeps it at least 1 Hz inside its neighbours, so hz stays strictly rising. The first and
     * last points keep their hz. Direction is capped to -1..1, and a direction of 0 or a
     * non-editable view yields no edit.
     */
    fun adjustFrequency(direction: Int): Boolean {
        val edit = if (gesture.editable && direction != 0) {
            val current = gesture.selected
            gesture.cancel()
            gesture.selected = current
            val point = gesture.points[current]
            val index = gesture.selected
            val hz = if (index != 0 && index != gesture.points.lastIndex) {
                silenceFrequencyAt(direction.coerceIn(-1, 1) / 100.0 + silenceFrequencyFraction(point.hz.toDouble()))
                    .coerceIn(gesture.points[index - 1].hz + 1, gesture.points[index + 1].hz - 1)
            } else {
                point.hz
            }
            gesture.applyPoint(SilencePoint(hz, point.db))
        } else {
            null
        }
        releasePointer()
        invalidate()
        return edit?.also(::publish) != null
    }

    /**
     * Steps the selected cutoff by direction dB within -96..0. At 0 dB a raise rebuilds the same
     * point, and applyPoint's result decides whether anything is published.
     */
    fun adjustCutoff(direction: Int): Boolean {
        val current = gesture.selected
        gesture.cancel()
        gesture.selected = current
        val db = (gesture.points[current].db + direction).coerceIn(-96, 0)
        val point = gesture.points[gesture.selected]
        val edit = gesture.applyPoint(SilencePoint(point.hz, db))
        releasePointer()
        invalidate()
        return edit?.also(::publish) != null
    }

    /**
     * Drops any drag and the tracked pointer. clearOwnership ends the stream too, while false
     * keeps swallowing the stream's remaining events.
     */
    fun cancelGesture(clearOwnership: Boolean) {
        gesture.cancel()
        releasePointer()
        if (clearOwnership) ownsTouchStream = false
        invalidate()
    }

    /**
     * Forgets the tracked pointer and lets the parent intercept touches again, leaving the gesture
     * itself as it is.
     */
    fun releasePointer() {
        activePointer = MotionEvent.INVALID_POINTER_ID
        parent?.requestDisallowInterceptTouchEvent(false)
    }
}
