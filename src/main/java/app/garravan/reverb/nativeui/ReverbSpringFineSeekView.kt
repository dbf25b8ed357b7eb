/*
 * Draws a horizontal, lens-shaped field with a round play/pause puck that a drag can pull sideways
 * and up or down, and it lays that puck out to match the drawn shape. Pointer events reach the
 * spring-fine-seek state model through fineSeekNode, and the model reports changes back through
 * visualChanged, which moves the puck and redraws. While a drag or a return animation is running,
 * requestFrames drives the model once per frame from a coroutine scoped to the window attachment.
 * The inner PuckView handles taps, keys, hover and accessibility for toggling playback, and reads
 * the outer binding, model and palette directly.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeStateToken

import garravan.ui.interaction.view.NativePressToken

import garravan.ui.interaction.view.NativeClickIndication

import garravan.ui.interaction.view.NativeClickEnvironment

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.NativeClickPhaseNode
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import app.garravan.reverb.rangeFineTuneConstrainedY

import kotlin.math.absoluteValue
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import garravan.ui.graphics.Color
import garravan.ui.graphics.colorspace.ColorSpaces
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.lerp
import garravan.ui.graphics.toArgb

/**
 * Hosts one child, the puck, and paints the field behind it from the model's horizontal and
 * vertical pull, using geometry that is rebuilt on every measure.
 */
