/*
 * Connects a native range endpoint view to key and accessibility input, and sends every request to
 * input.edit with a gesture built from a readiness condition. Enter or D-pad center on key-down
 * calls selectOrAdjust with no value. The earlier and later custom actions step one unit from
 * input.position(). The alive flag is read by every condition and by the accessibility gate.
 * close() clears it once and detaches the listeners and delegate installed in init.
 */
package garravan.ui.reverb

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.R
import app.garravan.reverb.RenameUiCallbackGate

import garravan.ui.common.UiInputGesture
import garravan.ui.foundation.MutatorMutex
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.PlainTextAccessibilitySnapshot
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

class ReverbRangeEndpointActions(
    val view: NativeRangeEndpointView,
    val sourceWindow: View,
    val input: ReverbRangeEndpointInput,
    val interactionEnabled: () -> Boolean,
    scope: PlainTextAccessibilityWindowScope,
    val sourceNode: () -> NativeSourceAccessibilityNode,
) : AutoCloseable {
    var alive = true
    val keys = MutatorMutex()
    val label = view.context.getString(input.label)
    val earlier = view.context.getString(R.string.range_endpoint_earlier)
    val later = view.context.getString(R.string.range_endpoint_later)
    val earlierId = R.id.accessibility_custom_action_0
    val laterId = R.id.accessibility_custom_action_1

    /**
     * Accessibility text exposes only the label, and the gate's condition fails once this object
     * is closed or when the source node reports it is not present.
     */
    val textAccessibility = RenameUiCallbackGate(
        view,
        scope,
        { PlainTextAccessibilitySnapshot(label, { "" }, { "" }) },
        { alive && sourceNode().present },
        true,
    )

    /**
     * Losing focus clears keys, and close() removes this listener only if it is still the
     * installed one.
     */
    val focusListener = View.OnFocusChangeListener { _, hasFocus ->
        if (!hasFocus) keys.clear()
    }

    init {
        // Only key-down can be consumed: on key-up the && short-circuits to false, so an Enter
        // release, for example, goes on to the view's default handling.
        val keyListener = View.OnKeyListener { _, keyCode, event ->
            event.action == KeyEvent.ACTION_DOWN && when (keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> selectOrAdjust(null)
                else -> false
            }
        }

        // Exposes the earlier/later custom actions to accessibility services.
        val accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(earlierId, earlier))
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(laterId, later))
            }

            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
                when (action) {
                    earlierId -> adjustFromAccessibilityMenu(-1.0, sourceNode())
                    laterId -> adjustFromAccessibilityMenu(1.0, sourceNode())
                    else -> super.performAccessibilityAction(host, action, args)
                }
        }

        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        view.isClickable = false
        view.sourceAccessibilityNode = sourceNode
        view.onFocusChangeListener = focusListener
        view.setOnKeyListener(keyListener)
        view.accessibilityDelegate = accessibilityDelegate
        // Focusability and enabled state are computed once here, and nothing in this class
        // refreshes them later.
        view.isFocusable = actionEnabled()
        view.isEnabled = actionEnabled()
    }
    /**
     * The default gesture's condition is actionEnabled() plus alive, and input.edit's Boolean is
     * returned unchanged as the key listener's consumed result.
     */
    fun selectOrAdjust(
        value: Double?,
        gesture: UiInputGesture = input.createGesture { alive && interactionEnabled() && input.actionAvailable() && input.limits() != null },
    ): Boolean = input.edit(value, gesture)
    fun actionEnabled() = interactionEnabled() && input.actionAvailable() && input.limits() != null

    /**
     * A hidden or off-screen source node refuses at once without building a gesture. Otherwise the
     * gesture needs ownerReady(), a shown and enabled view, a visible window, and a window token
     * identical to sourceWindow's, which is null when detached.
     */
    fun adjustFromAccessibilityMenu(delta: Double, viewport: NativeSourceAccessibilityNode): Boolean {
        if (viewport.hidden || !viewport.visibleToUser) return false
        val gesture = input.createGesture {
            // Acts only while the endpoint is visible in the same window as its source.
            ownerReady() && view.isShown &&
                    view.isEnabled &&
                    view.windowVisibility == View.VISIBLE &&
                    view.windowToken.let { it != null && it === sourceWindow.windowToken }
        }
        // Float plus Double gives a Double target: position 3 with delta -1.0 gives 2.0.
        return input.edit(input.position().toFloat() + delta, gesture)
    }
    override fun close() {
        if (!alive) return
        alive = false
        keys.clear()
        // The identity check keeps any focus listener other code installed after construction,
        // while the key listener and delegate are always cleared.
        if (view.onFocusChangeListener === focusListener) view.onFocusChangeListener = null
        view.setOnKeyListener(null)
        view.accessibilityDelegate = null
        view.sourceAccessibilityNode = null
    }

    fun ownerReady() = alive &&
            interactionEnabled() &&
            sourceWindow.isAttachedToWindow &&
            sourceWindow.isShown &&
            input.resumed() &&
            input.actionAvailable()
}
