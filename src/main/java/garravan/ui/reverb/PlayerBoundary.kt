/*
 * Turns a trim boundary label into a slider that keyboard and accessibility users can adjust. bind
 * supplies the latest UI state and action callbacks. The focus, key and accessibility handlers set
 * up in init read those properties only when an event arrives, so before bind they fall through or
 * do nothing. Each handler gets the allowed range from inlineTrimBoundaryLimits and picks
 * trimStartMillis or trimEndMillis by target. Every change goes out through actions.editBoundary
 * as milliseconds.
 */
package garravan.ui.reverb

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.SeekBar
import androidx.annotation.StringRes
import garravan.ui.common.DropdownGroupKt.formatRangeTimeInput
import garravan.ui.text.view.ParagraphView
import kotlin.ranges.coerceIn

class PlayerBoundary(
    val label: ParagraphView,
    val target: InlineFineSeekTarget,
    @StringRes val descriptionRes: Int
) {
    /**
     * Null until bind runs. The handlers check for null, so events that arrive earlier are not
     * handled here.
     */
    var state: LibraryPlayerUiState? = null
    var actions: LibraryPlayerActions? = null

    fun bind(state: LibraryPlayerUiState, actions: LibraryPlayerActions) {
        this.state = state
        this.actions = actions
        // The label takes focus only when trim mode is on, boundary input is enabled and limits
        // exist for this target. Otherwise it cannot be reached by focus navigation.
        label.isFocusable = state.trimMode &&
                state.boundaryInputEnabled &&
                inlineTrimBoundaryLimits(state.durationMillis, target) != null
    }

    init {
        label.setOnFocusChangeListener { _, hasFocus ->
            val state = state
            if (hasFocus && state?.boundaryInputEnabled == true) {
                actions?.selectBoundary?.invoke(target)
            }
        }
        label.setOnKeyListener { _, keyCode, event ->
            val state = state
            val limits = state?.let { inlineTrimBoundaryLimits(it.durationMillis, target) }
            // Returning false leaves the key to the rest of the view system.
            if (state == null || !state.trimMode || !state.boundaryInputEnabled || limits == null) {
                return@setOnKeyListener false
            }
            val current = if (target == InlineFineSeekTarget.TRIM_START) {
                state.trimStartMillis
            } else {
                state.trimEndMillis
            }
            // Home and End jump straight to the limits. Key codes 19 and 22 add one second and 20
            // and 21 subtract one. The result is not clamped here, so a start of 500 ms stepped
            // back sends -500.0.
            val millis = when (keyCode) {
                KeyEvent.KEYCODE_MOVE_HOME -> limits.first.toDouble()
                KeyEvent.KEYCODE_MOVE_END -> limits.last.toDouble()
                19, 22 -> current.toDouble() + 1_000.0
                20, 21 -> current.toDouble() - 1_000.0
                else -> return@setOnKeyListener false
            }
            // Only the key-down edits. The matching key-up is still consumed, so both halves of
            // the press stay with this label. Other actions return false.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> actions?.editBoundary?.invoke(target, millis)
                KeyEvent.ACTION_UP -> Unit
                else -> return@setOnKeyListener false
            }
            true
        }
        label.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Without state, trim mode or limits, the node keeps only what super filled in.
                val state = state ?: return
                val enabled = state.boundaryInputEnabled
                val limits = inlineTrimBoundaryLimits(state.durationMillis, target)
                if (!state.trimMode || limits == null) return
                val minimum = limits.first
                val maximum = limits.last
                val current = if (target == InlineFineSeekTarget.TRIM_START) {
                    state.trimStartMillis
                } else {
                    state.trimEndMillis
                }
                // Reporting the SeekBar class name makes screen readers announce the label as an
                // adjustable slider.
                info.className = SeekBar::class.java.name
                info.contentDescription = host.context.getString(descriptionRes)
                val value = formatRangeTimeInput(current / 1_000.0)
                // stateDescription exists only from API 30. Older versions get the value in the
                // extras key that the AndroidX compat layer reads.
                if (Build.VERSION.SDK_INT >= 30) {
                    info.stateDescription = value
                } else {
                    info.extras.putCharSequence(
                        "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                        value
                    )
                }
                // A disabled node still shows its range but gets none of the adjusting actions
                // below.
                info.isEnabled = enabled
                // Positions are given in seconds. With limits 0..60000 and current 75000, the
                // range is 0f to 60f and the current value is clamped to 60f.
                info.setRangeInfo(
                    AccessibilityNodeInfo.RangeInfo.obtain(
                        AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                        minimum / 1_000f,
                        maximum / 1_000f,
                        current.coerceIn(limits) / 1_000f
                    )
                )
                if (enabled) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
                    // Scroll actions are offered only while there is room to move in that
                    // direction.
                    if (current < maximum) {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
                    }
                    if (current > minimum) {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
                    }
                }
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                arguments: Bundle?
            ): Boolean {
                val state = state ?: return super.performAccessibilityAction(
                    host,
                    action,
                    arguments
                )
                // Requests that are not accepted go to super, so default actions such as focus
                // still work.
                if (!state.trimMode || !state.boundaryInputEnabled) {
                    return super.performAccessibilityAction(host, action, arguments)
                }
                val limits = inlineTrimBoundaryLimits(state.durationMillis, target)
                // A set-progress request is taken before the limits check, so it is handled even
                // when limits is null.
                val requestedProgress = if (
                    action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id &&
                    arguments?.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) == true
                ) {
                    arguments.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                } else null
                if (requestedProgress != null) {
                    val millis = inlineTrimBoundaryProgressMillis(
                        requestedProgress,
                        state.durationMillis,
                        target
                    ) ?: return false
                    return actions?.editBoundary?.invoke(target, millis.toDouble()) ?: false
                }
                if (limits == null ||
                    (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD &&
                            action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                ) {
                    return super.performAccessibilityAction(host, action, arguments)
                }
                val current = if (target == InlineFineSeekTarget.TRIM_START) {
                    state.trimStartMillis
                } else {
                    state.trimEndMillis
                }
                // Worked example with limits 0..60000: span is 60f, so each step is 3f. A current
                // of 10000 ms is 10f and becomes 13f on a forward scroll.
                val progress = current.coerceIn(limits) / 1_000f
                val span = limits.last / 1_000f - limits.first / 1_000f
                // Each scroll moves the boundary by a twentieth of its allowed range.
                val nextProgress = progress + if (
                    action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                ) {
                    span / 20f
                } else {
                    -span / 20f
                }
                // The new value in seconds is converted back to milliseconds. The edit is rejected
                // when no value comes back.
                val millis = inlineTrimBoundaryProgressMillis(
                    nextProgress,
                    state.durationMillis,
                    target
                ) ?: return false
                return actions?.editBoundary?.invoke(target, millis.toDouble()) ?: false
            }
        }
    }
}
