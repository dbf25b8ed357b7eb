/*
 * Handles arrow, Home and End keys on one chip, moving focus among the enabled choices of its
 * NativeSegmentedChoice. Up and Down use the measured rows in placement to reach the nearest chip
 * by horizontal center in the next row that has an enabled chip; the other keys step through
 * enabled options in order, wrapping around. A key-down that moves focus records its key code on
 * the choice, so the matching key-up is consumed too. When activateOnFocusNavigation is set, a
 * move also requests selection of the new chip.
 */
package garravan.ui.components

import android.view.KeyEvent
import android.view.View

import kotlin.math.abs

/** Moves focus between enabled chips with the arrow, Home and End keys, following the measured rows. */
internal class NativeSegmentedChoiceKeyListener(
    private val choice: NativeSegmentedChoice,
    private val item: NativeChoice,
) : View.OnKeyListener {
    override fun onKey(
        view: View,
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // Returns infinity for a candidate that is not a child or sits in another row, so
        // minByOrNull prefers chips in the target row.
        fun rowDistance(
            candidate: NativeChoice,
            row: Int,
            horizontalCenter: Float,
        ): Float {
            val childIndex = choice.indexOfChild(choice.chips[candidate.id])
            if (childIndex < 0) return Float.POSITIVE_INFINITY
            val placement = choice.placement
            val slot = childIndex * 6
            if (placement[slot + 4] != row) return Float.POSITIVE_INFINITY
            val candidateCenter = placement[slot] + placement[slot + 2] / 2f
            return abs(candidateCenter - horizontalCenter)
        }

        // Gated, disabled, unfocused or modified keys pass through unhandled.
        if (!choice.isEnabled || !view.isEnabled || !acceptsNativeInput(view) || !view.hasFocus() || !event.hasNoModifiers()) {
            return false
        }
        val direction =
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> -1
                KeyEvent.KEYCODE_DPAD_DOWN -> 1
                // Left and Right swap under RTL so they follow the visual order; Home and End use
                // sentinel values.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (choice.layoutDirection == View.LAYOUT_DIRECTION_RTL) 1 else -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (choice.layoutDirection == View.LAYOUT_DIRECTION_RTL) -1 else 1
                KeyEvent.KEYCODE_MOVE_HOME -> Int.MIN_VALUE
                KeyEvent.KEYCODE_MOVE_END -> Int.MAX_VALUE
                else -> return false
            }
        // A key-up is consumed only when its key-down moved focus; the marker is cleared either
        // way.
        if (event.action == KeyEvent.ACTION_UP) {
            val handled = choice.handledNavigationKey
            val consume = handled != null && handled == keyCode
            choice.handledNavigationKey = null
            return consume
        }
        if (event.action != KeyEvent.ACTION_DOWN) {
            return false
        }
        // Cleared first, so a key-down that moves nothing leaves its key-up unconsumed.
        choice.handledNavigationKey = null

        val enabled = choice.options.filter(NativeChoice::enabled)
        if (enabled.isEmpty()) return false
        // Vertical keys need a measured layout; without one, they fall back to stepping through
        // enabled options.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
            choice.rowCount > 0 && choice.placement.size >= choice.childCount * 6
        ) {
            val origin = choice.chips[item.id] ?: return false
            val originIndex = choice.indexOfChild(origin)
            if (originIndex < 0) return false
            val placement = choice.placement
            val from = originIndex * 6
            val exitingHorizontal = placement[from] + placement[from + 2] / 2f
            // Rows without an enabled chip are skipped; leaving the first or last row returns
            // false without wrapping.
            var targetRow = placement[from + 4] + direction
            var target: NativeChoice? = null
            while (targetRow in 0 until choice.rowCount) {
                // Preserve horizontal alignment by distance, not by promising an exact physical
                // column across independently sized wrapped rows.
                target = enabled.minByOrNull { candidate -> rowDistance(candidate, targetRow, exitingHorizontal) }
                val targetView = target?.let { candidate -> choice.chips[candidate.id] }
                val targetIndex = targetView?.let(choice::indexOfChild) ?: -1
                if (targetIndex >= 0 && choice.placement[targetIndex * 6 + 4] == targetRow) break
                target = null
                targetRow += direction
            }
            val selectedTarget = target ?: return false
            val selectedView = choice.chips[selectedTarget.id] ?: return false
            if (!selectedView.requestFocus()) return false
            if (choice.activateOnFocusNavigation && !choice.isButton(selectedTarget.id)) {
                choice.requestSelection(selectedTarget.id)
            }
            choice.handledNavigationKey = keyCode
            return true
        }
        val currentIndex = enabled.indexOfFirst { option -> option.id == item.id }
        val destinationIndex =
            when (direction) {
                Int.MIN_VALUE -> 0
                Int.MAX_VALUE -> enabled.lastIndex
                else -> if (currentIndex >= 0) (currentIndex + direction + enabled.size) % enabled.size else 0
            }
        val destination = enabled[destinationIndex]
        val destinationView = choice.chips[destination.id] ?: return false
        if (!destinationView.requestFocus()) return false
        if (choice.activateOnFocusNavigation && !choice.isButton(destination.id)) {
            choice.requestSelection(destination.id)
        }
        choice.handledNavigationKey = keyCode
        return true
    }
}
