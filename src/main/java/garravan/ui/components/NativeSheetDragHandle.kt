/*
 * The drag handle at the top of an action sheet: a rounded mark in 45% onSurfaceVariant, the
 * recipe's handle height tall with its vertical padding reserved above by the sheet column. A tap
 * (touch, activation key or accessibility click) runs the admitted press; the accessibility dismiss
 * action requests the admitted close, and requestClose refreshes the sheet's dismissal admission
 * before the node is described. Clicks also reach it through the sheet's phased pointer dispatch
 * (nativeClickEndpoint) and its tooltip reacts to hover and long press through tooltip.pointerNode.
 * The mark carries the label for accessibility; close releases the controller and the tooltip.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import app.garravan.reverb.R
import garravan.ui.foundation.MutatorMutex
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativePressToken
import garravan.ui.interaction.view.NativeStateToken
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.view.NativeSourceAccessibilityNode
import java.util.ArrayList
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A ViewGroup whose single child is the HandleMark; the handle sizes and places that mark itself
 * rather than leaving it to a layout pass. Touch, hover and the activation keys all go to one
 * ViewClickController, which is bound to performClick and so ends in the click listener that runs
 * the admitted press. The controller is bound in init and again on every attach, and it is
 * detached both on window detach and in close. Accessibility is built by hand: the action list is
 * rebuilt, the mark is the only child, and sourceNode can hide either node.
 */
