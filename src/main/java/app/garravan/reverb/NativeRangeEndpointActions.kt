/*
 * Turns keyboard, focus and accessibility input on one range endpoint view (start or end) into
 * edits of the shared RangeExportEditorState. Key presses, focus gain and accessibility actions
 * all end in selectOrAdjust. That method reads the current edit values, clamps any requested time
 * to the endpoint's limits and builds the update. It then checks the input gesture and, only if
 * admitted, pauses preview, selects this endpoint and applies the update. A held key reuses one
 * gesture across its auto-repeats, and close() detaches every listener and delegate this class
 * installed.
 */
package app.garravan.reverb

import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.Lifecycle

import garravan.ui.text.view.NativeSourceAccessibilityNode
import app.garravan.reverb.nativeui.PlainTextAccessibility
import app.garravan.reverb.nativeui.PlainTextAccessibilitySnapshot
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

import kotlin.math.max
import kotlin.math.min
import garravan.ui.reverb.RangeEditTarget
import garravan.ui.reverb.NativeRangeEndpointView
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput

internal class NativeRangeEndpointActions(
    internal val view: NativeRangeEndpointView,
    private val sourceWindow: View,
    private val state: RangeExportEditorState,
    private val target: RangeEditTarget,
    private val lifecycle: Lifecycle,
    private val interactionEnabled: () -> Boolean,
    scope: PlainTextAccessibilityWindowScope,
    private val sourceNode: () -> NativeSourceAccessibilityNode,
) : AutoCloseable {
    /**
     * Set false only by close() and never reset; the node presence check, accessibility actions
     * and actionReady all read it.
     */
    private var alive = true
    /**
     * Tracks the key currently held down and the gesture it started, so that key's auto-repeat
     * events share one gesture.
     */
    private val keys = RangeEndpointKeyOwner()
    private val label = view.context.getString(
        if (target == RangeEditTarget.START) R.string.range_start_accessibility
        else R.string.range_end_accessibility,
    )
    private val earlier = view.context.getString(R.string.range_endpoint_earlier)
    private val later = view.context.getString(R.string.range_endpoint_later)
    /**
     * Ids for the two custom accessibility actions that move the endpoint one second earlier or
     * later.
     */
    private val earlierId = R.id.accessibility_custom_action_0
    private val laterId = R.id.accessibility_custom_action_1
    // Only the endpoint's label is exposed, as a description; the value is its state description.
    private val textAccessibility = PlainTextAccessibility(
        view,
        scope,
        { PlainTextAccessibilitySnapshot(label, { null }, { null }) },
        {
            // The text node counts as present only while this object is open and the source node
            // exists.
            alive && sourceNode().present
        },
        true,
    )
    /**
     * Gaining focus selects the endpoint without moving it; losing focus drops the held key so a
     * later key-up is not matched.
     */
    private val focusListener = View.OnFocusChangeListener { _, focused ->
        if (focused) selectOrAdjust() else keys.clear()
    }

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        view.isClickable = false
        view.setSourceAccessibilityNode(sourceNode)
        view.onFocusChangeListener = focusListener
        view.setOnKeyListener { _, keyCode, event ->
            // null selects the endpoint without moving it
            val setValue = when (keyCode) {
                // Steps are one second, e.g. a value of 12.0 becomes 11.0, then is clamped to the
                // limits in selectOrAdjust.
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT,
                -> state.targetValue(target) - 1.0
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                -> state.targetValue(target) + 1.0
                // Home and End jump to the lower or upper limit; without limits the key is left
                // unhandled.
                KeyEvent.KEYCODE_MOVE_HOME ->
                    rangeEndpointLimits(state.durationSeconds, target)?.start?.toDouble()
                        ?: return@setOnKeyListener false
                KeyEvent.KEYCODE_MOVE_END ->
                    rangeEndpointLimits(state.durationSeconds, target)?.endInclusive?.toDouble()
                        ?: return@setOnKeyListener false
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                -> null
                else -> return@setOnKeyListener false
            }
            when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Only the first down event of a press starts a gesture; repeats (repeatCount > 0)
                // reuse the stored one.
                if (event.repeatCount == 0) {
                    keys.clear()
                    keys.keyCode = keyCode
                    keys.gesture = state.inputGesture(::actionReady) {}
                }
                // A repeat for a key other than the tracked one is consumed but does nothing.
                val gesture = keys.gesture?.takeIf { keys.keyCode == keyCode } ?: return@setOnKeyListener true
                selectOrAdjust(setValue, gesture)
                true
            }
            KeyEvent.ACTION_UP -> {
                // Releasing a key that is not the tracked one is consumed without clearing the
                // held state.
                if (keys.keyCode != keyCode) return@setOnKeyListener true
                keys.clear()
                true
            }
            else -> false
        }
        }
        view.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(v: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(v, info)
                textAccessibility.populate(info)
                val limits = rangeEndpointLimits(state.durationSeconds, target)
                val enabled = actionEnabled()
                // Reported as a slider only when the endpoint has limits; otherwise as a plain
                // view.
                info.className = if (limits == null) "android.view.View" else "android.widget.SeekBar"
                // The label is the content description and the formatted time is the state
                // description, so the value is not read as text.
                info.text = null
                info.contentDescription = label
                AccessibilityNodeInfoCompat.wrap(info).stateDescription =
                    formatRangeTimeInput(state.targetValue(target).toDouble())
                // Shown as selected when this endpoint was the last one edited.
                info.isSelected = state.lastTarget == target
                info.isEnabled = enabled
                info.isCheckable = false
                info.isClickable = true
                info.isLongClickable = false
                info.isFocusable = enabled
                info.isFocused = view.isFocused
                info.isScreenReaderFocusable = true
                // Runs before sourceNode().populate, so anything that call writes replaces these
                // property values.
                info.setBoundsInParent(Rect())
                sourceNode().populate(info)
                if (enabled) {
                    // Only the focus action matching the current input focus state is offered.
                    val focus = if (view.isFocused) {
                        AccessibilityAction.ACTION_CLEAR_FOCUS
                    } else {
                        AccessibilityAction.ACTION_FOCUS
                    }
                    info.addAction(focus)
                    info.addAction(AccessibilityAction.ACTION_CLICK)
                    info.addAction(AccessibilityAction.ACTION_SET_PROGRESS)
                    info.addAction(AccessibilityAction(earlierId, earlier))
                    info.addAction(AccessibilityAction(laterId, later))
                }
                if (limits != null) {
                    val min = limits.start
                    val max = limits.endInclusive
                    // Clamped so the reported progress stays inside min..max even if the state
                    // holds a value outside the limits.
                    val progress = state.targetValue(target).coerceIn(limits)
                    info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                        min,
                        max,
                        progress,
                    )
                    // Scroll actions are offered only when there is room to move in that
                    // direction.
                    if (enabled && progress < max(min, max)) {
                        info.addAction(AccessibilityAction.ACTION_SCROLL_FORWARD)
                    }
                    if (enabled && progress > min(min, max)) {
                        info.addAction(AccessibilityAction.ACTION_SCROLL_BACKWARD)
                    }
                } else {
                    info.rangeInfo = null
                }
            }

            override fun performAccessibilityAction(
                v: View,
                action: Int,
                arguments: Bundle?,
            ): Boolean {
                // Every action, accessibility focus included, is refused after close, after
                // detach, or while the source node is absent.
                if (!alive || !view.isAttachedToWindow || !sourceNode().present) return false
                // The text helper gets the first chance; a non-null result from it is final.
                textAccessibility.performAction(action, arguments)?.let { return it }
                // Accessibility focus changes go to the framework even when editing is disabled.
                if (action in intArrayOf(
                        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                        AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
                    )
                ) {
                    return super.performAccessibilityAction(v, action, arguments)
                }
                if (!actionEnabled()) return false
                return when (action) {
                    AccessibilityNodeInfo.ACTION_CLICK -> {
                        // A click selects the endpoint without moving it, then lets the view's
                        // framework click through.
                        selectOrAdjust().also { view.allowFrameworkClickEvent() }
                    }
                    AccessibilityAction.ACTION_SET_PROGRESS.id -> {
                        // Without a progress argument the action fails; the float value is clamped
                        // later in selectOrAdjust.
                        if (arguments?.containsKey(
                                AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE,
                            ) == true
                        ) {
                            selectOrAdjust(
                                arguments.getFloat(
                                    AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE,
                                ).toDouble(),
                            )
                        } else {
                            false
                        }
                    }
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                    -> {
                        val limits = rangeEndpointLimits(state.durationSeconds, target)
                            ?: return false
                        val source = state.targetValue(target).coerceIn(limits)
                        // Steps by a twentieth of the span, e.g. limits 0..60 give a step of 3, so
                        // forward from 10 requests 13.
                        val step = (max(limits.start, limits.endInclusive) -
                            min(limits.start, limits.endInclusive)) / 20f
                        val sign = if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) -1 else 1
                        selectOrAdjust((source + (sign * step)).toDouble())
                    }
                    // The custom actions move by one second, like the arrow keys.
                    earlierId -> selectOrAdjust(state.targetValue(target) - 1.0)
                    laterId -> selectOrAdjust(state.targetValue(target) + 1.0)
                    AccessibilityNodeInfo.ACTION_FOCUS,
                    AccessibilityNodeInfo.ACTION_CLEAR_FOCUS,
                    -> super.performAccessibilityAction(v, action, arguments)
                    else -> false
                }
            }
        })
        // Focusability and enabled state are computed once here, from the conditions in
        // actionEnabled.
        view.isFocusable = actionEnabled()
        view.isEnabled = actionEnabled()
    }

    /**
     * Editing needs interaction enabled, a usable duration and limits for this endpoint.
     */
    internal fun actionEnabled(): Boolean =
        interactionEnabled() && state.durationActionAvailable &&
            rangeEndpointLimits(state.durationSeconds, target) != null

    // Admission check for input gestures: the source window must be visible, focused and resumed.
    private fun actionReady(): Boolean =
        alive && interactionEnabled() && sourceWindow.isAttachedToWindow &&
            sourceWindow.isShown && sourceWindow.hasWindowFocus() &&
            lifecycle.currentState >= Lifecycle.State.RESUMED && state.durationActionAvailable

    /**
     * Repeated calls do nothing after the first.
     */
    override fun close() {
        if (!alive) return
        alive = false
        keys.clear()
        // The focus listener is removed only if it is still this object's, so one installed later
        // is kept.
        if (view.onFocusChangeListener === focusListener) view.onFocusChangeListener = null
        view.setOnKeyListener(null)
        view.accessibilityDelegate = null
        view.setSourceAccessibilityNode(null)
    }

    /**
     * Callers without a key gesture get a new gesture per call; a null time selects the endpoint
     * without changing values.
     */
    private fun selectOrAdjust(
        requestedSeconds: Double? = null,
        gesture: RangeInputGesture = state.inputGesture(::actionReady) {},
    ): Boolean {
        val current = state.currentEditValues()
        val duration = state.durationSeconds
        val limits = rangeEndpointLimits(duration, target)
        // Non-finite current or requested values, or missing limits, reject the edit before any
        // state changes.
        if (
            limits == null ||
            !current.startSeconds.isFinite() ||
            !current.endSeconds.isFinite() ||
            requestedSeconds?.isFinite() == false
        ) {
            return false
        }
        // The requested time is clamped first, e.g. 75 with limits 0..60 becomes 60 before
        // adjustRangeEditTarget runs.
        val update = requestedSeconds?.let {
            val bounded = it.coerceIn(
                limits.start.toDouble(),
                limits.endInclusive.toDouble(),
            )
            adjustRangeEditTarget(current, target, bounded.toFloat(), duration)
        } ?: RangeEditUpdate(current)
        // Checked after the update is built; a refused gesture leaves the state untouched.
        if (!gesture.admit()) return false
        // Preview is paused before this endpoint is selected and the update is applied.
        state.pausePreview()
        state.selectTarget(target)
        state.applyEditUpdate(update)
        return true
    }
}
