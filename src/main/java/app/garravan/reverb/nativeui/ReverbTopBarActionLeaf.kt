/*
 * A ViewGroup that draws one icon for a top-bar action. It routes touch, key, hover and focus
 * input into a ReverbClickController, while a child description view carries the accessibility
 * text. The accessibility action, the platform click listener and the controller's binding all end
 * in the same click lambda, and each path only runs it while the leaf is enabled. Hit testing for
 * downs and for the pointer layer is built from the same group geometry. The icon bounds and the
 * description view both use one centered square slot of density × 23 px, clamped to the view's
 * size.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.ReverbIconDrawable

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint

import kotlin.math.roundToInt
import garravan.ui.input.phase.NativePointerLayerShape

internal class ReverbTopBarActionLeaf(
    context: Context,
    private var environment: ReverbViewEnvironment,
    inputRoot: View,
    private val glyph: ReverbIcon,
    description: String,
) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape, NativeMergedRowAccessibilityHost {
    /**
     * Action run on activation; null leaves the leaf without an action. The controller binding
     * reads it only in onAttachedToWindow, so a change made later reaches the controller at the
     * next attach.
     */
    var click: (() -> Unit)? = null
    /**
     * A private token given to both the accessibility delegate and the click binding, so both name
     * this leaf by the same object.
     */
    private val identity = Any()
    private var icon: ReverbIconDrawable =
        ReverbIconDrawable(glyph, environment.textDensity.density, environment.palette.onSurface)
    private val descriptionView = ReverbTopBarDescriptionView(context, description)
    // The description view is the only accessibility child of the merged row.
    override val accessibilityChildren = listOf(descriptionView)

    override val mergedRowAccessibility = ReverbMergedRowAccessibility(
        this,
        NativeMergedRowRole.BUTTON,
        { identity },
        {
            // Accessibility click: runs click and returns true only when the leaf is enabled and a
            // click is set, otherwise returns false.
            if (isEnabled) {
                val currentClick = click
                if (currentClick != null) {
                    currentClick()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        },
        null,
    )

    /**
     * Feedback coloured with the palette's onSurface and timed by the animator duration scale. The
     * controller feeds it through the sink below, and updateGeometry tells it the size.
     */
    private val indication = ReverbRowIndication.install(
        this,
        this.environment.palette.onSurface,
    ) { reverbAnimatorDurationScale(context) }
    /**
     * The indication sink copies pointer coordinates unchanged into out.
     */
    private val controller = ReverbClickController(
        this,
        object : NativeClickEnvironment {
            override val nativeInputRoot: View = inputRoot
            // Read on every access, so it follows the current environment density. For example,
            // density 2.0 gives 96 px, and the height uses the same value.
            override val minimumTouchWidthPx: Float
                get() = this@ReverbTopBarActionLeaf.environment.textDensity.density * 48f
            override val minimumTouchHeightPx: Float
                get() = minimumTouchWidthPx
            // Admits a down only if the group geometry accepts the first pointer's position, given
            // whether that pointer is a finger and the minimum touch width.
            override fun admitDown(event: MotionEvent): Boolean =
                reverbGroupGeometry(
                    this@ReverbTopBarActionLeaf.width,
                    this@ReverbTopBarActionLeaf.height,
                    environment.textDensity.density,
                    15f,
                ).acceptsPointer(
                    event.x,
                    event.y,
                    event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                    minimumTouchWidthPx,
                )

            // The leaf never hands a gesture to a parent and ignores long-press ownership changes.
            override fun interestedParent(event: MotionEvent): Boolean = false
            override fun longPressOwnershipChanged(owned: Boolean) = Unit
        },
        ReverbRowIndicationSink(indication) { x, y, out -> out.set(x, y) },
    )
    override val nativeClickEndpoint = ReverbClickPhaseEndpoint(controller)

    /**
     * Uses the same width, height, density and 15f as admitDown, so pointer-layer hits and
     * accepted downs share one shape.
     */
    override fun containsPointerLayer(xPx: Float, yPx: Float): Boolean =
        reverbGroupGeometry(
            width,
            height,
            environment.textDensity.density,
            15f,
        ).contains(xPx, yPx)

    override fun addChildrenForAccessibility(outChildren: ArrayList<View>) =
        mergedRowAccessibility.addChildrenForAccessibility(outChildren)

    /**
     * Returns no node while the merged row reports the node absent.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent()) super.createAccessibilityNodeInfo() else null

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        // A ViewGroup skips onDraw by default, so drawing is enabled here for the icon painted in
        // onDraw.
        setWillNotDraw(false)
        accessibilityDelegate = mergedRowAccessibility
        addView(descriptionView)
        // Platform clicks only act while the leaf is enabled.
        setOnClickListener {
            if (isEnabled) click?.invoke()
        }
    }

    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        controller.focusChanged(gainFocus)
    }

    /**
     * The platform call comes first so that the controller still sees every hover event; with the
     * calls inside the || expression, short-circuiting could skip the controller.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        val platformHandled = super.dispatchHoverEvent(event)
        val clickHandled = controller.hover(event)
        return platformHandled || clickHandled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        // The binding is null when click is null at attach. Its action calls performClick, which
        // goes through the listener set in init, so the enabled check still applies.
        controller.bind(
            click?.let {
                NativeClickBinding(identity, isEnabled, { performClick() })
            },
        )
        controller.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Activation keys go only to the controller, and its result is returned without the
        // platform default; other keys fall back to super.
        if (keyCode.isActivationKey) return controller.key(event)
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode.isActivationKey) return controller.key(event)
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Every touch goes to the controller, and its result alone decides whether the event is
     * consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    override fun onDraw(canvas: Canvas) = icon.draw(canvas)
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) =
        updateGeometry(w, h)

    /**
     * Takes the offered size whatever the spec mode, and measures only the description view,
     * exactly, to the icon slot. For example, density 2.0 gives a 46 px slot, clamped to the
     * offered width and height.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val density = environment.textDensity.density
        val slot =
            (density * 23f).roundToInt()
        val iconWidth = minOf(slot, width)
        val iconHeight = minOf(slot, height)
        // The description view is measured to the icon's slot.
        descriptionView.measure(
            appTopBarExact(iconWidth),
            appTopBarExact(iconHeight),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Centers the child by rounding half of the leftover space. For example, a 112 px width
        // with a 46 px child gives start 33.
        val start = ((width - descriptionView.measuredWidth) / 2f).roundToInt()
        val top = ((height - descriptionView.measuredHeight) / 2f).roundToInt()
        val end = start + descriptionView.measuredWidth
        val bottom = top + descriptionView.measuredHeight
        descriptionView.layout(start, top, end, bottom)
    }

    /**
     * Keeps the icon's direction in step when the RTL setting changes without a size change.
     */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        icon.setLayoutDirection(layoutDirection)
    }

    /**
     * Repeats onMeasure's slot math, so the icon bounds match the description view's box. On a 112
     * × 96 view at density 2.0, the 46 px slot lands at left 33 and top 25. It also passes the new
     * size and density to the indication.
     */
    private fun updateGeometry(width: Int, height: Int) {
        icon.setLayoutDirection(this.layoutDirection)
        val density = environment.textDensity.density
        val slot =
            (density * 23f).roundToInt()
        val iconWidth = minOf(slot, width)
        val iconHeight = minOf(slot, height)
        val left = ((width - iconWidth) / 2f).roundToInt()
        val top = ((height - iconHeight) / 2f).roundToInt()
        icon.setBounds(left, top, left + iconWidth, top + iconHeight)
        indication.onMeasured(density, width, height)
    }
}
