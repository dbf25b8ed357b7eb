/*
 * Draws a pill-shaped top bar button that stacks a brand mark under a description view and routes
 * touch, key, hover and focus input into a ReverbClickController. Binding to the controller
 * happens only in onAttachedToWindow, based on whether click is set at that moment. The view's
 * size comes from measuring the mark, and each size change rebuilds the rounded clip path and the
 * outline. Accessibility goes through a merged row delegate that reports the button role, the
 * enabled state and the description view as its only child.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.ReverbBrandMarkView

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import garravan.ui.input.phase.NativePointerLayerShape

/**
 * The view passed in is not added as a child; it becomes the controller's native input root.
 */
internal class ReverbTopBarBrandAction(
    context: Context,
    var environment: ReverbViewEnvironment,
    view: View,
) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape, NativeMergedRowAccessibilityHost {

    /**
     * One object is reused in every binding made on attach, so repeated attaches present the same
     * identity to the controller.
     */
    private val identity = Any()
    private val mark = ReverbBrandMarkView(context, null)
    private val descriptionView = ReverbTopBarDescriptionView(
        context, context.getString(R.string.app_name),
    )
    /**
     * Only the description view is reported to accessibility; the mark is left out.
     */
    private val accessibilityChildren = listOf(descriptionView)
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(
        this,
        NativeMergedRowRole.BUTTON,
        { NativeMergedRowAccessibilityState(isEnabled, null, null, accessibilityChildren) },
        { performClick() },
        null,
    )
    private val softwareClip = Path()
    /**
     * Tinted with the palette's onSurface colour taken from the environment at construction, with
     * animation timing scaled by the context's animator duration scale.
     */
    private val indication: ReverbRowIndication = ReverbRowIndication.install(
        this, environment.palette.onSurface, context::reverbAnimatorDurationScale,
    )
    private val controller: ReverbClickController
    override val nativeClickEndpoint: ReverbClickPhaseEndpoint

    /**
     * Checked on attach to decide whether the controller gets a binding at all; the click listener
     * and the completion read it again when a click fires.
     */
    var click: (() -> Unit)? = null

    init {
        // Created in init because the environment object needs a reference to this view and its
        // current environment.
        controller = ReverbClickController(
            this,
            object : NativeClickEnvironment {
                // 48dp minimum touch target
                override val minimumTouchWidthPx: Float
                    get() = this@ReverbTopBarBrandAction.environment.textDensity.density * 48f
                override val minimumTouchHeightPx: Float
                    get() = minimumTouchWidthPx
                override val nativeInputRoot: View = view
                override fun admitDown(event: MotionEvent): Boolean {
                    val density = this@ReverbTopBarBrandAction.environment.textDensity.density
                    val geometry = reverbGroupGeometry(
                        width, height, density,
                        minOf(width, height) / (density * 2f),
                    )
                    // Tells the geometry whether the first pointer is a finger and passes the
                    // minimum touch width along with the point.
                    return geometry.acceptsPointer(event.x, event.y, event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER, minimumTouchWidthPx)
                }
                override fun interestedParent(event: MotionEvent): Boolean = false
                override fun longPressOwnershipChanged(owned: Boolean) = Unit
            },
            ReverbRowIndicationSink(indication) { x, y, point -> point.set(x, y) },
        )
        nativeClickEndpoint = ReverbClickPhaseEndpoint(controller)
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityDelegate = mergedRowAccessibility

        addView(mark)
        addView(descriptionView)
        // Both the controller's performClick path and direct performClick calls end here.
        setOnClickListener { click?.invoke() }
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // A radius of half the shorter side makes the ends fully round: 200 x 80 px gives
                // 40.
                outline.setRoundRect(
                    0, 0, width, height, minOf(width, height) / 2f,
                )
            }
        }
    }

    override fun getAccessibilityClassName(): CharSequence = "android.view.View"

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        // Also captures isEnabled as it is at attach time. Every source except the keyboard asks
        // for performClick, and the completion invokes click again through the current property.
        controller.bind(if (click == null) null else {
            NativeClickBinding(identity, isEnabled) { request ->
                NativeClickDecision(
                    consume = true,
                    performClick = request.source != NativeClickSource.Keyboard,
                    started = true,
                    completion = { _, _ -> click?.invoke() },
                )
            }
        })
        // Passes the current focus, since the view can already be focused before it is attached.
        controller.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        controller.focusChanged(gainFocus)
    }

    /**
     * Only activation keys reach the controller, and its result decides whether the event is
     * consumed; other keys fall through to the default View handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (isActivationKey(keyCode)) controller.key(event) else super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (isActivationKey(keyCode)) controller.key(event) else super.onKeyUp(keyCode, event)

    /**
     * Default View touch handling never runs; the controller alone decides the outcome.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        var handled = super.dispatchHoverEvent(event)
        // The controller is called first inside the expression, so it sees every hover event even
        // when super has already handled it.
        handled = controller.hover(event) || handled
        return handled
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(children)
    }

    override fun draw(canvas: Canvas) {
        // Hardware canvases rely on clipToOutline, so they skip the path clip.
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }
        // Software canvases get the rounded clip applied by hand
        val count = canvas.save()
        try {
            canvas.clipPath(softwareClip)
            super.draw(canvas)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The mark is measured with the parent's specs, and its measured size becomes this view's
        // size.
        mark.measure(widthMeasureSpec, heightMeasureSpec)
        val childWidth = appTopBarExact(mark.measuredWidth)
        val childHeight = appTopBarExact(mark.measuredHeight)
        // The description view is measured with specs that appTopBarExact builds from the mark's
        // size.
        descriptionView.measure(childWidth, childHeight)
        setMeasuredDimension(mark.measuredWidth, mark.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Both children fill the whole bounds; the description view was added second, so it draws
        // on top.
        mark.layout(0, 0, width, height)
        descriptionView.layout(0, 0, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        indication.onMeasured(environment.textDensity.density, w, h)
        // Cleared first so the new rounded rect replaces the old one, with the same radius as the
        // outline.
        softwareClip.rewind()
        softwareClip.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()),
            minOf(w, h) / 2f,
            minOf(w, h) / 2f,
            Path.Direction.CW)
        invalidateOutline()
    }

    override fun containsPointerLayer(x: Float, y: Float): Boolean =
        reverbGroupGeometry(width, height, environment.textDensity.density, minOf(width, height) / (environment.textDensity.density * 2f)).contains(x, y)

}
