/*
 * Feeds the wheel's touch callbacks straight into the editor state, and sends key presses and
 * accessibility actions through step and commit. Those clamp the duration and push it into the
 * view between a begin and end edit call. Every such action is first gated by actionReady, which
 * the caller tunes through currentEnabled and exportLimit. close detaches all callbacks and stops
 * further actions.
 */
package app.garravan.reverb

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.lifecycle.Lifecycle

/**
 * Wraps the range duration wheel view: forwards its edit callbacks to the
 * editor state and exposes it to key navigation and accessibility as a seek bar.
 */
internal class NativeRangeSelectionDurationWheel(
    context: Context,
    private val state: RangeExportEditorState,
    private val lifecycle: Lifecycle,
) : AutoCloseable {
    /**
     * Cleared only by close; actionReady checks it, so actions after close are refused and repeat
     * close calls return early.
     */
    private var alive = true
    var currentEnabled = false
    /**
     * Passed to the state's wheel limit query, both for the accessibility range and for clamping
     * in commit.
     */
    var exportLimit = 0.0
    val view = RangeDurationWheelView(context).apply {
        accessibilityLabel = context.getString(R.string.range_export_duration)
        onInteractionStart = { state.beginSelectionDurationEdit() }
        onDurationChanged = { seconds -> state.setSelectionDuration(seconds) }
        onInteractionEnd = { state.endSelectionDurationEdit() }
        setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // The step result is returned, so a refused step leaves the key unhandled.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> step(forward = true)
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT -> step(forward = false)
                else -> false
            }
        }
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(view, info)
                // The SeekBar class name together with a float range lets accessibility services
                // present the wheel as adjustable.
                info.className = "android.widget.SeekBar"
                val max = state.selectionDurationWheelLimitExactSeconds(exportLimit)
                    .coerceAtLeast(0.0)
                    .toFloat()
                // A limit of 0.03 s gives a range of 0.03 to 0.03; a limit of 30 s gives 0.05 to
                // 30.
                val min = minOf(0.05f, max)
                info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                    min,
                    max,
                    state.selectionDurationExactSeconds.toFloat().coerceIn(min, max),
                )
                // Actions are advertised under the same gate that commit checks.
                if (actionReady()) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                }
            }

            override fun performAccessibilityAction(
                view: View,
                action: Int,
                arguments: Bundle?,
            ): Boolean = when (action) {
                // A missing bundle or progress value becomes NaN, which commit rejects as
                // non-finite.
                AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id ->
                    commit(
                        arguments
                            ?.getFloat(
                                AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE,
                                Float.NaN,
                            )
                            ?.toDouble()
                            ?: Double.NaN,
                    )
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> step(forward = true)
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> step(forward = false)
                else -> super.performAccessibilityAction(view, action, arguments)
            }
        }
    }

    /**
     * All conditions must hold: not closed, enabled by the caller and the view, attached, shown,
     * window-focused, lifecycle at least RESUMED, and the state allowing the action.
     */
    fun actionReady(): Boolean = alive &&
        currentEnabled &&
        view.isEnabled &&
        view.isAttachedToWindow &&
        view.isShown &&
        view.hasWindowFocus() &&
        lifecycle.currentState >= Lifecycle.State.RESUMED &&
        state.durationActionAvailable

    override fun close() {
        if (!alive) return
        alive = false
        view.setOnKeyListener(null)
        view.accessibilityDelegate = null
        view.clearFocus()
        view.onInteractionStart = null
        view.onDurationChanged = null
        view.onInteractionEnd = null
        // Ends the edit, so a close during an interaction still pairs the begin from
        // onInteractionStart.
        state.endSelectionDurationEdit()
    }

    private fun commit(requestedSeconds: Double): Boolean {
        val maximumSeconds = state.selectionDurationWheelLimitExactSeconds(exportLimit)
        if (!actionReady() ||
            !requestedSeconds.isFinite() ||
            !maximumSeconds.isFinite() ||
            maximumSeconds <= 0.0
        ) return false
        // Shortest selectable duration is 0.05 s, unless the limit is even shorter.
        val minimumSeconds = minOf(0.05, maximumSeconds)
        // With a 30 s limit, 0.02 s becomes 0.05 s and 45 s becomes 30 s.
        val acceptedSeconds = requestedSeconds.coerceIn(minimumSeconds, maximumSeconds)
        state.beginSelectionDurationEdit()
        // finally ensures the end call runs even if the view update throws.
        try {
            view.setSelectionDuration(acceptedSeconds.toFloat())
        } finally {
            state.endSelectionDurationEdit()
        }
        return true
    }

    /**
     * Moves one second from the exact current duration. For example, 0.5 s stepped backward gives
     * -0.5, which commit clamps to 0.05.
     */
    private fun step(forward: Boolean): Boolean = commit(
        state.selectionDurationExactSeconds + if (forward) 1.0 else -1.0,
    )
}
