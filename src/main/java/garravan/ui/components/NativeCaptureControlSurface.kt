/*
 * Draws a control panel as a ViewGroup. The panel is a rounded outline whose upper part flares out
 * to full width. It fills the outline with an animated surface color and optional grain, paints an
 * inner border from a cached alpha mask, and places a selector row at the top and an action row at
 * the bottom. bindSurface must run before any border is drawn; its color transition updates the
 * fill, the border color and the surface range pushed to the oneShot and looping controls. The
 * outline built in updateShape is used for drawing, for the ControlContent child's clip and for
 * hit testing through contains.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

import kotlin.math.ceil
import kotlin.math.roundToInt

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain
import garravan.ui.input.phase.NativeNestedPointerRoot
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.AboutInputGeometryRootHit1
import garravan.ui.reverb.home.ReverbHomeControls

abstract class NativeCaptureControlSurface(context: Context) : ViewGroup(context) {

    /**
     * Built with a provider that returns this surface; it is also handed to the content child.
     */
    val inputCoordinates = NativeWindowPointerCoordinates { this }

    /**
     * Given this surface's hit layout (AboutInputGeometryRootHit1 kind 3), which tests through
     * contains against the same outline as this view; init adds it as a child.
     */
    val content = ControlContent(
        context,
        inputCoordinates,
        AboutInputGeometryRootHit1(this, 3),
    )
    /**
     * Fill for the outline; bindSurface and the color transition set its color, and its alpha is
     * passed to the grain.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Used only on the offscreen mask canvas; its stroke settings are set on each rasterization
     * and its xfermode is reset afterwards.
     */
    private val rasterPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val shape = Path()
    /**
     * Part of the bounds rectangle outside the outline, used to clear the outer half of the border
     * stroke from the mask.
     */
    private val mask = Path()
    /**
     * Bounds of shape; they size the mask bitmap and place it on the view canvas.
     */
    private val bounds = RectF()
    private val sourceRect = Rect()
    private val destinationRect = RectF()
    /**
     * Scratch paths reused by contains on every call.
     */
    private val hitPoint = Path()
    private val hitIntersection = Path()
    /**
     * ALPHA_8 mask holding the border coverage; it only grows while attached and is dropped when
     * the view is detached or its window hidden.
     */
    private var bitmap: Bitmap? = null
    private var maskCanvas: Canvas? = null
    /**
     * Border color currently shown; its alpha goes into the mask and its RGB into the tint filter.
     */
    private var displayedBorder = 0
    /**
     * Opaque color the cached borderColorFilter was built for, so the filter is rebuilt only when
     * that color changes.
     */
    private var borderTint = 0
    private var colors: ViewColorTransition? = null
    private var grain: ViewGrain? = null
    /**
     * Last value pushed to the child controls; publishSurfaceRange skips a push that repeats it.
     */
    private var paintedSurfaceRange = 0L
    /**
     * False until bindSurface runs; draw paints no border before then.
     */
    private var surfaceBound = false
    private var density = resources.displayMetrics.density
    private var borderColorFilter: PorterDuffColorFilter? = null
    /**
     * Set by outline, density or bitmap changes; forces the clearing path to be rebuilt and the
     * mask to be re-rasterized.
     */
    private var borderGeometryDirty = true
    /**
     * True when the computed stroke would be wider than the view's smaller side; the whole outline
     * is then filled with the border color instead of using the mask.
     */
    private var fullBorder = false
    /**
     * Alpha of the last rasterized mask; -1 never matches a real alpha (0 to 255), so the first
     * masked draw always rasterizes.
     */
    private var borderMaskAlpha = -1
    /**
     * Counts mask rasterizations; only this class sets it.
     */
    internal var borderMaskRasterizations = 0
        private set

    protected var style = NativeCaptureControlsStyle.Default
        private set
    /**
     * Starts from the display density at construction; bindSurface recomputes it with the density
     * it receives.
     */
    protected var metrics =
        NativeCaptureControlMetrics(
            (256f * density).roundToInt(),
            (112f * density).roundToInt(),
            (70f * density).roundToInt(),
            (112f * density).roundToInt(),
            (8f * density).roundToInt(),
            (54f * density).roundToInt(),
            (54f * density).roundToInt(),
            (6f * density).roundToInt(),
            (242f * density).roundToInt(),
        )
        private set
    protected var selectors: List<View> = emptyList()
    protected var actions: List<View> = emptyList()

    init {
        require(16F.isFinite())
        // A ViewGroup skips onDraw by default; without this the fill and grain would never paint.
        setWillNotDraw(false)
        // Children are not clipped to their own bounds here; ControlContent does its own clipping
        // to the outline.
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system's forced dark mode from recoloring the fill and border.
            isForceDarkAllowed = false
        }
        addView(content)
    }

    abstract fun childHitLayouts(): List<*>

    /**
     * The first call creates the color transition and applies the fill and border at once; later
     * calls animate to the new colors through retarget. Metrics are recomputed from density each
     * time, and layout is requested only when they differ.
     */
    protected fun bindSurface(
        colors: NativeColorScheme,
        density: Float,
        style: NativeCaptureControlsStyle,
        selectorStyle: NativeBufferSegmentStyle,
    ) {
        val surfaceContainerHigh = colors.surfaceContainerHigh
        surfaceBound = true
        // Passes 0F when the scheme has no surface preset.
        grain =
            Matrix.bindGrainLayer(
                this,
                grain,
                colors.surfacePreset?.foregroundGrain ?: 0F,
            )
        var transition = this.colors
        if (transition == null) {
            transition =
                ViewColorTransition(
                    this,
                    intArrayOf(surfaceContainerHigh, colors.border),
                    {
                        val animated = checkNotNull(this.colors)
                        fill.color = animated.color(0)
                        // Index 0 of the animated values is the fill, index 1 the border. This
                        // runs on every animation frame; publishSurfaceRange returns early when
                        // the range is unchanged.
                        publishSurfaceRange()
                        displayedBorder = animated.color(1)
                        invalidate()
                    },
                    null,
                )
            this.colors = transition
            val border = colors.border
            fill.color = surfaceContainerHigh
            publishSurfaceRange()
            displayedBorder = border
            invalidate()
        }
        // On the first call this targets the values just applied, so nothing visibly animates.
        transition.retarget(surfaceContainerHigh, colors.border)
        publishSurfaceRange()
        // The border stroke width depends on density, so the mask must be rebuilt.
        if (this.density != density) borderGeometryDirty = true
        this.density = density

        val scaledMetrics =
            NativeCaptureControlMetrics(
                (256f * density).roundToInt(),
                (112f * density).roundToInt(),
                (70f * density).roundToInt(),
                (112f * density).roundToInt(),
                (8f * density).roundToInt(),
                (54f * density).roundToInt(),
                (54f * density).roundToInt(),
                (6f * density).roundToInt(),
                (242f * density).roundToInt(),
            )
        // Rebinding with the same density produces equal metrics and so no layout pass.
        if (this.metrics != scaledMetrics) {
            this.metrics = scaledMetrics
            requestLayout()
        }
        if (this.style != style) {
            this.style = style
            // Before the first size change there is no outline to rebuild; onSizeChanged builds it
            // later.
            if (width > 0 && height > 0) {
                updateShape(width, height)
            }
        }
        invalidate()
    }

    /**
     * Takes the range from the grain layer when one is bound, otherwise from
     * Matrix.textSurfaceRange on the fill color. It pushes the range to both oneShot and looping,
     * which then reapply their colors.
     */
    protected fun publishSurfaceRange() {
        val surface =
            grain
                ?.let { layer ->
                    layer.grain.surfaceRange(fill.color, 255)
                }
                ?: Matrix.textSurfaceRange(fill.color)
        if (paintedSurfaceRange == surface) return
        paintedSurfaceRange = surface
        // The concrete instance must be a ReverbHomeControls; any other subclass makes this cast
        // throw ClassCastException.
        val controls = this as ReverbHomeControls
        val oneShot = controls.oneShot
        oneShot.captureSurface = surface
        oneShot.hasCaptureSurface = true
        oneShot.applyColors()
        val looping = controls.looping
        looping.captureSurface = surface
        looping.hasCaptureSurface = true
        looping.applyColors()
    }

    /**
     * Places views in a band contentWidth wide, centered in this view, starting one gap in
     * (mirrored in RTL). Each view is centered vertically inside the band minus padding. Example:
     * width 300, contentWidth 200, gap 8, two 50-wide views: startX 50, LTR lefts 58 and 116, RTL
     * lefts 192 and 134.
     */
    protected fun layoutRow(
        views: List<View>,
        contentWidth: Int,
        top: Int,
        height: Int,
        padding: Int,
        gap: Int,
    ) {
        val startX = ((width - contentWidth) / 2f).roundToInt()
        // Clamped so padding larger than half the height centers items in a zero-height band
        // instead of a negative one.
        val contentHeight = (height - padding * 2).coerceAtLeast(0)
        val rightToLeft = layoutDirection == LAYOUT_DIRECTION_RTL
        var cursor = gap
        views.forEach { view ->
            val logicalX = startX + if (rightToLeft) contentWidth - cursor - view.measuredWidth else cursor
            val y = top + padding + ((contentHeight - view.measuredHeight) / 2f).roundToInt()
            view.layout(logicalX, y, logicalX + view.measuredWidth, y + view.measuredHeight)
            cursor += view.measuredWidth + gap
        }
    }

    /**
     * Configured spacing, shrunk when the width, less one pixel per selector, split over size+1
     * gaps gives less. Example: width 70, two selectors, spacing 8: 68/3 = 22, so the gap stays 8.
     */
    protected fun selectorHorizontalSpacing(availableWidth: Int): Int =
        minOf(
            metrics.selectorSpacing,
            (availableWidth - selectors.size).coerceAtLeast(0) / (selectors.size + 1),
        )

    /**
     * Assumes each action is min(actionSize, ceil(48*density)) wide. Example at density 2: items
     * are min(484, 96) = 96, two take 192, a 512 row leaves 320/3 = 106, so the gap is min(12,
     * 106) = 12.
     */
    protected fun actionHorizontalSpacing(availableWidth: Int): Int {
        val itemWidth =
            minOf(
                metrics.actionSize,
                ceil(48F * density).toInt(),
            )
        val contentWidth = actions.size * itemWidth
        return minOf(
            metrics.actionSpacing,
            (availableWidth - contentWidth).coerceAtLeast(0) / (actions.size + 1),
        )
    }

    /**
     * Measures each view at an exact width after taking a gap before, between and after the items.
     * If the even share is below maxContentWidth, the width is split evenly and the remainder's
     * extra pixels go to the first items. Otherwise each view takes up to maxItemWidth of what is
     * left, while reserving maxContentWidth for each later item.
     */
    protected fun measureRow(
        views: List<View>,
        availableWidth: Int,
        availableHeight: Int,
        padding: Int,
        maxItemWidth: Int,
        heightMode: Int,
        gap: Int,
        maxContentWidth: Int,
    ) {
        if (views.isEmpty()) return
        // Example: availableWidth 100, gap 4, three views leaves 84, base 28, remainder 0; with 85
        // left the widths become 29, 28 and 28.
        var remainingWidth = (availableWidth - gap * (views.size + 1)).coerceAtLeast(0)
        val baseWidth = remainingWidth / views.size
        val remainder = remainingWidth % views.size
        val contentHeight = (availableHeight - padding * 2).coerceAtLeast(0)
        // With EXACTLY the height is also capped at maxItemWidth; with AT_MOST children may stay
        // shorter than contentHeight.
        val heightSpec =
            View.MeasureSpec.makeMeasureSpec(
                if (heightMode == View.MeasureSpec.EXACTLY) minOf(maxItemWidth, contentHeight) else contentHeight,
                heightMode,
            )
        views.forEachIndexed { index, view ->
            // Width kept back so every following item still gets maxContentWidth.
            val reservedWidth = (views.lastIndex - index) * maxContentWidth
            val elementWidth =
                if (baseWidth < maxContentWidth) {
                    baseWidth + if (index < remainder) 1 else 0
                } else {
                    // Example with maxContentWidth 0 and maxItemWidth 54: 150 remaining gives 54,
                    // 54 and then 42.
                    minOf(maxItemWidth, remainingWidth - reservedWidth)
                }
            view.measure(
                View.MeasureSpec.makeMeasureSpec(elementWidth, View.MeasureSpec.EXACTLY),
                heightSpec,
            )
            remainingWidth -= elementWidth
        }
    }

    /**
     * Takes the preferred size unless the parent's spec overrides it, and gives the content child
     * the full measured size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = resolveSize(metrics.preferredWidth, widthMeasureSpec)
        val measuredHeight = resolveSize(metrics.preferredHeight, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)

        val contentSpecWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
        val contentSpecHeight = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        content.measure(contentSpecWidth, contentSpecHeight)
        // When the view is narrower than selectorWidth, each selector is guaranteed segmentWidth.
        // At full width 0 is passed, so measureRow always takes its second branch and each
        // selector takes up to segmentWidth.
        measureRow(
            views = selectors,
            availableWidth = minOf(metrics.selectorWidth, measuredWidth),
            availableHeight = minOf(metrics.selectorHeight, measuredHeight),
            padding = metrics.selectorSpacing,
            maxItemWidth = metrics.segmentWidth,
            heightMode = MeasureSpec.AT_MOST,
            gap = selectorHorizontalSpacing(minOf(metrics.selectorWidth, measuredWidth)),
            maxContentWidth = if (minOf(metrics.selectorWidth, measuredWidth) < metrics.selectorWidth) metrics.segmentWidth else 0,
        )
        // maxContentWidth matches the item width assumed by actionHorizontalSpacing, so sizes and
        // gaps agree.
        measureRow(
            views = actions,
            availableWidth = minOf(metrics.preferredWidth, measuredWidth),
            availableHeight = minOf(metrics.actionHeight, measuredHeight),
            padding = metrics.actionSpacing,
            maxItemWidth = metrics.actionSize,
            heightMode = MeasureSpec.EXACTLY,
            gap = actionHorizontalSpacing(minOf(metrics.preferredWidth, measuredWidth)),
            maxContentWidth = minOf(metrics.actionSize, ceil(48F * density).toInt()),
        )
    }

    /**
     * The content child covers the whole view. Selectors sit in the top band and actions in a band
     * on the bottom edge, using the same widths and gaps as onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = width
        val contentHeight = height
        content.layout(0, 0, contentWidth, contentHeight)
        val rowWidth = minOf(metrics.selectorWidth, contentWidth)
        layoutRow(
            views = selectors,
            contentWidth = rowWidth,
            top = 0,
            height = minOf(metrics.selectorHeight, contentHeight),
            padding = metrics.selectorSpacing,
            gap = selectorHorizontalSpacing(rowWidth),
        )
        val actionRowWidth = minOf(metrics.preferredWidth, contentWidth)
        val actionRowHeight = minOf(metrics.actionHeight, contentHeight)
        layoutRow(
            views = actions,
            contentWidth = actionRowWidth,
            top = contentHeight - actionRowHeight,
            height = actionRowHeight,
            padding = metrics.actionSpacing,
            gap = actionHorizontalSpacing(actionRowWidth),
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Rebuilds the outline on every size change, which also marks the border mask dirty.
        updateShape(w, h)
    }

    // Rounded outline: a slightly narrower upper part that flares out to the full width below the shoulder.
    private fun updateShape(width: Int, height: Int) {
        // Example for 256 by 112: the top edge spans x 7 to 249, shoulderY is 42, topCorner 21.6
        // and bottomCorner 28, and each side flares from x 7 or 249 at y 28.08 out to 0 or 256 at
        // y 59.36.
        val width = width.toFloat()
        val height = height.toFloat()
        val centerX = width * 0.5F
        val topRadiusBase = 0.48214287F * height
        val shoulderY = 0.375F * height
        val topHalfWidth = 0.9453125F * width * 0.5F
        val topLeft = centerX - topHalfWidth
        val topRight = centerX + topHalfWidth
        // Always 0 and the full width, so the lower part spans the whole view.
        val bottomLeft = centerX - centerX
        val bottomRight = centerX + centerX
        val topCorner = topRadiusBase * 0.4F
        val bottomCorner = (height - shoulderY) * 0.4F
        val notchTop = topRadiusBase * 0.52F
        val notchBottom = 0.62F * bottomCorner + shoulderY
        // In the 256 by 112 example, (59.36 - 28.08) * 0.46 ≈ 14.39.
        val length = (notchBottom - notchTop).coerceAtLeast(1F) * 0.46F
        // Traced from the end of the top-left corner: top edge, top-right corner, right flare,
        // bottom-right corner, bottom edge, bottom-left corner, left flare, top-left corner;
        // corner handles sit at 0.44 of each corner size.
        shape.rewind()
        val topStart = topLeft + topCorner
        shape.moveTo(topStart, 0F)
        shape.lineTo(topRight - topCorner, 0F)
        val topHandle = topCorner * 0.44F
        shape.cubicTo(topRight - topHandle, 0F, topRight, topHandle, topRight, topCorner)
        shape.lineTo(topRight, notchTop)
        val notchTopHandle = notchTop + length
        val notchBottomHandle = notchBottom - length
        shape.cubicTo(topRight, notchTopHandle, bottomRight, notchBottomHandle, bottomRight, notchBottom)
        val bottomCornerY = height - bottomCorner
        shape.lineTo(bottomRight, bottomCornerY)
        val bottomHandle = 0.44F * bottomCorner
        val bottomHandleY = height - bottomHandle
        shape.cubicTo(bottomRight, bottomHandleY, bottomRight - bottomHandle, height, bottomRight - bottomCorner, height)
        shape.lineTo(bottomLeft + bottomCorner, height)
        shape.cubicTo(bottomLeft + bottomHandle, height, bottomLeft, bottomHandleY, bottomLeft, bottomCornerY)
        shape.lineTo(bottomLeft, notchBottom)
        shape.cubicTo(bottomLeft, notchBottomHandle, topLeft, notchTopHandle, topLeft, notchTop)
        shape.lineTo(topLeft, topCorner)
        shape.cubicTo(topLeft, topHandle, topLeft + topHandle, 0F, topStart, 0F)
        shape.close()
        // These bounds size the mask bitmap and position it in draw.
        shape.computeBounds(bounds, false)
        // Keeps the child's clip and outline in step with the new shape.
        content.setShape(shape)
        borderGeometryDirty = true
    }

    /**
     * A down event outside the outline returns false, so this view takes no part in that gesture
     * and it can reach views beneath. Later events of an accepted gesture are not filtered.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (
            event.actionMasked == MotionEvent.ACTION_DOWN &&
                !contains(event.x, event.y)
        ) {
            return false
        }
        return super.dispatchTouchEvent(event)
    }
    /**
     * Consumes every event that reaches it, so a down inside the outline that no child takes still
     * keeps the gesture here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true

    /**
     * Tests in this view's coordinates: a 0.01-wide square around the point is intersected with
     * the outline, and any overlap counts as a hit, so edge points count.
     */
    fun contains(x: Float, y: Float): Boolean {
        hitPoint.rewind()
        hitPoint.addRect(x - .005f, y - .005f, x + .005f, y + .005f, Path.Direction.CCW)
        hitIntersection.op(shape, hitPoint, Path.Op.INTERSECT)
        return !hitIntersection.isEmpty
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(shape, fill)
        // Grain is drawn over the fill inside the same outline, at the fill's alpha.
        grain?.draw(canvas, shape, fill.alpha)
    }

    /**
     * Draws normally, then paints the border over the fill and all children. The mask is rebuilt
     * only when geometry changed or, outside the full-border case, when the border alpha changed;
     * a color change with the same alpha only swaps the tint filter.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (!surfaceBound) return
        val color = displayedBorder
        if (width <= 0 || height <= 0) return
        val alpha = Color.alpha(color)
        val geometryChanged = borderGeometryDirty
        val needsMask =
            geometryChanged ||
                (!fullBorder &&
                    borderMaskAlpha != alpha)
        if (needsMask) {
            val maxBorder = minOf(width, height).toFloat()
            // Twice the visible border, since the outer half is cleared later. Example: density
            // 2.625 on a view 112 tall gives min(3, 56) * 2 = 6, leaving about 3 px inside the
            // outline.
            val borderWidth = minOf(ceil(density), ceil(maxBorder / 2F)) * 2F
            // Happens when the halved side wins and is rounded up, e.g. a side of 3 gives 4 > 3;
            // the outline is then filled with the border color.
            fullBorder = borderWidth > maxBorder
            if (fullBorder) {
                borderGeometryDirty = false
            } else {
                val borderBounds = bounds
                val sourceWidth = ceil(borderBounds.width()).toInt()
                val sourceHeight = ceil(borderBounds.height()).toInt()
                if (sourceWidth > 0 && sourceHeight > 0) {
                    var buffer = bitmap
                    // The bitmap only grows; a larger existing one is reused and sourceRect limits
                    // the drawn area.
                    if (buffer == null ||
                        buffer.width < sourceWidth ||
                        buffer.height < sourceHeight
                    ) {
                        buffer =
                            Bitmap.createBitmap(
                                sourceWidth,
                                sourceHeight,
                                Bitmap.Config.ALPHA_8,
                            )
                        maskCanvas = Canvas(buffer)
                        bitmap = buffer
                    }
                    // The source rectangle and clearing path depend only on geometry, so an
                    // alpha-only change reuses them.
                    if (geometryChanged) {
                        sourceRect.set(0, 0, sourceWidth, sourceHeight)
                        destinationRect.set(0F, 0F, sourceWidth.toFloat(), sourceHeight.toFloat())
                        mask.rewind()
                        mask.addRect(borderBounds, Path.Direction.CCW)
                        // Leaves the part of the bounds outside the outline, where the outer half
                        // of the stroke lies.
                        mask.op(shape, Path.Op.DIFFERENCE)
                    }
                    // Cleared each time because partly transparent strokes would otherwise build
                    // up over earlier ones.
                    buffer.eraseColor(Color.TRANSPARENT)
                    val rasterCanvas = checkNotNull(maskCanvas)
                    val saved = rasterCanvas.save()
                    try {
                        rasterCanvas.clipRect(0, 0, sourceWidth, sourceHeight)
                        // Maps the shape's bounds origin to the bitmap origin.
                        rasterCanvas.translate(-borderBounds.left, -borderBounds.top)
                        // Only alpha is stored in an ALPHA_8 bitmap; the border's RGB is applied
                        // later by the tint filter.
                        rasterPaint.color = alpha shl 24
                        rasterPaint.style = Paint.Style.STROKE
                        rasterPaint.strokeWidth = borderWidth
                        rasterPaint.strokeCap = Paint.Cap.BUTT
                        rasterPaint.strokeJoin = Paint.Join.MITER
                        rasterPaint.strokeMiter = 4F
                        // The stroke straddles the outline, half inside and half outside.
                        rasterCanvas.drawPath(shape, rasterPaint)
                        // The clearing path is enlarged by one pixel per axis about the center.
                        // Example: sourceWidth 256 gives 257/256, moving x 0 to -0.5 and 256 to
                        // 256.5, so a half-pixel strip of stroke just outside the outline
                        // survives.
                        val scaleX = (sourceWidth + 1F) / sourceWidth
                        val scaleY = (sourceHeight + 1F) / sourceHeight
                        rasterCanvas.scale(
                            scaleX,
                            scaleY,
                            sourceWidth / 2F,
                            sourceHeight / 2F,
                        )
                        rasterPaint.style = Paint.Style.FILL
                        // CLEAR zeroes every covered pixel whatever the paint alpha.
                        rasterPaint.xfermode = CLEAR_MASK
                        rasterCanvas.drawPath(mask, rasterPaint)
                    } finally {
                        // Runs even if drawing throws, so the shared paint and canvas return to
                        // their plain state for the next rasterization.
                        rasterPaint.xfermode = null
                        rasterCanvas.restoreToCount(saved)
                    }
                    // Recording the alpha and clearing the dirty flag lets later frames skip
                    // rasterization until one of them changes.
                    borderMaskAlpha = alpha
                    borderGeometryDirty = false
                    borderMaskRasterizations++
                }
            }
        }
        // The full-border case fills the outline with the border color, alpha included, without
        // any bitmap.
        if (fullBorder) {
            borderPaint.colorFilter = null
            borderPaint.color = color
            canvas.drawPath(shape, borderPaint)
            return
        }
        // No bitmap exists when the bounds were empty, so no border is drawn.
        val buffer = bitmap ?: return
        // The tint is made opaque because the border alpha already lives in the mask.
        val opaqueBorder = color or 0xff000000.toInt()
        if (borderTint != opaqueBorder) {
            borderColorFilter =
                PorterDuffColorFilter(opaqueBorder, PorterDuff.Mode.SRC_IN)
            borderTint = opaqueBorder
        }
        // With SRC_IN and a fully opaque paint, each pixel becomes the tint color at the mask's
        // alpha.
        borderPaint.color = Color.BLACK
        borderPaint.colorFilter = borderColorFilter
        val borderBounds = bounds
        val saved = canvas.save()
        // Reverses the offset used when rasterizing, so the mask lines up with the outline.
        canvas.translate(borderBounds.left, borderBounds.top)
        canvas.drawBitmap(buffer, sourceRect, destinationRect, borderPaint)
        canvas.restoreToCount(saved)
    }

    /**
     * Drops the mask and marks geometry dirty, so the first draw after reattaching rasterizes a
     * fresh bitmap.
     */
    override fun onDetachedFromWindow() {
        if (bitmap != null || maskCanvas != null) {
            bitmap = null
            maskCanvas = null
            borderGeometryDirty = true
            invalidate()
        }
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Same release when the window stops being visible.
        if (visibility != View.VISIBLE && (bitmap != null || maskCanvas != null)) {
            bitmap = null
            maskCanvas = null
            borderGeometryDirty = true
            invalidate()
        }
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // layoutRow mirrors item positions by layout direction, so a direction change needs a new
        // layout.
        requestLayout()
    }

    /**
     * Child spanning the whole surface that clips its drawing to the surface outline, through the
     * view outline or by clipping in dispatchDraw. It receives the outer hit layout as rootHit.
     */
    class ControlContent(
        context: Context,
        inputCoordinates: NativeWindowPointerCoordinates,
        rootHit: NativeViewPointerHitLayout,
    ) : NativeNestedPointerRoot(
            context,
            inputCoordinates,
            rootHit,
        ) {
        private val shape = Path()
        private val sourceOutline = Outline()
        /**
         * True when the outline cannot clip, so dispatchDraw clips to the path instead.
         */
        private var manualClip = false

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            clipChildren = false
            clipToPadding = false
            // Copies sourceOutline; setShape refreshes it and calls invalidateOutline so it is
            // queried again.
            outlineProvider =
                object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        outline.set(sourceOutline)
                    }
                }
        }

        /**
         * Always takes the spec sizes; the parent passes EXACTLY with its own measured size.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec),
            )
        }

        /**
         * Positions no children itself.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = Unit

        override fun dispatchDraw(canvas: Canvas) {
            if (!manualClip) {
                super.dispatchDraw(canvas)
                return
            }
            val saved = canvas.save()
            canvas.clipPath(shape)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saved)
        }

        /**
         * Copies the path into its own. On R and newer the outline takes the path directly, and on
         * Q it is set as a convex path. On P and older only a convex shape is set, otherwise the
         * outline stays empty.
         */
        fun setShape(value: Path) {
            shape.set(value)
            sourceOutline.setEmpty()
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> sourceOutline.setPath(shape)
                Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                    shape.isConvex -> sourceOutline.setConvexPath(shape)
            }
            // Fall back to clipping in dispatchDraw when the outline cannot clip.
            manualClip =
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    !shape.isConvex) ||
                    !sourceOutline.canClip()
            // Exactly one of outline clipping and manual path clipping is active.
            clipToOutline = !manualClip
            invalidateOutline()
            invalidate()
        }
    }

    companion object {
        /**
         * Shared CLEAR transfer mode that erases the area outside the outline from the border
         * mask.
         */
        @JvmField
        val CLEAR_MASK = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
}
