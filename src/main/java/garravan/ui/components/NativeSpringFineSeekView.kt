/*
 * Draws a spring fine-seek field: a lens-shaped path runs from the view's side insets to a knob
 * that follows the model's horizontal and vertical pull, filled with a gradient whose tint is an
 * Oklab blend of the palette accents, with a child puck at the knob that toggles playback. The
 * model is built from the visualChanged and requestFrames callbacks, so it can reposition the
 * puck, redraw, and start the per-frame settle loop. bind pushes each SpringFineSeekBinding into
 * the model and the puck, and setAppearance swaps the style and animates the palette. A coroutine
 * frame loop runs only while the view is attached and a drag or return is in progress. Detach and
 * release run every teardown step before rethrowing the first failure.
 */
package garravan.ui.components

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

import garravan.ui.runtime.withFrameNanos

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.animation.view.transitionForegroundInk
import garravan.ui.common.SpringFineSeekBinding
import garravan.ui.common.DropdownGroupKt.rangeFineTuneConstrainedY
import garravan.ui.common.NativeSpringFineSeekState
import garravan.ui.foundation.MutatorMutex
import garravan.ui.graphics.Color
import garravan.ui.graphics.ViewGrain
import garravan.ui.graphics.bindGrainLayer
import garravan.ui.graphics.colorspace.ColorSpaces
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.lerp
import garravan.ui.graphics.toArgb
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickIndication
import garravan.ui.interaction.view.NativePressToken
import garravan.ui.interaction.view.NativeStateToken
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.icons.MaterialRoundedIcon
import garravan.ui.reverb.PlayerGlyphOutline
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeActionDescriptionView
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole

/**
 * The view is a ViewGroup so it can host and lay out the puck child; createInput receives the
 * redraw and frame-request callbacks that the model calls back into.
 */
