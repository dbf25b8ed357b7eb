/*
 * A pill-shaped ViewGroup that centres one ParagraphView label and sends touch, hover,
 * activation-key and focus events to a ReverbClickController, which runs the stored action. For
 * accessibility, the label is hidden from screen-reader focus, and a role view spanning the whole
 * control carries button semantics through ReverbMergedRowAccessibility. The outline, the software
 * clip path and the pointer hit shape are all derived from the current size, with a radius of half
 * the shorter side. bindInput has to run again whenever action switches between null and non-null,
 * because the controller binding is chosen by that check; attaching calls it once.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView
import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.view.ViewCompat

import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint

import kotlin.math.roundToInt
import garravan.ui.input.phase.NativePointerLayerShape

/** Pill-shaped text action control with merged button semantics for accessibility. */
internal class LibraryTextActionSurface(context: Context, @JvmField internal var environment: ReverbViewEnvironment, sourceView: View): ViewGroup(context),
    NativeClickPhaseHost,
    NativePointerLayerShape,
    NativeMergedRowAccessibilityHost {
    @JvmField internal val label = ParagraphView(context, reverbButtonTextStyle(), environment.textDensity, environment.sharedFontResolver, environment.palette.primary)
    @JvmField internal val indication = ReverbRowIndication.install(this, environment.palette.primary) { reverbAnimatorDurationScale(context) }
    private val controller = ReverbClickController(this, object : NativeClickEnvironment {
        override val nativeInputRoot: View = sourceView
        // 48dp square minimum touch target; a down is admitted only inside the pill shape.
        override val minimumTouchWidthPx: Float get() = environment.textDensity.density * 48f
        override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
        // The radius argument is in dp. For a 200x96 px view at density 2, the shorter side is 96,
        // and 96 / 4 gives 24 dp, which is 48 px, half the height. The finger flag is true only
        // when pointer 0 is a finger.
        override fun admitDown(event: MotionEvent): Boolean = reverbGroupGeometry(width, height, environment.textDensity.density, minOf(width, height) / (environment.textDensity.density * 2f))
            .acceptsPointer(event.x, event.y, event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER, minimumTouchWidthPx)
        override fun interestedParent(event: MotionEvent): Boolean = false
        override fun longPressOwnershipChanged(owned: Boolean) = Unit
    }, ReverbRowIndicationSink(indication) { x, y, point -> point.set(x, y) })
    override val nativeClickEndpoint = ReverbClickPhaseEndpoint(controller)
    /**
     * The same object goes into every binding that bindInput creates.
     */
    private val identity = Any()
    /**
     * Used only to clip software-rendered drawing; onSizeChanged rebuilds it.
     */
    private val path = Path()
    @JvmField internal var action: (() -> Unit)? = null
    /**
     * The click lambda returns true only when action is non-null, because invoke returns Unit,
     * which is non-null. The state lambda reads isEnabled and the label each time it is queried.
     */
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(this, NativeMergedRowRole.BUTTON, { NativeMergedRowAccessibilityState(isEnabled, null, null, listOf(label)) }, { action?.invoke() != null }, null)

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        // Keeps screen readers from stopping on the label, so focus lands on this view with the
        // merged content.
        ViewCompat.setScreenReaderFocusable(label, false)
        addView(label)
        addView(mergedRowAccessibility.roleView)
        accessibilityDelegate = mergedRowAccessibility
        // onTouchEvent is overridden to go to the controller, so this listener fires only through
        // performClick calls.
        setOnClickListener { action?.invoke() }
        // The round-rect outline clips drawing on hardware canvases; draw clips with the path
        // otherwise.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, width, height, minOf(width, height) / 2f)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
    }

    override fun addChildrenForAccessibility(list: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(list)
    }

    fun bindInput() {
        // A null binding leaves the controller with nothing to run. The current focus is sent
        // again so the new binding starts with the right focus state.
        controller.bind(if (action == null) null else NativeClickBinding(identity, true, { action?.invoke() }))
        controller.focusChanged(isFocused)
    }

    override fun containsPointerLayer(x: Float, y: Float): Boolean =
        reverbGroupGeometry(width, height, environment.textDensity.density, minOf(width, height) / (environment.textDensity.density * 2f)).contains(x, y)

    /**
     * When the merged accessibility reports no node, the view is left out of the accessibility
     * tree.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? = if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

    /**
     * The generic class name leaves the button role to the merged role view.
     */
    override fun getAccessibilityClassName(): CharSequence = "android.view.View"

    /**
     * attached is set before bindInput so the binding is made on an attached controller.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); controller.attached = true; bindInput() }

    override fun onDetachedFromWindow() { controller.detached(); super.onDetachedFromWindow() }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect); controller.focusChanged(gainFocus)
    }

    /**
     * The non-short-circuit or lets the controller see every hover event, even when super has
     * already handled it.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean = super.onHoverEvent(event) or controller.hover(event)

    /**
     * Only DPAD centre, space and the two enter keys go to the controller; every other key gets
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE ||
        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) controller.key(event) else super.onKeyDown(keyCode, event)
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE ||
        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) controller.key(event) else super.onKeyUp(keyCode, event)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // roundToInt rounds halves up. With a width of 120 and a label width of 75, (120 - 75) / 2
        // = 22.5 becomes 23, so the label spans 23 to 98.
        val childLeft = ((width - label.measuredWidth) / 2f).roundToInt(); val childTop = ((height - label.measuredHeight) / 2f).roundToInt()
        label.layout(childLeft, childTop, childLeft + label.measuredWidth, childTop + label.measuredHeight)
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = (12f * environment.textDensity.density).roundToInt(); val verticalPadding = (8f * environment.textDensity.density).roundToInt()
        // An UNSPECIFIED spec reaches the label unchanged. Otherwise padding on both sides is
        // subtracted, clamped at 0, and passed as AT_MOST. At density 2 an EXACTLY 100 width gives
        // AT_MOST 52.
        val childWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) widthMeasureSpec
        else MeasureSpec.makeMeasureSpec(maxOf(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding * 2), MeasureSpec.AT_MOST)
        val childHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) heightMeasureSpec
        else MeasureSpec.makeMeasureSpec(maxOf(0, MeasureSpec.getSize(heightMeasureSpec) - verticalPadding * 2), MeasureSpec.AT_MOST)
        label.measure(childWidth, childHeight)
        // There is a floor of 58x40 dp that resolveSize can still cap. At density 2, a 40 px label
        // plus 48 px of padding is 88, so 116 is requested.
        val minWidth = (58f * environment.textDensity.density).roundToInt()
        val minHeight = (40f * environment.textDensity.density).roundToInt()
        setMeasuredDimension(resolveSize(maxOf(minWidth, label.measuredWidth + horizontalPadding * 2), widthMeasureSpec),
            resolveSize(maxOf(minHeight, label.measuredHeight + verticalPadding * 2), heightMeasureSpec))
        // The role view is measured exactly to the full size so its bounds cover the whole
        // control.
        mergedRowAccessibility.roleView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // invalidateOutline makes the outline provider rerun with the new size, matching the
        // rebuilt clip path.
        indication.onMeasured(environment.textDensity.density, w, h); path.rewind(); path.addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), minOf(w, h) / 2f, minOf(w, h) / 2f, Path.Direction.CW); invalidateOutline()
    }

    /**
     * Every touch goes to the controller, bypassing View's default press and click handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    override fun draw(canvas: Canvas) {
        // Hardware canvases rely on clipToOutline. Software canvases clip to the path, and the
        // finally block restores the canvas even if drawing throws.
        if (canvas.isHardwareAccelerated) return super.draw(canvas)
        val count = canvas.save()
        try { canvas.clipPath(path); super.draw(canvas) }
        finally { canvas.restoreToCount(count) }
    }
}