class NativeSheetDragHandle(
    context: Context,
    style: NativeActionSheetStyle,
    private val requestClose: () -> Unit,
    runtime: NativeModalWindowRuntime,
    onAdmittedPress: () -> Unit,
    private val requestAdmittedClose: () -> Unit,
) : ViewGroup(context), NativeClickPhaseHost, AutoCloseable {
    /**
     * A plain field, so the click listener and the accessibility click both run the same admitted
     * press.
     */
    @JvmField val action: () -> Unit = onAdmittedPress
    /**
     * Hides the handle only when it yields a node that reports present == false; a null provider
     * or a null node leaves the default node in place.
     */
    var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null
    private var style = style
    /**
     * The same object is passed as the binding identity in init and on every attach, so every
     * binding of this handle carries one identity.
     */
    private val identity = Any()
    val mark = HandleMark(context, style)
    /**
     * Computed from the current style on each read, so a density change made through updateStyle
     * is picked up at once; at density 2.0 it is 96 px.
     */
    val minimumTouchTargetPx: Float get() = 48f * style.textDensity.density
    /**
     * Rounded to whole pixels on each read; for example, a padding of 8 dp at density 2.625 gives
     * 21 px.
     */
    val verticalTouchInsetPx: Int get() = (style.recipe.handleVerticalPaddingDp * style.textDensity.density).roundToInt()
    /**
     * The root is read through a lambda when the mutex asks for it, so it reflects the hierarchy
     * the handle is in at that moment, not at construction.
     */
    private val controller = ViewClickController(this, MutatorMutex({ rootView }, this, 6.toByte()), MarkIndication)
    override val nativeClickEndpoint: NativeClickPhaseEndpoint = ViewClickPhaseEndpoint(controller)
    /**
     * The mark's initializer has already set its contentDescription, so the tooltip receives the
     * finished label.
     */
    val tooltip = NativeSheetTooltip(this, style, runtime, mark.contentDescription.toString())

    init {
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isFocusable = true
        isScreenReaderFocusable = true
        setOnClickListener { action() }
        addView(mark)
        // The binding is enabled and targets performClick, which fires the listener above, so
        // presses the controller accepts run action through that listener.
        controller.bind(NativeClickBinding(identity, true, ::performClick))
    }

    /** Restyles the mark; only a change of sizes needs a new layout. */
    fun updateStyle(next: NativeActionSheetStyle) {
        // An equal style returns before the mark is repainted or a layout is requested.
        if (style == next) return
        // Only the density and the recipe feed onMeasure and onLayout; a palette-only change
        // repaints the mark through bindStyle and skips relayout.
        val relayout = style.textDensity != next.textDensity || style.recipe != next.recipe
        style = next
        mark.bindStyle(next)
        if (relayout) requestLayout()
    }

    /**
     * The handle reports itself as a plain View, not as a ViewGroup subclass.
     */
    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        // Returning null removes the handle from the accessibility tree while its source node
        // reports it absent.
        if (sourceNode?.invoke()?.present == false) return null
        return super.createAccessibilityNodeInfo()
    }

    /**
     * This replaces the default child walk without calling super, so the mark is the only child
     * that can be listed, and only while VISIBLE and not reported absent by its own sourceNode.
     */
    override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
        if (mark.visibility == VISIBLE && mark.sourceNode?.invoke()?.present != false) outChildren.add(mark)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        // The handle is rebound on each attach, and the controller is then synced with the focus
        // the view already has, since focus may have changed while the controller was detached.
        controller.bind(NativeClickBinding(identity, true, ::performClick))
        controller.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = style.textDensity.density
        // The width asks for 32 dp and the height for the recipe's handle height, each bounded by
        // the parent's spec; 32 dp at density 3 asks for 96 px.
        val width = resolveSize((32f * density).roundToInt(), widthMeasureSpec)
        val height = resolveSize((style.recipe.handleHeightDp * density).roundToInt(), heightMeasureSpec)
        // The mark is 4 dp thick, centred in the handle.
        val markHeight = (4f * density).roundToInt().coerceAtMost(height)
        mark.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(markHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The mark is centred with rounding; a 48 px handle with a 12 px mark puts the mark's top
        // at 18.
        val markTop = ((height - mark.measuredHeight) / 2f).roundToInt()
        mark.layout(0, markTop, width, markTop + mark.measuredHeight)
    }

    /**
     * Every touch goes to the controller, so View's own press and click handling never sees it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // super runs first so the view's own hover handling always happens; its result is kept if
        // the controller does not consume the event.
        val parentResult = super.onHoverEvent(event)
        return controller.hover(event) || parentResult
    }

    /**
     * Only the four activation keys, both down and up, go to the controller; every other key takes
     * normal dispatch, so focus navigation still works.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_SPACE -> controller.key(event)
        else -> super.dispatchKeyEvent(event)
    }

    /**
     * Accessibility click runs action directly, bypassing the controller. The four focus actions
     * fall through to the framework, and any other action reports unhandled.
     */
    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.ACTION_CLICK -> {
            this.action()
            true
        }
        AccessibilityAction.ACTION_DISMISS.id -> {
            requestAdmittedClose()
            true
        }
        AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.id,
        AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS.id,
        AccessibilityAction.ACTION_FOCUS.id,
        AccessibilityAction.ACTION_CLEAR_FOCUS.id -> super.performAccessibilityAction(action, arguments)
        else -> false
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        requestClose()
        info.className = View::class.java.name
        // Text and description are cleared, so the label is spoken from the mark child alone.
        info.text = null
        info.contentDescription = null
        info.isClickable = true
        info.isEnabled = true
        info.isFocusable = true
        info.isScreenReaderFocusable = true
        // reversed() iterates a new list, so removing actions does not disturb the loop.
        for (existing in info.actionList.reversed()) info.removeAction(existing)
        // The focus actions offered are the ones that flip the current state, followed by click
        // and a dismiss action with its own label.
        info.addAction(if (isAccessibilityFocused) AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
        info.addAction(if (isFocused) AccessibilityAction.ACTION_CLEAR_FOCUS else AccessibilityAction.ACTION_FOCUS)
        info.addAction(AccessibilityAction.ACTION_CLICK)
        info.addAction(AccessibilityAction(AccessibilityAction.ACTION_DISMISS.id, context.getString(R.string.native_sheet_dismiss_description)))
        // The source node populates last, so anything it writes overrides the fields set above.
        sourceNode?.invoke()?.populate(info)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        controller.focusChanged(gainFocus)
    }

    override fun close() {
        // Both steps run even if the first throws. The first failure is rethrown, with later
        // distinct failures attached as suppressed; the !== check avoids suppressing an exception
        // into itself, which Throwable rejects.
        var failure: Throwable? = null
        for (step in listOf({ controller.detached() }, { tooltip.close() })) {
            try {
                step()
            } catch (thrown: Throwable) {
                if (failure == null) failure = thrown else if (failure !== thrown) failure.addSuppressed(thrown)
            }
        }
        failure?.let { throw it }
    }

    /** The handle shows no pressed indication of its own; the sheet's motion is the feedback. */
    private object MarkIndication : NativeClickIndication {
        override fun press(press: NativePressToken) = Unit
        override fun release(press: NativePressToken) = Unit
        override fun cancel(press: NativePressToken) = Unit
        override fun stateEnter(token: NativeStateToken) = Unit
        override fun stateExit(token: NativeStateToken) = Unit
    }

    /** The rounded bar that carries the handle's accessibility label. */
    class HandleMark(context: Context, style: NativeActionSheetStyle) : View(context) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        /**
         * Also checked by the parent's addChildrenForAccessibility, so an absent mark is neither
         * listed as a child nor given a node.
         */
        var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null

        init {
            bindStyle(style)
            contentDescription = context.getString(R.string.native_sheet_drag_handle_description)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            // The mark is not a screen-reader focus stop of its own.
            isScreenReaderFocusable = false
        }

        fun bindStyle(style: NativeActionSheetStyle) {
            // The mark is painted in onSurfaceVariant at 45% alpha and redrawn through invalidate.
            paint.color = srgbColorWithAlpha(0.45f, style.palette.onSurfaceVariant)
            invalidate()
        }

        override fun getAccessibilityClassName(): CharSequence = View::class.java.name

        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
            if (sourceNode?.invoke()?.present == false) return null
            return super.createAccessibilityNodeInfo()
        }

        override fun onDraw(canvas: Canvas) {
            // The radius is half the shorter side, which gives a full pill; a 96 by 12 px mark
            // gets a radius of 6.
            val radius = min(width, height) * 0.5f
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        }
    }
}
