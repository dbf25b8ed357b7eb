/*
 * Base for a clickable row container whose touch, key, hover and focus input all go to a
 * ViewClickController, which drives a press indication installed on the row. The row counts as
 * enabled only when both bindAction's flag and the View enabled state are true. Every change to
 * either of them rebinds the controller with the current enabled flag and actions. Platform clicks
 * from performClick reach activate, which calls the subclass's activateRow only after canActivate
 * passes again. Subclasses supply activateRow and hasRowAction and call layoutRowIndication once
 * sizes are known.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup

import garravan.ui.common.SlotHolder4
import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.foundation.MutatorMutex
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.ViewClickController

abstract class NativeClickableRow(
    context: Context,
    onClick: () -> Unit,
) : ViewGroup(context), NativeClickPhaseHost {
    private val indication =
        Matrix.install(this, Color.BLACK) { context.resources.displayMetrics.density }
    internal val input =
        ViewClickController(
            this,
            MutatorMutex({ rootView }, this, 3.toByte()),
            SlotHolder4(indication) { },
        )
    final override val nativeClickEndpoint: ViewClickPhaseEndpoint = ViewClickPhaseEndpoint(input)
    internal var rowEnabled = false
    /**
     * Assigned at the end of init. A setEnabled call that runs before then, while the fields above
     * may still be unset, reads false and skips rebinding.
     */
    private val inputReady: Boolean

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        // The click listener checks canActivate again, so a click that reaches it by any path
        // still obeys the enabled, attached, shown and surface-input rules.
        setOnClickListener { activate() }
        inputReady = true
    }

    fun bindAction(color: Int, enabled: Boolean) {
        this.rowEnabled = enabled
        indication.updateColor(color)
        // When the enabled state changes, the setEnabled override already rebinds, so binding here
        // only when it did not change avoids binding twice.
        val changed = isEnabled != enabled
        isEnabled = enabled
        isFocusable = enabled
        if (!changed) bindInput()
    }

    abstract fun activateRow()

    val hasRowLongAction: Boolean
        get() = false

    val rowLongClickLabel: CharSequence?
        get() = null

    protected fun bindInput() {
        // The binding captures rowInputEnabled at call time, so it has to be redone whenever
        // rowEnabled or isEnabled changes.
        input.bind(
            NativeClickBinding(
                ownerKey = this,
                enabled = rowInputEnabled,
                onClick = { performClick() },
                onLongClick =
                    if (hasRowLongAction) {
                        { performLongClick() }
                    } else {
                        null
                    },
            )
        )
    }

    private fun activate() {
        if (canActivate()) activateRow()
    }

    internal fun canActivate(): Boolean =
        rowInputEnabled && hasRowAction && isAttachedToWindow && isShown &&
            nativeSurfaceInputAllowed(this)

    val rowInputEnabled: Boolean
        get() = rowEnabled && isEnabled

    abstract val hasRowAction: Boolean

    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        input.attached = true
        bindInput()
    }

    final override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    /**
     * Returns false without notifying listeners when the row cannot activate.
     */
    final override fun performClick() = canActivate() && super.performClick()

    final override fun performLongClick() =
        isAttachedToWindow && nativeSurfaceInputAllowed(this) && super.performLongClick()

    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event) else super.onKeyDown(keyCode, event)

    /**
     * Every touch goes to the controller instead of the ViewGroup's own touch handling.
     */
    final override fun onTouchEvent(event: MotionEvent): Boolean = input.touch(event)

    final override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        input.cancel()
    }

    final override fun onDetachedFromWindow() {
        input.detached()
        super.onDetachedFromWindow()
    }

    final override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event) else super.onKeyUp(keyCode, event)

    final override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // The controller sees every hover event, even ones the superclass already handled.
        return input.hover(event) || handled
    }

    override fun setEnabled(enabled: Boolean) {
        val changed = isEnabled != enabled
        super.setEnabled(enabled)
        if (changed && inputReady) bindInput()
    }

    val density: Float
        get() = resources.displayMetrics.density

    /**
     * Reads the current width and height, so it is only meaningful after layout.
     */
    fun layoutRowIndication() {
        indication.onMeasured(density, width, height)
    }
}
