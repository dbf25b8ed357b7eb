/*
 * Makes a rounded, focusable Android view that sends touch, hover, key and focus input to one
 * ViewClickController, which runs the view's current action. bindClick stores the action and the
 * enabled state, but hands the controller a new NativeClickBinding only when the enabled state
 * differs from the last binding. Detaching clears that binding, so attaching again always rebinds.
 * A touch down is admitted only when it lands on the rounded shape. Size changes re-measure the
 * indication and refresh the outline.
 */
package garravan.ui.reverb.home

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

import garravan.ui.common.SlotHolder4

import garravan.ui.components.NativeRoundedControlSurface
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.RowIndication
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.reverb.ReverbEnvironment

abstract class HomeClickable(
    context: Context,
    var currentEnvironment: ReverbEnvironment,
    private val nativeRoot: () -> View,
    cornerRadiusDp: Float?,
    enabled: Boolean,
) : NativeRoundedControlSurface(context, currentEnvironment.theme.density.density, cornerRadiusDp, enabled), NativeClickPhaseHost {
    /**
     * The lambda passed to Matrix.install reads the cached animator duration scale when install
     * calls it, not while this field is built.
     */
    val indication: RowIndication = Matrix.install(this, currentEnvironment.theme.palette.onSurface) {
        Matrix.readCachedAnimatorDurationScale(context)
    }
    private val key = Any()
    /**
     * Reads `action` each time it runs, so a binding made once keeps calling whichever action
     * bindClick stored last.
     */
    private val performCurrentClick: () -> Unit = { action() }
    var action: () -> Unit = {}
    private var clickBinding: NativeClickBinding? = null
    private val input = ViewClickController(
        host = this,
        environment = object : NativeClickEnvironment {
            override val minimumTouchWidthPx: Float
                get() = 48f * this@HomeClickable.currentEnvironment.theme.density.density
            override val minimumTouchHeightPx: Float
                get() = minimumTouchWidthPx
            override val nativeInputRoot: View
                get() = this@HomeClickable.nativeRoot()

            // A null cornerRadiusDp falls back to half the shorter side in dp. For a 100x60 px
            // view at density 2, that is 60 / (2 * 2) = 15 dp, or 30 px, so the short ends are
            // fully round. The finger flag comes from the tool type of the first pointer.
            override fun admitDown(event: MotionEvent): Boolean =
                Matrix.roundedGroupGeometry(
                    width = this@HomeClickable.width.toFloat(),
                    height = this@HomeClickable.height.toFloat(),
                    scale = this@HomeClickable.density,
                    requestedRadius = this@HomeClickable.cornerRadiusDp
                        ?: (minOf(this@HomeClickable.width, this@HomeClickable.height).toFloat() / (this@HomeClickable.density * 2f)),
                    outlineWidthDp = 1f,
                ).acceptsPointer(
                    x = event.x,
                    y = event.y,
                    finger = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                    minimumTouchWidthPx = minimumTouchWidthPx,
                )

            override fun interestedParent(event: MotionEvent): Boolean = false

            // Long-press ownership is not tracked for this control.
            override fun longPressOwnershipChanged(owned: Boolean) {}
        },
        indication = SlotHolder4(indication) {},
    )
    override val nativeClickEndpoint = ViewClickPhaseEndpoint(input)

    init {
        isClickable = true
        isFocusable = true
        // Clicks that arrive through the platform listener run the same current action as
        // controller clicks.
        setOnClickListener { performCurrentClick() }
    }

    fun bindClick(enabled: Boolean, onAction: () -> Unit) {
        action = onAction
        isEnabled = enabled
        isFocusable = enabled
        val current = clickBinding
        // An unchanged enabled state skips rebinding; the new action still takes effect through
        // performCurrentClick. After a detach, clickBinding is null, so this check never skips.
        if (current?.enabled == enabled) return
        val binding = NativeClickBinding(
            ownerKey = key,
            enabled = enabled,
            onClick = performCurrentClick,
        )
        clickBinding = binding
        input.bind(binding)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        input.attached = true
        // Needed because onDetachedFromWindow cleared clickBinding; the view's current enabled
        // state and action are bound again.
        bindClick(isEnabled, action)
    }

    override fun onDetachedFromWindow() {
        // The controller is told about the detach before the view's own detach handling runs.
        input.detached()
        clickBinding = null
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    /**
     * Only activation keys go to the controller, and its result is returned as whether the key was
     * handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) {
            input.key(event)
        } else {
            super.onKeyDown(keyCode, event)
        }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) {
            input.key(event)
        } else {
            super.onKeyUp(keyCode, event)
        }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // The controller gets every hover event, even when the superclass has already handled it.
        return input.hover(event) || handled
    }

    /**
     * Touches go only to the controller and never reach the superclass, so the click listener
     * fires from touch only if the controller triggers it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = input.touch(event)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        indication.onMeasured(currentEnvironment.theme.density.density, w, h)
        // Rebuilds the view outline for the new width and height.
        invalidateOutline()
    }
}