class ReverbSpringFineSeekView(
    context: Context,
    environment: SpringFineSeekEnvironment,
) : ViewGroup(context) {
    private val environment = environment
    var binding: SpringFineSeekBinding? = null
        private set
    /**
     * Keeps each palette color together with its Oklab form, so draws can blend in Oklab without
     * converting the palette each frame.
     */
    private val colors = FineSeekColorPalette().apply {
        primary = environment.palette.primary
        secondary = environment.palette.secondary
        tertiary = environment.palette.tertiary
        primaryLab = Color(primary).convert(ColorSpaces.Oklab).value
        secondaryLab = Color(secondary).convert(ColorSpaces.Oklab).value
        tertiaryLab = Color(tertiary).convert(ColorSpaces.Oklab).value
    }
    private val field = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * The model calls back into visualChanged and requestFrames, so those two must work before the
     * view is attached or laid out.
     */
    private val model = NativeSpringFineSeekState(::visualChanged, ::requestFrames)
    private val puck = PuckView(context)
    val fineSeekNode: NativeViewPhasePointerNode = object : NativeViewPhasePointerNode {
        override val view: View = this@ReverbSpringFineSeekView

        override fun dispatch(
            event: NativeDragPointerEvent,
            pass: NativePointerPass,
        ) {
            // The model and geometry are read once so that cleanup after a failure works on the
            // same instances the event used.
            val currentModel = model
            val currentGeometry = geometry
            try {
                currentModel.pointerEvent(event, pass, currentGeometry)
            } catch (error: Throwable) {
                val run = currentModel.run
                if (run == null) currentModel.pointerOwner?.cancel() else currentModel.finishRun(run, false, false)
                throw error
            }
        }

        override fun cancel() {
            model.cancel()
        }
    }
    val puckClickNode = NativeClickPhaseNode(
        puck,
        ReverbClickPhaseEndpoint(puck.controller),
        environment.parentInterested,
    )
    private var geometry = SpringFineSeekGeometry(environment.density.density, 0, 0)
    private var attachedScope: CoroutineScope? = null
    private var frameJob: Job? = null
    private var inputActive = false
    private var fieldGradient: LinearGradient? = null
    private var gradientLeftBits = 0
    private var gradientRightBits = 0
    private var gradientEdgeColor = 0
    private var gradientCenterColor = 0

    /**
     * Setting an equal scheme does nothing; otherwise only colors that actually changed get a
     * fresh Oklab conversion, and the puck is rebound so its glyph picks up the new surface color.
     */
    var palette: NativeColorScheme = environment.palette
        set(value) {
            if (field == value) return
            field = value
            if (colors.primary != value.primary) {
                colors.primaryLab = Color(value.primary).convert(ColorSpaces.Oklab).value
                colors.primary = value.primary
            }
            if (colors.secondary != value.secondary) {
                colors.secondaryLab = Color(value.secondary).convert(ColorSpaces.Oklab).value
                colors.secondary = value.secondary
            }
            if (colors.tertiary != value.tertiary) {
                colors.tertiaryLab = Color(value.tertiary).convert(ColorSpaces.Oklab).value
                colors.tertiary = value.tertiary
            }
            binding?.let(puck::bind)
            invalidate()
        }

    init {
        // Drawing is enabled so onDraw runs for a ViewGroup, and clipping is off so the puck and
        // its drag halo can extend beyond the bounds of their views.
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        // The host itself is hidden from accessibility; the puck exposes the playback button
        // instead.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        addView(puck)
    }

    /**
     * Stores the binding and decides whether in-flight input must be dropped: this happens on the
     * first bind, or when the interaction key, the enabled flag or the touch slop changes.
     */
    fun bind(value: SpringFineSeekBinding) {
        binding = value
        val slop = environment.touchSlop
        val gesture = value.createInputGesture
        val previous = model.binding
        val enabledChanged = previous?.enabled != value.enabled
        val resetInput = previous?.interactionKey != value.interactionKey ||
            previous == null ||
            enabledChanged ||
            model.touchSlop != slop
        model.binding = value
        if (resetInput) {
            // After a reset, the model waits for a range-tap owner only when the binding supplies
            // an input gesture.
            model.cancel()
            model.handlerBinding = null
            model.awaitingRangeTapOwner = gesture != null
        }
        model.touchSlop = slop
        // When input just became disabled, an active pointer owner is cancelled; with no owner and
        // no gesture, the binding is told to cancel fine adjustment directly.
        if (!value.enabled) {
            if (enabledChanged) {
                val owner = model.pointerOwner
                if (owner != null) owner.cancel() else if (gesture == null) value.onCancelFineAdjust()
                // The pull values snap back to rest only if the cancel left neither an owner nor a
                // drag session, so nothing resets a gesture that is still finishing.
                if (model.pointerOwner == null && model.dragSession == null) {
                    model.horizontalPull = 0f
                    model.rawVerticalPull = 0f
                    model.returning = false
                }
            }
        }
        model.invalidate()
        puck.bind(value)
    }

    val fineSeekInputEnabled: Boolean
        get() = binding?.enabled == true

    val puckClickView: View
        get() = puck

    /**
     * The scope shares the environment context but has its own SupervisorJob parented to the
     * environment's Job: cancelling it on detach stops only this view's work, and a failed frame
     * job does not cancel siblings.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        inputActive = true
        attachedScope = CoroutineScope(
            environment.scope.coroutineContext +
                SupervisorJob(environment.scope.coroutineContext[Job]),
        )
        // A drag or return that was still in progress before attachment resumes ticking here,
        // because requestFrames refuses to start while inputActive is false.
        requestFrames()
    }

    override fun onDetachedFromWindow() {
        // inputActive is cleared first so the frame loop's condition fails even before its job is
        // cancelled.
        inputActive = false
        model.cancel()
        // The cached shader is dropped so the next draw after reattachment builds a fresh one.
        fieldGradient = null
        frameJob?.cancel()
        frameJob = null
        attachedScope?.cancel()
        attachedScope = null
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Geometry takes whatever size the parent offers, and the puck is measured at exactly the
        // hit size taken from that geometry.
        geometry = SpringFineSeekGeometry(environment.density.density, width, height)
        puck.measure(
            MeasureSpec.makeMeasureSpec(geometry.hitWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(geometry.hitHeight, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placePuck()
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // The puck's offset is mirrored in RTL, so a direction change moves it, but only once a
        // layout has happened.
        if (isLaidOut) placePuck()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val density = environment.density.density
        val horizontal = model.horizontalPull
        // The vertical pull is constrained relative to the horizontal one before use; placePuck
        // applies the same constraint, so the drawn bulge and the laid-out puck stay in the same
        // place.
        val vertical = rangeFineTuneConstrainedY(model.rawVerticalPull, horizontal)
        val center = width * 0.5f
        val middle = height * 0.5f
        val puckRadius = 24f * density
        val puckX = center +
            (if (layoutDirection == LAYOUT_DIRECTION_RTL) -horizontal else horizontal) * geometry.drawHorizontalTravel
        val puckY = middle + vertical * geometry.drawVerticalTravel
        val horizontalInset = 10f * density
        val right = width - horizontalInset
        // The spans on each side of the puck are clamped to at least 1 px, so the control points
        // stay ordered when the puck is pushed against an edge. With density 2 and width 400,
        // inset is 20 and puck radius 48, so a centered puck gives spans of 132 on both sides.
        val leftSpan = (puckX - puckRadius - horizontalInset).coerceAtLeast(1f)
        val rightSpan = (right - puckX - puckRadius).coerceAtLeast(1f)
        val top = puckY - puckRadius
        val bottom = puckY + puckRadius
        field.rewind()
        // The path runs from the left inset along the top curve to the puck's top edge, on to the
        // right end, then back along the bottom and the puck's bottom edge, which forms a closed
        // lens that bulges to the puck's diameter.
        field.moveTo(horizontalInset, middle)
        field.cubicTo(
            horizontalInset + leftSpan * 0.3f,
            middle,
            (puckX - puckRadius - leftSpan * 0.28f).coerceAtLeast(horizontalInset),
            top,
            puckX,
            top,
        )
        field.cubicTo(
            (puckX + puckRadius + rightSpan * 0.28f).coerceAtMost(right),
            top,
            right - rightSpan * 0.3f,
            middle,
            right,
            middle,
        )
        field.cubicTo(
            right - rightSpan * 0.3f,
            middle,
            (puckX + puckRadius + rightSpan * 0.28f).coerceAtMost(right),
            bottom,
            puckX,
            bottom,
        )
        field.cubicTo(
            (puckX - puckRadius - leftSpan * 0.28f).coerceAtLeast(horizontalInset),
            bottom,
            horizontalInset + leftSpan * 0.3f,
            middle,
            horizontalInset,
            middle,
        )
        field.close()
        val amount = horizontal.absoluteValue
        // Raising the pull to the power 0.72 makes small drags brighten the field quickly; a pull
        // of 0.5 gives about 0.61.
        val horizontalCurve = amount.toDouble().pow(
            0.72f.toDouble()
        ).toFloat()
        // Vertical pull reaches full strength at 0.72; for example a pull of 0.36 gives 0.5.
        val verticalAmount = (vertical.absoluteValue / 0.72f).coerceIn(0f, 1f)
        val lowerLab = colors.primaryLab
        // Upward pull blends the primary color toward tertiary and downward pull toward secondary,
        // in Oklab, before converting back to sRGB; a pull of exactly zero uses the plain primary
        // color.
        val outer = when {
            vertical < 0f -> lerp(verticalAmount, lowerLab, colors.tertiaryLab).convert(ColorSpaces.Srgb)
            vertical > 0f -> lerp(verticalAmount, lowerLab, colors.secondaryLab).convert(ColorSpaces.Srgb)
            else -> Color(colors.primary)
        }
        // The paint is set to opaque black so that its alpha of 255 leaves the shader's own alphas
        // unscaled while the gradient is drawn.
        paint.color = android.graphics.Color.BLACK
        paint.alpha = 255
        val gradientLeft = horizontalInset
        val gradientRight = right
        val edge = outer.copy(alpha = 0.018f).toArgb()
        // Center alpha grows with both pulls. Example: horizontalCurve 0.61 and verticalAmount 0.5
        // give 0.12 + 0.079 + 0.03, about 0.23.
        val centerColor = outer.copy(
            alpha = 0.12f +
                horizontalCurve * 0.13f +
                verticalAmount * 0.06f,
        ).toArgb()
        // Bounds are compared by raw bits so that the cache check is exact and keeps working with
        // NaN values.
        val leftBits = gradientLeft.toRawBits()
        val rightBits = gradientRight.toRawBits()
        // The shader is rebuilt only when its bounds or colors change; non-finite bounds are not cached.
        var gradient = fieldGradient
        if (
            gradient == null ||
            gradientLeftBits != leftBits ||
            gradientRightBits != rightBits ||
            gradientEdgeColor != edge ||
            gradientCenterColor != centerColor
        ) {
            val builtGradient = LinearGradient(
                gradientLeft,
                0f,
                gradientRight,
                0f,
                intArrayOf(edge, centerColor, edge),
                null,
                Shader.TileMode.CLAMP,
            )
            gradient = builtGradient
            // This check fails for NaN and infinite bounds, so such a gradient is used for this
            // frame only and the cache is cleared.
            if (gradientLeft.absoluteValue <= Float.MAX_VALUE && gradientRight.absoluteValue <= Float.MAX_VALUE) {
                gradientLeftBits = leftBits
                gradientRightBits = rightBits
                gradientEdgeColor = edge
                gradientCenterColor = centerColor
                fieldGradient = builtGradient
            } else {
                fieldGradient = null
            }
        }
        paint.shader = gradient
        canvas.drawPath(field, paint)
        paint.shader = null
        // A second, flat wash in the same hue is laid over the gradient, getting slightly stronger
        // with vertical pull.
        paint.color = outer.copy(
            alpha = 0.035f +
                verticalAmount * 0.045f,
        ).toArgb()
        canvas.drawPath(field, paint)
        // A small dot marks the resting center, and it gets brighter while a drag session exists.
        dotPaint.color = Color(palette.onSurfaceVariant).copy(
            alpha = if (model.dragSession != null) {
                0.2f
            } else {
                0.13f
            },
        ).toArgb()
        canvas.drawCircle(center, height * 0.5f, 1.6f * density, dotPaint)
        // A faint halo 1.28 times the puck radius is drawn around the puck only during a drag, and
        // it grows with horizontal pull.
        if (model.dragSession != null) {
            dotPaint.color = outer.copy(
                alpha = 0.055f + horizontalCurve * 0.055f,
            ).toArgb()
            canvas.drawCircle(puckX, puckY, puckRadius * 1.28f, dotPaint)
        }
    }

    /**
     * The model calls this on every visual change; the puck is moved directly instead of
     * requesting a full relayout.
     */
    private fun visualChanged() {
        if (isLaidOut) placePuck()
        invalidate()
        puck.invalidate()
    }

    /**
     * The puck is centered in the host, then offset by the pull times the draw travel. The center
     * and the offset are rounded separately. Example: width 400, hit width 96 and offset 30.4 give
     * left = 152 + 30 = 182, or 122 in RTL.
     */
    fun placePuck() {
        val currentGeometry = geometry
        val horizontal = model.horizontalPull
        val vertical = rangeFineTuneConstrainedY(model.rawVerticalPull, horizontal)
        val logicalPuckOffset = horizontal * currentGeometry.drawHorizontalTravel
        // In RTL the horizontal offset is mirrored for layout, and onDraw mirrors puckX the same
        // way, so the drawn field and the laid-out puck agree.
        val left = ((currentGeometry.width - currentGeometry.hitWidth) * 0.5f).roundToInt() +
            if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                -logicalPuckOffset.roundToInt()
            } else {
                logicalPuckOffset.roundToInt()
            }
        val top = ((currentGeometry.height - currentGeometry.hitHeight) * 0.5f).roundToInt() +
            (vertical * currentGeometry.drawVerticalTravel).roundToInt()
        puck.layout(left, top, left + puck.measuredWidth, top + puck.measuredHeight)
    }

    /**
     * Returns the model to rest and drops every binding, including the puck controller's, and
     * stops frame ticking. The attached scope stays alive, so the view can be bound again while
     * still attached.
     */
    fun release() {
        model.cancel()
        model.handlerBinding = null
        model.binding = null
        model.frameBinding = null
        model.returning = false
        model.horizontalPull = 0f
        model.rawVerticalPull = 0f
        model.invalidate()
        fieldGradient = null
        binding = null
        puck.controller.bind(null)
        frameJob?.cancel()
        frameJob = null
    }

    fun requestFrames() {
        // Nothing starts unless the view is attached, something is animating, and no frame job is
        // already active. A null scope leaves frameJob null.
        if (!inputActive || (model.dragSession == null && !model.returning) || frameJob?.isActive == true) return
        // Drives the model once per frame while a drag or the return animation is running.
        frameJob = attachedScope?.launch {
            val onFrame = model::frame
            // The loop re-checks its condition after each frame, so it ends by itself once the
            // drag ends and the return finishes, or when the view is detached.
            while ((model.dragSession != null || model.returning) && inputActive) {
                environment.frameClock.withFrameNanos(onFrame)
            }
        }
    }

    /**
     * Reads the outer binding, model and palette directly, so it needs no state of its own to
     * mirror them.
     */
    private inner class PuckView(context: Context) : ViewGroup(context), NativeMergedRowAccessibilityHost {
        private val surfaceBounds = RectF()
        private val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        private val glyph = OnboardingIconView(context, ReverbIcon.Play, environment.palette.surface)
        val controller = ReverbClickController(
            host = this,
            environment = object : NativeClickEnvironment {
                // Only a down that lands inside the puck's own bounds starts a press.
                override fun admitDown(event: MotionEvent): Boolean =
                    event.x >= 0f && event.y >= 0f && event.x <= width && event.y <= height

                // The minimum touch height reuses the width, so the minimum target is 48 dp on
                // both axes.
                override val minimumTouchHeightPx: Float
                    get() = minimumTouchWidthPx

                override val minimumTouchWidthPx: Float
                    get() = environment.density.density * 48f

                override val nativeInputRoot: View
                    get() = environment.inputRoot

                // Parents are never treated as interested, so the controller never defers a press
                // to a scrolling ancestor.
                override fun interestedParent(event: MotionEvent): Boolean = false

                override fun longPressOwnershipChanged(owned: Boolean) = Unit
            },
            indication = NO_INDICATION,
        )
        /**
         * Exposes the puck as a single button whose children are the glyph. The action lambda
         * returns true only when an enabled binding exists and playback was toggled.
         */
        override val mergedRowAccessibility = listOf(glyph).let { trailingGlyphs ->
            ReverbMergedRowAccessibility(
                this,
                NativeMergedRowRole.BUTTON,
                {
                    NativeMergedRowAccessibilityState(
                        enabled = binding?.enabled == true,
                        checked = null,
                        clickLabel = null,
                        orderedChildren = trailingGlyphs,
                    )
                },
                {
                    val currentBinding = binding
                    if (currentBinding != null && currentBinding.enabled) {
                        currentBinding.onTogglePlayback()
                        true
                    } else {
                        false
                    }
                },
                null,
            )
        }

        /**
         * Reports the plain View class name so the button role comes from the merged-row role view
         * and not from the ViewGroup type.
         */
        override fun getAccessibilityClassName(): CharSequence = android.view.View::class.java.name

        override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
            mergedRowAccessibility.addChildrenForAccessibility(outChildren)
        }

        init {
            setWillNotDraw(false)
            clipChildren = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            isFocusable = true
            accessibilityDelegate = mergedRowAccessibility
            glyph.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            addView(glyph)
            addView(mergedRowAccessibility.roleView)
            // A click toggles playback only while the current binding is enabled. Keyboard, touch
            // and accessibility activation all end up here or in the accessibility action.
            setOnClickListener { binding?.takeIf(SpringFineSeekBinding::enabled)?.onTogglePlayback?.invoke() }
        }

        /**
         * Rebinding updates the enabled and focus state, swaps the icon and its spoken label
         * according to isPlaying, and gives the controller a binding whose click goes through
         * performClick.
         */
        fun bind(value: SpringFineSeekBinding) {
            isEnabled = value.enabled
            isFocusable = value.enabled
            val playing = value.isPlaying
            glyph.bind(if (playing) ReverbIcon.Pause else ReverbIcon.Play, palette.surface)
            glyph.contentDescription = context.getString(
                if (playing) R.string.player_pause else R.string.player_play,
            )
            controller.bind(
                next = NativeClickBinding(
                    ownerKey = value.interactionKey ?: NULL_KEY,
                    enabled = value.enabled,
                    onClick = { performClick() },
                ),
            )
            invalidate()
        }

        /**
         * Returns no node while the merged-row helper says the node is absent, which hides the
         * puck from accessibility services.
         */
        public override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
            if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            controller.attached = true
        }

        override fun onDetachedFromWindow() {
            controller.detached()
            super.onDetachedFromWindow()
        }

        override fun onFocusChanged(
            gainFocus: Boolean,
            direction: Int,
            previouslyFocusedRect: Rect?,
        ) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            controller.focusChanged(gainFocus)
        }

        /**
         * Only the four activation keys go to the controller; every other key takes the normal
         * dispatch path.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> controller.key(event)

            else -> super.dispatchKeyEvent(event)
        }

        override fun onHoverEvent(event: MotionEvent): Boolean {
            // The super call runs first so hover handling by the base class always happens, even
            // when the controller consumes the event.
            val handled = super.onHoverEvent(event)
            return controller.hover(event) || handled
        }

        override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

        override fun onDraw(canvas: Canvas) {
            // When not dragging and onSurface equals surface, the surface would vanish against
            // itself, so a light primary tint is composited over it. The alpha works out to about
            // 0.069.
            val fill = if (
                model.dragSession == null &&
                palette.onSurface == palette.surface
            ) {
                Color(palette.primary).copy(
                    alpha = (ln(3.0).toFloat() * 4.5f + 2f) / 100f,
                ).compositeOver(Color(palette.onSurface))
            } else {
                Color(palette.onSurface)
            }
            surfacePaint.color = fill.toArgb()
            // A corner radius of half the shorter side turns the surface into a circle or a
            // capsule.
            val radius = min(surfaceBounds.width(), surfaceBounds.height()) * 0.5f
            canvas.drawRoundRect(surfaceBounds, radius, radius, surfacePaint)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val density = environment.density.density
            // The visible surface is capped at 48 dp on each axis and centered in the larger hit
            // area, with its edges rounded to whole pixels.
            val diameter = min(width, (48f * density).roundToInt())
            val side = min(height, (48f * density).roundToInt())
            surfaceBounds.set(
                ((width - diameter) * 0.5f).roundToInt().toFloat(),
                ((height - side) * 0.5f).roundToInt().toFloat(),
                ((width - diameter) * 0.5f).roundToInt().toFloat() + diameter,
                ((height - side) * 0.5f).roundToInt().toFloat() + side,
            )
            // The glyph is measured at 23 dp, but never larger than the surface.
            val glyphSide = (23f * density).roundToInt()
            glyph.measure(
                MeasureSpec.makeMeasureSpec(min(diameter, glyphSide), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(min(side, glyphSide), MeasureSpec.EXACTLY),
            )
            // The role view covers the whole hit area so accessibility focus bounds match the
            // touch target.
            mergedRowAccessibility.roleView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            setMeasuredDimension(width, height)
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            // The glyph is centered inside the surface bounds, not inside the full view.
            val left = surfaceBounds.left.toInt() + ((surfaceBounds.width() - glyph.measuredWidth) * 0.5f).roundToInt()
            val top = surfaceBounds.top.toInt() + ((surfaceBounds.height() - glyph.measuredHeight) * 0.5f).roundToInt()
            glyph.layout(left, top, left + glyph.measuredWidth, top + glyph.measuredHeight)
            mergedRowAccessibility.roleView.layout(0, 0, width, height)
        }
    }

    private companion object {
        /**
         * Sentinel owner key shared by all instances, so the click controller always receives a
         * non-null key.
         */
        val NULL_KEY = Any()
        /**
         * Indication whose callbacks all do nothing, so the puck shows no press or state feedback
         * from the controller and instead relies on its own drawing.
         */
        val NO_INDICATION = object : NativeClickIndication {
            override fun press(token: NativePressToken) = Unit
            override fun release(token: NativePressToken) = Unit
            override fun cancel(token: NativePressToken) = Unit
            override fun stateEnter(token: NativeStateToken) = Unit
            override fun stateExit(token: NativeStateToken) = Unit
        }
    }
}
