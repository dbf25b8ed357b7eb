/*
 * Builds a round icon button whose visible circle sits centred in a box at least 48dp square, so a
 * small icon still gets a finger-sized touch area. The outer view only sizes and centres the inner
 * ActionVisual. ActionVisual draws the clipped circle, holds the glyph and the merged
 * accessibility node, and sends touch, hover, key and focus events to one ReverbClickController. A
 * click from any input path runs from the controller to visual.performClick(), then to the click
 * listener, then to the lambda most recently given to bind. Attach, detach and cancel hooks keep
 * the controller's state in step with the window.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint
import kotlin.math.roundToInt
import garravan.ui.geometry.Rect
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

class ReverbStandardIconButtonView(
    context: Context,
    private var environment: ReverbViewEnvironment,
    inputRoot: () -> android.view.View,
    private val actionSizeDp: Float,
) : ViewGroup(context) {
    /**
     * Created before the indication and the controller, which both take it as their host.
     */
    val visual = ActionVisual(context)
    private val indication = ReverbRowIndication.install(visual, environment.palette.onSurface) { null }
    /**
     * The same object goes into every NativeClickBinding, so the controller sees each rebind as
     * the same button.
     */
    private val identity = Any()
    /**
     * Replaced on each bind and read by the click listener at click time, so the listener never
     * has to be reinstalled.
     */
    private var currentClick: () -> Unit = {}
    private val controller = ReverbClickController(
        host = visual,
        environment = object : NativeClickEnvironment {
            override val minimumTouchWidthPx: Float
                get() = 48f * this@ReverbStandardIconButtonView.environment.textDensity.density
            override val minimumTouchHeightPx: Float
                get() = minimumTouchWidthPx
            override val nativeInputRoot: android.view.View
                get() = inputRoot()

            // Accepts presses inside the round visual, and finger presses within the minimum touch target.
            override fun admitDown(event: MotionEvent): Boolean {
                // Treats event coordinates as relative to the visual. Example at density 2 with an
                // 80px visual: the radius is 40, so a press at (85, 40) has dx 45 and misses the
                // circle. A finger press there still passes, because slopX = (96 − 80) / 2 = 8
                // allows x up to 88. A mouse press there is rejected.
                val visualWidth = visual.width.toFloat()
                val visualHeight = visual.height.toFloat()
                val dx = event.x - visualWidth * 0.5f
                val dy = event.y - visualHeight * 0.5f
                val radius = minOf(visualWidth, visualHeight) * 0.5f
                // The corners of the square lie outside this circle, so non-finger pointers can't
                // press there.
                if (dy * dy + dx * dx <= radius * radius) return true
                if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) return false
                // maxOf clamps to zero when the visual already meets the target, leaving the
                // visual's own square as the finger bound.
                val slopX = maxOf(0f, minimumTouchWidthPx - visualWidth) * 0.5f
                val slopY = maxOf(0f, minimumTouchWidthPx - visualHeight) * 0.5f
                return event.x >= -slopX && event.x <= visualWidth + slopX &&
                    event.y >= -slopY && event.y <= visualHeight + slopY
            }

            override fun interestedParent(event: MotionEvent): Boolean = false

            override fun longPressOwnershipChanged(owned: Boolean) {}
        },
        indication = ReverbRowIndicationSink(indication) { x: Float, y: Float, point: PointF -> point.set(x, y) },
    )
    private val endpoint = ReverbClickPhaseEndpoint(controller)

    init {
        // Only the inner visual is exposed to accessibility; this wrapper adds no node of its own.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        // Enabled is checked again at click time, so a performClick on a disabled visual does
        // nothing.
        visual.setOnClickListener { if (visual.isEnabled) currentClick() }
        addView(visual)
    }

    /**
     * The same 48dp value the touch environment uses, computed from the current environment.
     */
    val minimumTouchTargetPx: Float
        get() = 48f * environment.textDensity.density

    fun bind(
        environment: ReverbViewEnvironment,
        icon: ReverbIcon,
        description: String,
        enabled: Boolean,
        iconColor: Int,
        indicationColor: Int,
        onClick: () -> Unit,
    ) {
        // Stored before requestLayout so the next measure uses the new density.
        this.environment = environment
        currentClick = onClick
        visual.isEnabled = enabled
        // A disabled button leaves focus traversal as well as ignoring clicks.
        visual.isFocusable = enabled
        visual.glyph.bind(icon, iconColor)
        visual.glyph.contentDescription = description
        indication.updateColor(indicationColor)
        // The binding's action goes through performClick, so controller-driven clicks meet the
        // same enabled check and listener as ordinary clicks.
        controller.bind(NativeClickBinding(identity, enabled, { visual.performClick() }))
        requestLayout()
    }

    fun bindAccessibility(
        windowScope: PlainTextAccessibilityWindowScope,
        geometry: NativePlainTextViewGeometry,
        nodeProvider: (Any) -> NativeSourceAccessibilityNode,
    ): AutoCloseable {
        // Both bindings hide their content when the visual's node is hidden; the icon checks the
        // visual's node, not the glyph's.
        val rowBinding = visual.mergedRowAccessibility.bindSourceGeometry(
            geometry = geometry,
            source = nodeProvider,
            sourceExposure = { !nodeProvider(visual).hidden },
        )
        val iconBinding = visual.glyph.bindDescriptionAccessibility(
            windowScope,
            { nodeProvider(visual.glyph) },
            { !nodeProvider(visual).hidden },
        )
        // Closes in reverse order of creation. The caller owns this handle and must close it to
        // release both bindings.
        return AutoCloseable {
            iconBinding.close()
            rowBinding.close()
        }
    }

    fun cancelInput() {
        controller.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Marked attached before rebinding, then given the current focus, so the controller starts
        // from the visual's present enabled and focus state.
        controller.attached = true
        controller.bind(NativeClickBinding(identity, visual.isEnabled, { visual.performClick() }))
        controller.focusChanged(visual.isFocused)
    }

    override fun onDetachedFromWindow() {
        // The controller is told before the base class detaches.
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        // Drops any press in progress when pending input is cancelled, as cancelInput does.
        controller.cancel()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = environment.textDensity.density
        // Example at density 2 with actionSizeDp 40: slop 96 and action 80, so an unconstrained
        // box is 96×96 and the visual gets exactly 80×80. A parent cap of 70 shrinks both to 70.
        val slopPx = (48f * density).roundToInt()
        val actionPx = (actionSizeDp * density).roundToInt()
        val width = resolveSize(maxOf(slopPx, actionPx), widthMeasureSpec)
        val height = resolveSize(maxOf(slopPx, actionPx), heightMeasureSpec)
        val childWidth = MeasureSpec.makeMeasureSpec(minOf(width, actionPx), MeasureSpec.EXACTLY)
        val childHeight = MeasureSpec.makeMeasureSpec(minOf(height, actionPx), MeasureSpec.EXACTLY)
        visual.measure(childWidth, childHeight)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centres the visual, giving an inset of (96 − 80) / 2 = 8px per side in the example
        // above.
        val visualLeft = ((width - visual.measuredWidth) * 0.5f).roundToInt()
        val visualTop = ((height - visual.measuredHeight) * 0.5f).roundToInt()
        visual.layout(
            visualLeft,
            visualTop,
            visualLeft + visual.measuredWidth,
            visualTop + visual.measuredHeight,
        )
        // The indication is sized from the visual's final size, not the wrapper's.
        indication.onMeasured(
            environment.textDensity.density,
            visual.width,
            visual.height,
        )
    }

    inner class ActionVisual(
        context: Context,
    ) : ViewGroup(context), NativeClickPhaseHost, NativeMergedRowAccessibilityHost {
        /**
         * Starts with a placeholder icon and the palette colour; bind replaces both.
         */
        val glyph = OnboardingIconView(
            context,
            ReverbIcon.Back,
            this@ReverbStandardIconButtonView.environment.palette.onSurface,
        )
        private val accessibilityChildren = listOf(glyph)
        override val hasAccessibilitySemanticNode: Boolean
            get() = true
        override val mergesAccessibilityDescendants: Boolean
            get() = true
        override val mergedRowAccessibility = ReverbMergedRowAccessibility(
            host = this,
            role = NativeMergedRowRole.BUTTON,
            // The glyph is merged into the row, so it is no child of its own; its description is the row's.
            sourceState = { NativeMergedRowAccessibilityState(isEnabled, null, null, emptyList<View>(), contentDescription = glyph.contentDescription) },
            invokeSourceClick = { performClick() },
            invokeSourceLongClick = null,
        )

        init {
            // The visual is the single accessibility node. The glyph is marked important but is
            // merged in through the delegate.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            isFocusable = true
            glyph.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            accessibilityDelegate = mergedRowAccessibility
            addView(glyph)
            addView(mergedRowAccessibility.roleView)
            // Hardware-accelerated drawing clips to this round outline; software drawing uses the
            // clip path in draw instead.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // A radius of half the shorter side turns a square into a circle and a wider
                    // box into a pill.
                    outline.setRoundRect(0, 0, width, height, minOf(width, height) * 0.5f)
                }
            }
        }

        /**
         * Reports plain View; the BUTTON role is supplied through mergedRowAccessibility.
         */
        override fun getAccessibilityClassName(): CharSequence = android.view.View::class.java.name

        override val accessibilityBoundsInView: Rect?
            get() = null

        override val nativeClickEndpoint: NativeClickPhaseEndpoint
            get() = endpoint

        override fun addChildrenForAccessibility(children: ArrayList<android.view.View>) {
            mergedRowAccessibility.addChildrenForAccessibility(children)
        }

        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
            // While the merged row reports no node present, no node is created at all.
            if (!mergedRowAccessibility.isNodePresent) return null
            return super.createAccessibilityNodeInfo()
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Only these activation keys go to the controller, which decides whether the event is
            // consumed. Other keys, such as arrows, use default dispatch so focus navigation keeps
            // working.
            val isActivationKey = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                -> true
                else -> false
            }
            if (!isActivationKey) return super.dispatchKeyEvent(event)
            return controller.key(event)
        }

        override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            controller.focusChanged(gainFocus)
        }

        /**
         * Touch handling, including whether the event is consumed, belongs to the controller; the
         * base click handling is bypassed.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

        override fun onHoverEvent(event: MotionEvent): Boolean {
            // The base handling runs first so the short-circuiting `||` can never skip it.
            val parent = super.onHoverEvent(event)
            return controller.hover(event) || parent
        }

        /**
         * Rebuilt in onSizeChanged and empty until the first size is set.
         */
        private val clip = Path()

        override fun draw(canvas: Canvas) {
            // On hardware canvases clipToOutline already clips, so the path is only needed for
            // software drawing.
            if (canvas.isHardwareAccelerated) {
                super.draw(canvas)
                return
            }
            val save = canvas.save()
            try {
                canvas.clipPath(clip)
                super.draw(canvas)
            } finally {
                // Restores the canvas even if drawing throws.
                canvas.restoreToCount(save)
            }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // The path is rewound before the new round rect is added, so shapes from earlier sizes
            // don't build up.
            clip.rewind()
            clip.addRoundRect(
                RectF(0f, 0f, w.toFloat(), h.toFloat()),
                minOf(w, h) * 0.5f,
                minOf(w, h) * 0.5f,
                Path.Direction.CW,
            )
            // Makes the outline provider run again with the new size.
            invalidateOutline()
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Uses only the sizes and ignores the mode, since the wrapper always passes EXACTLY
            // specs.
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // The icon is 24dp, capped by the visual's size, while the role view covers the whole
            // visual.
            val iconPx = (24f * environment.textDensity.density).roundToInt()
            glyph.measure(
                MeasureSpec.makeMeasureSpec(minOf(width, iconPx), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(minOf(height, iconPx), MeasureSpec.EXACTLY),
            )
            mergedRowAccessibility.roleView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            setMeasuredDimension(width, height)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val glyphLeft = ((width - glyph.measuredWidth) * 0.5f).roundToInt()
            val glyphTop = ((height - glyph.measuredHeight) * 0.5f).roundToInt()
            glyph.layout(
                glyphLeft,
                glyphTop,
                glyphLeft + glyph.measuredWidth,
                glyphTop + glyph.measuredHeight,
            )
            mergedRowAccessibility.roleView.layout(0, 0, width, height)
        }
    }
}