class NativeSpringFineSeekView(
    context: Context,
    private val environment: NativeSpringFineSeekEnvironment,
    style: NativeSpringFineSeekStyle,
    private val playbackDescription: (Boolean) -> CharSequence,
    createInput: (() -> Unit, () -> Unit) -> NativeSpringFineSeekState,
) : ViewGroup(context) {
    private val model: NativeSpringFineSeekState = createInput(::visualChanged, ::requestFrames)
    /**
     * Latest binding; it is null before the first bind and after release, and the puck's click and
     * accessibility handlers read it at event time.
     */
    internal var binding: SpringFineSeekBinding? = null

    /**
     * Overrides the height given to the geometry as its vertical gesture span; null means the
     * measured height is used.
     */
    private var verticalGestureHeightPixels: Int? = null

    private var style = style
    private val puck = PuckView(context)
    /**
     * True only between attach and detach; requestFrames does nothing while it is false, and the
     * running frame loop exits once it turns false.
     */
    private var inputActive = false
    /**
     * Child scope of environment.scope with its own SupervisorJob parented to the environment's
     * Job, so cancelling it on detach stops the frame loop without cancelling the parent scope.
     */
    private var attachedScope: CoroutineScope? = null
    private var frameJob: Job? = null

    /**
     * Last palette given to setAppearance, compared so that an unchanged palette does not restart
     * the colour transition.
     */
    private var paletteTarget = environment.palette
    /**
     * Animated colour slots in a fixed order: 0 primary, 1 secondary, 2 tertiary, 3
     * onSurfaceVariant, 4 onSurface, 5 surface; every color(i) call and the retarget call depend
     * on this order. It is created lazily on first use and is registered with updatePaletteColors
     * as its callback.
     */
    private val paletteMotion by lazy {
        val palette = environment.palette
        ViewColorTransition(
            this,
            intArrayOf(
                palette.primary,
                palette.secondary,
                palette.tertiary,
                palette.onSurfaceVariant,
                palette.onSurface,
                palette.surface,
            ),
            ::updatePaletteColors,
            null,
        )
    }
    /**
     * Holds the sRGB ints and their Oklab conversions for the three accents, so onDraw can
     * interpolate without converting colours on every frame.
     */
    private val colors = NativeSpringFineSeekColorPalette().apply {
        primary = environment.palette.primary
        secondary = environment.palette.secondary
        tertiary = environment.palette.tertiary
        primaryLab = Color(environment.palette.primary).convert(ColorSpaces.Oklab).value
        secondaryLab = Color(environment.palette.secondary).convert(ColorSpaces.Oklab).value
        tertiaryLab = Color(environment.palette.tertiary).convert(ColorSpaces.Oklab).value
    }
    /**
     * The gradient cache is keyed on the raw bits of both endpoints and on both stop colours, so
     * any exact change rebuilds it.
     */
    private var fieldGradient: LinearGradient? = null
    private var gradientLeftBits = 0
    private var gradientRightBits = 0
    private var gradientEdgeColor = 0
    private var gradientCenterColor = 0
    /**
     * Reused and rewound on every draw instead of being allocated per frame.
     */
    private val field = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Zero-sized placeholder until the first onMeasure replaces it.
     */
    private var geometry = NativeSpringFineSeekGeometry(0, 0, environment.density.density, 0, this.style)
    /**
     * The enabled check is a lambda, so the pointer node follows each later bind without being
     * rebuilt.
     */
    private val fineSeekNode = fineSeekPointer({ fineSeekInputEnabled }, model)

    /**
     * Hands pointer events to the model with the current geometry while [enabled] holds. A throw
     * finishes an active run without completion, or else cancels the pointer owner, and is
     * rethrown.
     */
    private fun fineSeekPointer(enabled: () -> Boolean, model: NativeSpringFineSeekState): NativeViewPhasePointerNode =
        object : NativeViewPhasePointerNode {
            override val view: View get() = this@NativeSpringFineSeekView

            override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) {
                if (!enabled()) return
                try {
                    model.pointerEvent(nativeDragPointerEvent, nativePointerPass, geometry)
                } catch (error: Throwable) {
                    val run = model.run
                    if (run == null) model.pointerOwner?.cancel() else model.finishRun(run, false, false)
                    throw error
                }
            }

            override fun cancel() {
                model.cancel()
            }
        }
    private val puckClickNode = NativeClickPhaseNode(
        puck,
        ViewClickPhaseEndpoint(puck.controller),
        environment.parentInterested,
    )

    init {
        // Without setWillNotDraw(false) a ViewGroup skips onDraw; clipping is disabled so the puck
        // and the drag halo can draw past the bounds.
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        // The container reports nothing to accessibility itself; the puck carries the merged
        // button semantics.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlayerGlyphOutline.configureViewGroup(this)
        }
        addView(puck)
        // model.visualStyle must match style; setAppearance updates both together.
        model.visualStyle = this.style
    }

    /**
     * A change of interaction key, enabled flag or touch slop cancels the model's current gesture
     * and clears its handler binding. On the first bind, earlierBinding?.enabled is null, which
     * never equals a Boolean, so the first bind always counts as changed.
     */
    fun bind(nextBinding: SpringFineSeekBinding) {
        val key = nextBinding.interactionKey
        binding = nextBinding
        val slop = environment.touchSlop
        val earlierBinding = model.binding
        val bindingChanged = earlierBinding?.interactionKey != key ||
            earlierBinding?.enabled != nextBinding.enabled ||
            model.touchSlop != slop
        model.binding = nextBinding
        if (bindingChanged) {
            model.cancel()
            model.handlerBinding = null
            // Expects a range tap owner only when the binding supplies createInputGesture.
            model.awaitingRangeTapOwner = nextBinding.createInputGesture !== null
        }
        model.touchSlop = slop
        // Runs only on a change to disabled, or on a first bind that is already disabled. An
        // active pointer owner is cancelled; otherwise, when there is no gesture factory,
        // onCancelFineAdjust is called directly.
        if (!nextBinding.enabled && (earlierBinding == null || earlierBinding.enabled)) {
            val pointerOwner = model.pointerOwner
            if (pointerOwner != null) {
                pointerOwner.cancel()
            } else if (nextBinding.createInputGesture === null) {
                nextBinding.onCancelFineAdjust()
            }
            // The pull is reset to rest only when nothing still owns the pointer or a drag
            // session.
            if (model.pointerOwner == null && model.dragSession == null) {
                model.horizontalPull = 0f
                model.rawVerticalPull = 0f
                model.returning = false
            }
        }
        model.invalidate()
        // The puck mirrors the enabled state, so a disabled binding also removes the puck from
        // focus traversal.
        puck.isEnabled = nextBinding.enabled
        puck.isFocusable = nextBinding.enabled
        val playing = nextBinding.isPlaying
        puck.glyph.bindImmediately(puckInk(), playing)
        puck.glyph.contentDescription = playbackDescription(playing)
        // NULL_KEY is one shared sentinel object, so every binding without a key gives the
        // controller the same non-null key.
        puck.controller.bind(
            NativeClickBinding(
                key ?: NULL_KEY,
                nextBinding.enabled,
                { nextBinding.onTogglePlayback() },
            ),
        )
        puck.invalidate()
    }

    /**
     * False before the first bind, after release, and while the binding is disabled.
     */
    val fineSeekInputEnabled: Boolean
        get() = binding?.enabled == true

    fun getFineSeekNode(): NativeViewPhasePointerNode = fineSeekNode

    fun getPuckClickNode(): NativeClickPhaseNode = puckClickNode

    fun getPuckClickView(): View = puck

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        inputActive = true
        val parentContext = environment.scope.coroutineContext
        attachedScope = CoroutineScope(parentContext + SupervisorJob(environment.scope.coroutineContext[Job]))
        // If a drag or return was already under way before attach, the frame loop restarts here.
        requestFrames()
    }

    override fun onDetachedFromWindow() {
        // inputActive is cleared first so a loop still running breaks at its next check; the
        // fields are nulled before cancelling, so a re-entrant requestFrames finds no scope.
        inputActive = false
        val attachedFrameJob = frameJob
        val scope = attachedScope
        fieldGradient = null
        frameJob = null
        attachedScope = null
        // Every teardown step runs; the first failure is rethrown with later ones suppressed.
        var failure: Throwable? = null
        try {
            model.cancel()
        } catch (error: Throwable) {
            failure = error
        }
        if (attachedFrameJob != null) {
            try {
                attachedFrameJob.cancel()
            } catch (error: Throwable) {
                if (failure == null) failure = error else if (error !== failure) failure.addSuppressed(error)
            }
        }
        if (scope != null) {
            try {
                scope.cancel()
            } catch (error: Throwable) {
                if (failure == null) failure = error else if (error !== failure) failure.addSuppressed(error)
            }
        }
        try {
            // The superclass detach runs last, after the model and the coroutines have been
            // stopped.
            super.onDetachedFromWindow()
        } catch (error: Throwable) {
            if (failure == null) failure = error else if (error !== failure) failure.addSuppressed(error)
        }
        if (failure != null) throw failure
    }

    /**
     * Only the spec sizes are used, whatever the mode; the geometry is rebuilt on every measure,
     * and the puck is measured to exactly the hit box.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val element = NativeSpringFineSeekGeometry(
            width,
            height,
            environment.density.density,
            verticalGestureHeightPixels ?: height,
            style,
        )
        geometry = element
        val hitWidth = MeasureSpec.makeMeasureSpec(element.hitWidth, MeasureSpec.EXACTLY)
        val hitHeight = MeasureSpec.makeMeasureSpec(element.hitHeight, MeasureSpec.EXACTLY)
        puck.measure(hitWidth, hitHeight)
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        placePuck()
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // Re-placement is needed only once a layout has happened; invalidate redraws the field for
        // the new direction.
        if (isLaidOut) placePuck()
        invalidate()
    }

    /**
     * Centres the hit box, then offsets it by pull times travel. Example: width 400, hitWidth 96
     * and x 0.5 with drawHorizontalTravel 100 give left = 152 + 50 = 202. The vertical offset uses
     * the constrained y, as onDraw does, so the puck stays on the drawn knob.
     */
    private fun placePuck() {
        val element = geometry
        val x = model.horizontalPull
        val y = rangeFineTuneConstrainedY(model.rawVerticalPull, x)
        val left = ((element.width - element.hitWidth) * 0.5f).roundToInt() +
            (x * element.drawHorizontalTravel).roundToInt()
        val top = ((element.height - element.hitHeight) * 0.5f).roundToInt() +
            (y * element.drawVerticalTravel).roundToInt()
        puck.layout(left, top, left + puck.measuredWidth, top + puck.measuredHeight)
    }

    /**
     * Worked example at density 2 and width 400: knobRadius is 48 and edge is 20, so left is 20
     * and right is 380. With the knob centred at 200, leftExtent = 200 - 48 - 20 = 132 and
     * rightExtent = 380 - 200 - 48 = 132.
     */
    override fun onDraw(canvas: Canvas) {
        val density = environment.density.density
        val x = model.horizontalPull
        val y = rangeFineTuneConstrainedY(model.rawVerticalPull, x)
        val centerX = width * 0.5f
        val centerY = height * 0.5f
        val knobX = centerX + x * geometry.drawHorizontalTravel
        val knobY = centerY + y * geometry.drawVerticalTravel
        val knobRadius = 24f * density
        val edge = 10f * density
        val left = edge
        val right = width - edge
        // Both extents are clamped to at least 1 so the control points keep their direction when
        // the knob reaches an edge.
        val leftExtent = (knobX - knobRadius - edge).coerceAtLeast(1f)
        val rightExtent = (right - knobX - knobRadius).coerceAtLeast(1f)
        val top = knobY - knobRadius
        val bottom = knobY + knobRadius
        val path = field
        path.rewind()
        path.moveTo(left, centerY)
        // Four cubics trace the lens: from the left tip to the knob's top, on to the right tip,
        // back to the knob's bottom, and home to the left tip. Inner control points are clamped so
        // they never pass the side insets.
        path.cubicTo(
            left + leftExtent * 0.30f,
            centerY,
            (knobX - knobRadius - leftExtent * 0.28f).coerceAtLeast(left),
            top,
            knobX,
            top,
        )
        path.cubicTo(
            (knobX + knobRadius + rightExtent * 0.28f).coerceAtMost(right),
            top,
            right - rightExtent * 0.30f,
            centerY,
            right,
            centerY,
        )
        path.cubicTo(
            right - rightExtent * 0.30f,
            centerY,
            (knobX + knobRadius + rightExtent * 0.28f).coerceAtMost(right),
            bottom,
            knobX,
            bottom,
        )
        path.cubicTo(
            (knobX - knobRadius - leftExtent * 0.28f).coerceAtLeast(left),
            bottom,
            left + leftExtent * 0.30f,
            centerY,
            left,
            centerY,
        )
        path.close()

        // pull = |x|^0.72 rises faster than linearly near rest: x 0.5 gives about 0.61. direction
        // scales |y| so that 0.36 gives 0.5 and anything at or above 0.72 gives 1.
        val pull = abs(x).pow(0.72f)
        val direction = (abs(y) / 0.72f).coerceIn(0f, 1f)
        // Upward pull blends primary toward tertiary and downward pull toward secondary, in Oklab
        // and then back to sRGB; at exactly zero, primary is used unblended.
        val swept = when {
            y < 0f -> lerp(direction, colors.primaryLab, colors.tertiaryLab).convert(ColorSpaces.Srgb)
            y > 0f -> lerp(direction, colors.primaryLab, colors.secondaryLab).convert(ColorSpaces.Srgb)
            else -> Color(colors.primary)
        }
        val canvasPaint = paint
        // Paint alpha multiplies the shader output, so it is reset to opaque before the gradient
        // pass.
        canvasPaint.color = 0xFF000000.toInt()
        canvasPaint.alpha = 0xFF
        val scaleEdge = swept.copy(alpha = 0.018f).toArgb()
        // Centre alpha is 0.12 + 0.13 × pull + 0.06 × direction, reaching 0.31 at full horizontal
        // pull with |y| of at least 0.72.
        val scaleCenter = swept.copy(alpha = 0.12f + pull * 0.13f + direction * 0.06f).toArgb()
        val leftBits = left.toRawBits()
        val rightBits = right.toRawBits()
        var gradient = fieldGradient
        if (
            gradient == null ||
            gradientLeftBits != leftBits ||
            gradientRightBits != rightBits ||
            gradientEdgeColor != scaleEdge ||
            gradientCenterColor != scaleCenter
        ) {
            gradient = LinearGradient(
                left,
                0f,
                right,
                0f,
                intArrayOf(scaleEdge, scaleCenter, scaleEdge),
                null,
                Shader.TileMode.CLAMP,
            )
            // The gradient is cached only while both endpoints are finite.
            if (left.absoluteValue <= Float.MAX_VALUE && right.absoluteValue <= Float.MAX_VALUE) {
                fieldGradient = gradient
                gradientLeftBits = leftBits
                gradientRightBits = rightBits
                gradientEdgeColor = scaleEdge
                gradientCenterColor = scaleCenter
            } else {
                fieldGradient = null
            }
        }
        // Two passes: the gradient, then a flat tint whose alpha is 0.035 + 0.045 × direction. The
        // shader must be cleared between them, or the second pass would ignore its colour.
        canvasPaint.shader = gradient
        canvas.drawPath(path, canvasPaint)
        canvasPaint.shader = null
        canvasPaint.color = swept.copy(alpha = 0.035f + direction * 0.045f).toArgb()
        canvas.drawPath(path, canvasPaint)

        // The centre dot uses the animated onSurfaceVariant slot and is stronger while a drag
        // session exists.
        val marker = Color(paletteMotion.color(3))
        val dotAlpha = if (model.dragSession == null) 0.13f else 0.20f
        dotPaint.color = marker.copy(alpha = dotAlpha).toArgb()
        canvas.drawCircle(centerX, centerY, 1.6f * density, dotPaint)

        // A halo 1.28 times the knob radius is drawn only during a drag, growing more opaque with
        // pull.
        if (model.dragSession != null) {
            dotPaint.color = swept.copy(alpha = 0.055f + pull * 0.055f).toArgb()
            canvas.drawCircle(knobX, knobY, knobRadius * 1.28f, dotPaint)
        }
    }

    /**
     * The model is released first, then the cached state is cleared and the puck controller is
     * unbound. inputActive and attachedScope are left as they are; those belong to detach.
     */
    fun release() {
        // Every release step runs; the first failure is rethrown with later ones suppressed.
        var failure: Throwable? = null
        try {
            model.release()
        } catch (error: Throwable) {
            failure = error
        }
        val attachedFrameJob = frameJob
        fieldGradient = null
        binding = null
        frameJob = null
        try {
            puck.controller.bind(null)
        } catch (error: Throwable) {
            if (failure == null) failure = error else if (error !== failure) failure.addSuppressed(error)
        }
        if (attachedFrameJob != null) {
            try {
                attachedFrameJob.cancel()
            } catch (error: Throwable) {
                if (failure == null) failure = error else if (error !== failure) failure.addSuppressed(error)
            }
        }
        if (failure != null) throw failure
    }

    fun setAppearance(nextStyle: NativeSpringFineSeekStyle, nextPalette: NativeColorScheme) {
        // A style change needs a new layout for both views, because the geometry and puck sizes
        // derive from it.
        if (style != nextStyle) {
            style = nextStyle
            model.visualStyle = nextStyle
            requestLayout()
            puck.requestLayout()
            invalidate()
        }
        val nextPaletteChanged = paletteTarget != nextPalette
        if (nextPaletteChanged) {
            paletteTarget = nextPalette
            // The grain strength falls back to 0 when the palette has no surface preset.
            puck.grain = bindGrainLayer(puck, puck.grain, nextPalette.surfacePreset?.foregroundGrain ?: 0f)
            // Arguments follow the slot order fixed where paletteMotion is created.
            paletteMotion.retarget(
                nextPalette.primary,
                nextPalette.secondary,
                nextPalette.tertiary,
                nextPalette.onSurfaceVariant,
                nextPalette.onSurface,
                nextPalette.surface,
            )
        }
    }

    fun setVerticalGestureHeightPixels(value: Int?) {
        // Negative values clamp to 0. Nothing here requests a layout, so the value takes effect at
        // the next measure.
        verticalGestureHeightPixels = value?.coerceAtLeast(0)
    }

    private fun puckInk(): Int {
        // Uses the animated onSurface and surface slots, 4 and 5.
        val from = paletteMotion.color(4)
        val to = paletteMotion.color(5)
        return transitionForegroundInk(paletteMotion, from, to)
    }

    /**
     * Only accents whose int changed are reconverted to Oklab, so most animation steps do no
     * conversion work.
     */
    private fun updatePaletteColors() {
        val nextPrimary = paletteMotion.color(0)
        val nextSecondary = paletteMotion.color(1)
        val nextTertiary = paletteMotion.color(2)
        if (colors.primary != nextPrimary) {
            colors.primary = nextPrimary
            colors.primaryLab = Color(nextPrimary).convert(ColorSpaces.Oklab).value
        }
        if (colors.secondary != nextSecondary) {
            colors.secondary = nextSecondary
            colors.secondaryLab = Color(nextSecondary).convert(ColorSpaces.Oklab).value
        }
        if (colors.tertiary != nextTertiary) {
            colors.tertiary = nextTertiary
            colors.tertiaryLab = Color(nextTertiary).convert(ColorSpaces.Oklab).value
        }
        // The glyph ink follows the animated palette.
        binding?.let { puck.glyph.bindImmediately(puckInk(), it.isPlaying) }
        puck.invalidate()
        invalidate()
    }

    private fun visualChanged() {
        requestFrames()
        placePuck()
        invalidate()
    }

    /**
     * A loop starts only while attached, only while a drag or return is in progress, and only if
     * no earlier loop is still active. Without an attached scope, launch is skipped and frameJob
     * becomes null.
     */
    private fun requestFrames() {
        if (!inputActive) return
        if (model.dragSession == null && !model.returning) return
        if (frameJob?.isActive == true) return
        frameJob = attachedScope?.launch {
            while (true) {
                // The loop ends when the view detaches or the model reports that settling is done;
                // otherwise each iteration waits for the next frame and settles with that frame's
                // nanosecond timestamp, using the frame clock from environment.scope's context.
                val continueRunning = !inputActive || model.headlessSettleFinished()
                if (continueRunning) break
                withFrameNanos { time ->
                    model.settle(time)
                }
            }
        }
    }


    private companion object {
        private val NULL_KEY = Any()
        private val NO_INDICATION = object : NativeClickIndication {
            override fun press(press: NativePressToken) = Unit
            override fun release(press: NativePressToken) = Unit
            override fun cancel(press: NativePressToken) = Unit
            override fun stateEnter(token: NativeStateToken) = Unit
            override fun stateExit(token: NativeStateToken) = Unit
        }
    }

    /**
     * An inner class so it reads the outer binding, model, style and palette. It merges the glyph
     * into one button node, and touch, keys, click and the accessibility action all lead to the
     * playback toggle.
     */
    internal inner class PuckView(context: Context) : ViewGroup(context), NativeMergedRowAccessibilityHost {
        /**
         * The glyph starts out with the initial surface colour as its circle colour.
         */
        val glyph = FineSeekGlyph(context, resources.displayMetrics.density, environment.palette.surface)
        val controller = ViewClickController(
            this,
            MutatorMutex(this@NativeSpringFineSeekView, this, 7),
            NO_INDICATION,
        )
        /**
         * The accessibility action reports success only when an enabled binding handled the
         * toggle.
         */
        override val mergedRowAccessibility = MergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            { NativeMergedRowAccessibilityState(binding?.enabled == true, null, null, listOf(glyph)) },
            {
                val target = binding
                if (target?.enabled == true) {
                    target.onTogglePlayback()
                    true
                } else {
                    false
                }
            },
            null,
        )
        private val surfaceBounds = RectF()
        private val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        /**
         * Replaced through bindGrainLayer whenever setAppearance receives a new palette.
         */
        var grain: ViewGrain? = bindGrainLayer(
            this,
            null,
            environment.palette.surfacePreset?.foregroundGrain ?: 0f,
        )

        init {
            setWillNotDraw(false)
            clipChildren = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            isFocusable = true
            // The merged row delegate and its role view replace the view's own node contents.
            accessibilityDelegate = mergedRowAccessibility
            glyph.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            addView(glyph)
            addView(mergedRowAccessibility.roleView)
            // The click listener checks enabled at click time, so a stale enabled state cannot
            // toggle playback.
            setOnClickListener { binding?.let { if (it.enabled) it.onTogglePlayback() } }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            controller.attached = true
        }

        override fun onDetachedFromWindow() {
            controller.detached()
            super.onDetachedFromWindow()
        }

        /**
         * A 48 dp square surface is centred and shrunk to fit the given size, with a 23 dp glyph
         * inside it. Example at density 2 with a 120 px hit box: the surface is 96 px at offset
         * 12, and the glyph is 46 px.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val edge = 48f * environment.density.density
            val surfaceWidth = minOf(width, edge.roundToInt())
            val surfaceHeight = minOf(height, edge.roundToInt())
            val left = ((width - surfaceWidth) * 0.5f).roundToInt()
            val top = ((height - surfaceHeight) * 0.5f).roundToInt()
            surfaceBounds.set(
                left.toFloat(),
                top.toFloat(),
                (left + surfaceWidth).toFloat(),
                (top + surfaceHeight).toFloat(),
            )

            val glyphEdge = 23f * environment.density.density
            val glyphWidth = MeasureSpec.makeMeasureSpec(
                minOf(surfaceWidth, glyphEdge.roundToInt()),
                MeasureSpec.EXACTLY,
            )
            val glyphHeight = MeasureSpec.makeMeasureSpec(
                minOf(surfaceHeight, glyphEdge.roundToInt()),
                MeasureSpec.EXACTLY,
            )
            glyph.measure(glyphWidth, glyphHeight)
            // The role view covers the whole hit box, not just the visible surface.
            mergedRowAccessibility.roleView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            setMeasuredDimension(width, height)
        }

        /**
         * The glyph is centred inside the surface bounds that onMeasure computed.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val surfaceLeft = surfaceBounds.left.toInt()
            val surfaceTop = surfaceBounds.top.toInt()
            val glyphLeft = surfaceLeft +
                ((surfaceBounds.width() - glyph.measuredWidth) * 0.5f).roundToInt()
            val glyphTop = surfaceTop +
                ((surfaceBounds.height() - glyph.measuredHeight) * 0.5f).roundToInt()
            glyph.layout(glyphLeft, glyphTop, glyphLeft + glyph.measuredWidth, glyphTop + glyph.measuredHeight)
            mergedRowAccessibility.roleView.layout(0, 0, width, height)
        }

        override fun onDraw(canvas: Canvas) {
            val seed = paletteMotion.color(4)
            val active = Color(seed)
            // When no drag exists and the onSurface slot equals the surface slot, primary at
            // puckTonalAlpha is composited over the seed; otherwise the seed colour is used as is.
            val surface = if (
                model.dragSession === null &&
                seed == paletteMotion.color(5)
            ) {
                val tonal = Color(paletteMotion.color(0))
                    .copy(alpha = style.puckTonalAlpha)
                tonal.compositeOver(active)
            } else {
                active
            }
            surfacePaint.color = surface.toArgb()
            // Half the shorter side, so a square surface draws as a circle.
            val radius = minOf(surfaceBounds.width(), surfaceBounds.height()) * 0.5f
            canvas.drawRoundRect(surfaceBounds, radius, radius, surfacePaint)
            grain?.draw(
                canvas,
                surfaceBounds.left,
                surfaceBounds.top,
                surfaceBounds.right,
                surfaceBounds.bottom,
                radius,
                surfacePaint.alpha,
            )
        }

        override fun addChildrenForAccessibility(children: ArrayList<View>) {
            mergedRowAccessibility.addChildrenForAccessibility(children)
        }

        /**
         * Returns no node when the merged row reports itself absent, which hides the puck from
         * accessibility.
         */
        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
            if (mergedRowAccessibility.isNodePresent()) {
                super.createAccessibilityNodeInfo()
            } else {
                null
            }

        override fun onTouchEvent(event: MotionEvent): Boolean =
            controller.touch(event)

        /**
         * The superclass runs first, and the event counts as handled if either the superclass or
         * the controller took it.
         */
        override fun onHoverEvent(event: MotionEvent): Boolean {
            val viewHandled = super.onHoverEvent(event)
            return controller.hover(event) || viewHandled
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
         * Only the four confirm keys go to the click controller; every other key takes the default
         * path.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                -> controller.key(event)
                else -> super.dispatchKeyEvent(event)
            }

        override fun getAccessibilityClassName(): CharSequence = "android.view.View"
    }

    /**
     * The drawable is rebuilt when the play state flips, because its path spec is captured at
     * creation; a tint change alone is applied in place.
     */
    internal class FineSeekGlyph(
        context: Context,
        private val density: Float,
        circleColor: Int,
    ) : NativeActionDescriptionView(context, "") {
        private var playing = false
        private var glyph = CachedPathIconDrawable(density, circleColor, false, null) { playing.pathIconSpec() }
        private var publishedTint = circleColor

        fun bindImmediately(tint: Int, nextPlaying: Boolean) {
            if (playing != nextPlaying) {
                playing = nextPlaying
                // The new drawable captures nextPlaying and has no bounds, so the current size is
                // applied here; onSizeChanged will not fire for it.
                glyph = CachedPathIconDrawable(density, tint, false, null) { nextPlaying.pathIconSpec() }
                publishedTint = tint
                glyph.setBounds(0, 0, width, height)
            }
            // Right after a rebuild, publishedTint already equals tint, so setTint is skipped.
            if (publishedTint != tint) {
                publishedTint = tint
                glyph.setTint(tint)
            }
            invalidate()
        }

        override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
            glyph.setBounds(0, 0, width, height)
        }

        override fun onDraw(canvas: Canvas) {
            glyph.draw(canvas)
        }

        override fun onDetachedFromWindow() {
            // The drawable is marked invisible on detach and follows the aggregated visibility
            // after that.
            glyph.setVisible(false, false)
            invalidate()
            super.onDetachedFromWindow()
        }

        override fun onVisibilityAggregated(isVisible: Boolean) {
            super.onVisibilityAggregated(isVisible)
            glyph.setVisible(isVisible, false)
            invalidate()
        }
    }
}

/** The glyph shows pause while playing and play otherwise. */
private fun Boolean.pathIconSpec(): NativePathIconMask =
    (if (this) MaterialRoundedIcon.Pause else MaterialRoundedIcon.PlayArrow).mask
