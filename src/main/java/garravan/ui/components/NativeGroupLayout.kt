/*
 * Paints a rounded or row-joined group surface behind a full-size content child, limits touches to
 * that painted shape, and draws a grain layer, a progress strip and an outline. Size,
 * configuration, radius, outline-width and edge changes all go through updateShape. It rebuilds
 * the geometry, the border bounds, and either the content's clip radius or the joined fill, border
 * and grain-clip paths. onDraw then paints the fill, grain and progress under the children, and
 * draw strokes the outline over them. Fill-color and grain changes recompute textSurfaceRange,
 * then run textSurfaceInkInvalidator and onPaintedSurfaceChanged in that order.
 */
package garravan.ui.components

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.geometry.RoundedGroupGeometry
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain

/**
 * onPaintedSurfaceChanged runs only when the fill color or grain intensity actually changes, after
 * textSurfaceRange has been updated.
 */
class NativeGroupLayout(
    context: Context,
    cornerRadiusDp: Float,
    orientation: Int,
    internal val onPaintedSurfaceChanged: (NativeGroupLayout) -> Unit,
) : FrameLayout(context) {
    /**
     * Rejects NaN, infinite and negative radii, and skips equal values so the clip is not rebuilt
     * needlessly. The constructor value does not pass through this setter, which is why init
     * repeats the check.
     */
    var cornerRadiusDp = cornerRadiusDp
        set(value) {
            require(value.isFinite() && value >= 0f)
            if (field == value) return
            field = value
            updateShape()
            invalidate()
        }
    /**
     * The fill color is also the input for textSurfaceRange, so it is assigned only in
     * applyPalette, where the range is recomputed.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        .apply { style = Paint.Style.STROKE }
    internal val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val bounds = RectF()
    fun getPaintedFillColor() = fillPaint.color
    /**
     * Reports the range only while progressFraction is exactly 0f; any other value yields 0L.
     */
    fun getPaintedTextSurface() = if (progressFraction == 0f) textSurfaceRange else 0L
    private val grainClip = Path()
    /**
     * Starts from the paint's default color with 0 as the second argument, and is recomputed
     * whenever the fill color or grain changes.
     */
    var textSurfaceRange = Matrix.noiseSurfaceRange(fillPaint.color, 0)
        private set
    var textSurfaceInkInvalidator: ((NativeGroupLayout) -> Unit)? = null
    val hasOwnTextSurfaceInkInvalidator get() = textSurfaceInkInvalidator != null
    /**
     * Fraction of the width covered by the progress strip; onDraw paints it only when greater than
     * 0f. Setting it does not invalidate by itself.
     */
    var progressFraction = 0f
    private val borderBounds = RectF()
    private var outlineWidthDp = 1f
    /**
     * Zero-size placeholder so geometry is never null before the first onSizeChanged replaces it
     * with real dimensions.
     */
    private var geometry = Matrix.roundedGroupGeometry(
        width = 0f,
        height = 0f,
        scale = resources.displayMetrics.density,
        requestedRadius = this@NativeGroupLayout.cornerRadiusDp,
        outlineWidthDp = 1f,
    )
    /**
     * Created lazily on the first non-null edges and kept afterwards. Code reaching it through
     * checkNotNull relies on joinedEdges being non-null only once it exists.
     */
    private var joinedShape: JoinedGroupShape? = null
    private var joinedSeparatorColor = 0
    internal var joinedEdges: NativeGroupEdges? = null
    /**
     * Single child at index 0, filling this layout; rows are added to it rather than to this
     * frame.
     */
    internal val content = ClippedGroupContent(context)
    /** View that hosts the grain layer; this layout is used when none is set. */
    private var grainInvalidationOwner: View? = null
    private var grain: ViewGrain? = null
    private var grainIntensity = 0f

    /**
     * Must run before the first non-zero grain intensity binds a layer; once grain exists this
     * throws IllegalStateException.
     */
    internal fun setGrainInvalidationOwner(owner: View) {
        check(grain == null) { "Set the drawing owner before binding grain" }
        grainInvalidationOwner = owner
    }

    /** Applies the preset's outline width and foreground grain; a null preset restores the defaults. */
    internal fun setSurfacePreset(preset: NativeSurfacePreset?) {
        // A null preset falls back to a 1dp outline and no grain.
        val border = preset?.borderWidthDp ?: 1f
        val intensity = preset?.foregroundGrain ?: 0f
        // Returns early when neither value changes, so no shape rebuild or redraw happens.
        if (outlineWidthDp == border && grainIntensity == intensity) return
        // A width change rebuilds the stroke geometry and also invalidates the separate grain
        // owner, if one is set.
        if (outlineWidthDp != border) { outlineWidthDp = border; updateShape(); grainInvalidationOwner?.invalidate() }
        if (grainIntensity != intensity) {
            grainIntensity = intensity
            // Passes the previous layer in so bindGrainLayer can reuse or replace it; the owner
            // defaults to this layout.
            grain = Matrix.bindGrainLayer(grainInvalidationOwner ?: this, grain, intensity)
            // With grain present the range comes from the grain at full alpha 255, otherwise from
            // the plain fill color.
            textSurfaceRange = grain?.grain?.surfaceRange(fillPaint.color, 255)
                ?: Matrix.textSurfaceRange(fillPaint.color)
            textSurfaceInkInvalidator?.invoke(this)
            onPaintedSurfaceChanged(this)
        }
        invalidate()
    }
    val pointerContent: ViewGroup get() = content

    init {
        require(cornerRadiusDp.isFinite() && cornerRadiusDp >= 0f)
        content.orientation = orientation
        // FrameLayout skips onDraw by default; without this line neither the fill nor the progress
        // would be painted.
        setWillNotDraw(false)
        isFocusable = false
        isClickable = false
        // Only this container is hidden from accessibility; its rows remain reachable.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        addView(
            content,
            0,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        // On API 29 and above, force dark is disabled so the palette colors are painted exactly as
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
    }

    /** Hit-tests a pointer against the painted surface shape. */
    fun acceptsVisualPointer(x: Float, y: Float, isFinger: Boolean, touchSlopPx: Float): Boolean =
        if (joinedEdges == null) geometry.acceptsPointer(x, y, isFinger, touchSlopPx)
        else checkNotNull(joinedShape).acceptsPointer(x, y, isFinger, touchSlopPx)

    /**
     * Exact containment test: in joined mode it reuses the pointer test with no finger flag and
     * zero slop.
     */
    fun containsVisualPoint(x: Float, y: Float): Boolean =
        if (joinedEdges == null) Matrix.containsRoundedPoint(geometry.width, geometry.height, geometry.radius, x, y)
        else checkNotNull(joinedShape).acceptsPointer(x, y, false, 0f)

    /**
     * Only ACTION_DOWN is tested. Returning false there rejects the whole gesture, so the later
     * events of a missed touch never reach the rows. The slop is 48dp, for example 132px at
     * density 2.75, and pointer 0 decides whether finger tolerance applies.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN &&
            !acceptsVisualPointer(
                event.x,
                event.y,
                event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                48f * resources.displayMetrics.density,
            )
        ) return false
        return super.dispatchTouchEvent(event)
    }

    /** Consumes touches that no descendant handled. */
    override fun onTouchEvent(event: MotionEvent) = true

    /** Animates palette changes; the first call applies the colors at once. */
    var paletteTransition: ViewColorTransition? = null
    /**
     * The first call creates the transition and snaps the colors at once, so the following
     * retarget starts from the target. Later calls animate from the current values, with each
     * frame going through applyPalette.
     */
    fun setPalette(fillColor: Int, borderColor: Int) {
        val transition = paletteTransition ?: ViewColorTransition(
            this,
            intArrayOf(fillColor, borderColor),
            {
                val values = checkNotNull(paletteTransition)
                applyPalette(values.color(0), values.color(1))
            },
            null,
        ).also {
            paletteTransition = it
            applyPalette(fillColor, borderColor)
        }
        transition.retarget(fillColor, borderColor)
    }

    /**
     * Dropping the transition means the next setPalette call snaps again instead of animating from
     * stale values.
     */
    fun setPaletteImmediately(fillColor: Int, borderColor: Int) {
        paletteTransition?.close()
        paletteTransition = null
        applyPalette(fillColor, borderColor)
    }

    fun applyPalette(fillColor: Int, borderColor: Int) {
        // Computed before the assignment below, so a border-only change does not recompute the
        // text surface or fire the callbacks.
        val surfaceChanged = fillPaint.color != fillColor
        if (fillPaint.color != fillColor || borderPaint.color != borderColor) {
            fillPaint.color = fillColor
            if (surfaceChanged) {
                textSurfaceRange = grain?.grain?.surfaceRange(fillPaint.color, 255)
                    ?: Matrix.textSurfaceRange(fillPaint.color)
                textSurfaceInkInvalidator?.invoke(this)
                onPaintedSurfaceChanged(this)
            }
            borderPaint.color = borderColor
            invalidate()
        }
        // The divider color is pushed to the content on every call, even when nothing else
        // changed.
        content.setDividerColor(borderColor)
    }

    fun addRow(row: View, params: LayoutParams) {
        content.addView(row, params)
    }

    fun setRowOrientation(orientation: Int) {
        // Accepts only LinearLayout orientations and leaves the content untouched when the value
        // is the same.
        require(orientation == LinearLayout.HORIZONTAL || orientation == LinearLayout.VERTICAL)
        if (content.orientation != orientation) content.orientation = orientation
    }

    /**
     * Compared with ==, so an equal edges value is ignored; null returns to the single rounded
     * shape.
     */
    fun setJoinedEdges(edges: NativeGroupEdges?) {
        if (joinedEdges == edges) return
        joinedEdges = edges
        if (edges != null && joinedShape == null) joinedShape = JoinedGroupShape()
        updateShape()
        invalidate()
    }

    fun setJoinedSeparatorColor(color: Int) {
        if (joinedSeparatorColor == color) return
        joinedSeparatorColor = color
        // The separator is drawn only in joined mode, so a rounded group needs no redraw.
        if (joinedEdges != null) invalidate()
    }

    fun updateShape() {
        val cached = joinedEdges
        val density = resources.displayMetrics.density
        // Recomputes the radius and stroke in pixels from the current size, density and outline
        // width.
        geometry = Matrix.roundedGroupGeometry(
            width = width.toFloat(),
            height = height.toFloat(),
            scale = density,
            requestedRadius = cornerRadiusDp,
            outlineWidthDp = outlineWidthDp,
        )
        bounds.set(0f, 0f, geometry.width, geometry.height)
        borderBounds.set(bounds)
        /** Inset by half the stroke so the outline stays inside the bounds. */
        borderBounds.inset(geometry.strokeWidth / 2f, geometry.strokeWidth / 2f)
        borderPaint.strokeWidth = geometry.strokeWidth
        if (cached == null) {
            /** Content clips to the same rounded radius. */
            val radius = geometry.radius
            // Skips rebuilding the clip when the content is already in rounded mode with this
            // radius.
            if (content.joinedShape == null && content.radius == radius) return
            content.joinedShape = null
            content.radius = radius
            content.rebuildClip()
            return
        }
        with(checkNotNull(joinedShape)) {
            this.width = this@NativeGroupLayout.width.toFloat()
            height = this@NativeGroupLayout.height.toFloat()
            edges = cached
            bounds.set(0f, 0f, width, height)
            val joinedGeometry = joinedGroupGeometry(
                this.width,
                this.height,
                resources.displayMetrics.density,
                cached,
                outlineWidthDp,
            )
            strokeWidth = joinedGeometry.strokeWidth
            topRadius = joinedGeometry.topRadius
            bottomRadius = joinedGeometry.bottomRadius
            cornersFit = joinedGeometry.cornersFit
            // Path.addRoundRect takes x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners, so the first four slots carry the top radius and the last four
            // the bottom radius.
            for (radiusIndex in 0 until 4) radii[radiusIndex] = topRadius
            for (radiusIndex in 4 until 8) radii[radiusIndex] = bottomRadius
            /** Rebuild the paths in place. */
            fill.rewind()
            fill.addRoundRect(bounds, radii, Path.Direction.CCW)
            // The stroke inset is the same on every side, so the border rectangle is the view
            // shrunk by that amount.
            val left = joinedGeometry.strokeInset
            val top = left
            val right = this@NativeGroupLayout.width.toFloat() - left
            val bottom = this@NativeGroupLayout.height.toFloat() - left
            val radius = joinedGeometry.strokeRadius
            border.rewind()
            // First row: starts on the left side below the top-left arc and draws both rounded top
            // corners with the top edge between them.
            if (cached.first) {
                border.moveTo(left, top + radius)
                arc.set(left, top, left + radius * 2f, top + radius * 2f)
                border.arcTo(arc, 180f, 90f, false)
                border.lineTo(right - radius, top)
                arc.set(right - radius * 2f, top, right, top + radius * 2f)
                border.arcTo(arc, 270f, 90f, false)
            } else if (cached.squareTop) {
                border.moveTo(
                    left,
                    when {
                        cached.last -> bottom - radius
                        cached.squareBottom -> bottom
                        else -> this@NativeGroupLayout.height.toFloat()
                    },
                )
                border.lineTo(left, top)
                border.lineTo(right, top)
            } else {
                /** No top edge: the right side starts at the very top. */
                border.moveTo(right, 0f)
            }
            // The right side stops above the bottom-right arc on the last row, at the inset bottom
            // for a square bottom, and otherwise runs to the full height so it meets the next row.
            border.lineTo(
                right,
                when {
                    cached.last -> bottom - radius
                    cached.squareBottom -> bottom
                    else -> this@NativeGroupLayout.height.toFloat()
                },
            )
            // Last row: both rounded bottom corners with the bottom edge between them.
            if (cached.last) {
                arc.set(right - radius * 2f, bottom - radius * 2f, right, bottom)
                border.arcTo(arc, 0f, 90f, false)
                border.lineTo(left + radius, bottom)
                arc.set(left, bottom - radius * 2f, left + radius * 2f, bottom)
                border.arcTo(arc, 90f, 90f, false)
            } else if (cached.squareBottom) {
                /** Square bottom corner. */
                border.lineTo(left, bottom)
            } else {
                // With no bottom edge, the left side starts a new subpath from the full height.
                border.moveTo(left, this@NativeGroupLayout.height.toFloat())
            }
            // Finishes the left side up to the start of the top-left arc, or to y 0 when there is
            // no top edge. A square top whose bottom is drawn is closed instead.
            if (cached.first || !cached.squareTop) {
                border.lineTo(left, if (cached.first) top + radius else 0f)
            } else if (cached.last || cached.squareBottom) border.close()
            // Paths with a square open end are converted to their stroked outline, so draw must
            // fill them instead of stroking them again.
            val filled = (!cached.first && cached.squareTop) ||
                (!cached.last && cached.squareBottom)
            borderIsFill = filled
            if (filled && strokeWidth > 0f) {
                /** Convert the stroke into a filled outline path. */
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeWidth
                paint.getFillPath(border, intersection)
                border.set(intersection)
                intersection.rewind()
            }
        }
        // The grain clip follows the joined fill path; the rounded branch returns early and never
        // updates it.
        grainClip.set(checkNotNull(joinedShape).fill)
        content.joinedShape = checkNotNull(joinedShape)
        content.rebuildClip()
    }

    /**
     * Density-scaled strokes must refresh after display-size changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        /** Density-scaled strokes must refresh after display-size changes. */
        updateShape()
        invalidate()
    }

    /**
     * Every new size rebuilds the geometry and paths; both onDraw and draw read them.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShape()
    }

    /**
     * ViewGroup draws onDraw before the children, so the fill, grain and progress sit under the
     * rows.
     */
    override fun onDraw(canvas: Canvas) {
        val cached = joinedEdges
        val fillArea = bounds
        val paintedSurface = fillPaint
        if (cached == null) {
            val paintedRadius = geometry.radius
            canvas.drawRoundRect(fillArea, paintedRadius, paintedRadius, paintedSurface)
        } else {
            checkNotNull(joinedShape).drawFill(canvas, paintedSurface)
        }
        /** Grain over the fill, drawn with the fill's alpha. */
        grain?.let { activeGrain ->
            if (joinedEdges == null) {
                activeGrain.draw(
                    canvas,
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.bottom,
                    geometry.radius,
                    fillPaint.alpha,
                )
            } else {
                /** grainClip is rebuilt in updateShape. */
                activeGrain.grain.drawGrain(canvas, grainClip, fillPaint.alpha)
            }
        }
        /** Progress fill from the start edge, mirrored for RTL. */
        if (progressFraction > 0f) {
            // The clip is saved and restored so it does not leak into the children drawn after
            // onDraw.
            val checkpoint = canvas.save()
            // For example, width 400 and fraction 0.25 give a 100px strip: x 0–100 in LTR, or x
            // 300–400 in RTL.
            val progressWidth = width * progressFraction
            if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                canvas.clipRect(width - progressWidth, 0f, width.toFloat(), height.toFloat())
            } else {
                canvas.clipRect(0f, 0f, progressWidth, height.toFloat())
            }
            if (cached == null) {
                val progressRadius = geometry.radius
                canvas.drawRoundRect(bounds, progressRadius, progressRadius, progressPaint)
            } else {
                checkNotNull(joinedShape).drawFill(canvas, progressPaint)
            }
            canvas.restoreToCount(checkpoint)
        }
        super.onDraw(canvas)
    }

    /** The outline is drawn over the children. */
    override fun draw(canvas: Canvas) {
        // super.draw paints onDraw and the children first, so the outline lands on top.
        super.draw(canvas)
        val cached = joinedEdges
        if (cached == null) {
            if (geometry.strokeWidth != 0f) {
                // When the geometry asks for a filled border, the whole rounded rect is filled
                // with the border color. The style is then restored because borderPaint is reused
                // on the stroke path.
                if (geometry.fillBorder) {
                    borderPaint.style = Paint.Style.FILL
                    val contourRadius = geometry.radius
                    canvas.drawRoundRect(bounds, contourRadius, contourRadius, borderPaint)
                    borderPaint.style = Paint.Style.STROKE
                } else {
                    // A centered stroke along the half-stroke inset bounds, using the radius
                    // adjusted for that inset.
                    val centeredStrokeRadius = geometry.strokeRadius
                    canvas.drawRoundRect(
                        borderBounds,
                        centeredStrokeRadius,
                        centeredStrokeRadius,
                        borderPaint,
                    )
                }
            }
        } else {
            val shape = checkNotNull(joinedShape)
            // This value is the border color; the separator color proper is read on the next line.
            val separatorColor = borderPaint.color
            val separator = joinedSeparatorColor
            // The shape's paint is shared, so its color, width and style are set again before each
            // drawPath or drawLine.
            val sharedPaint = shape.paint
            if (shape.strokeWidth > 0f) {
                sharedPaint.color = separatorColor
                sharedPaint.strokeWidth = shape.strokeWidth
                sharedPaint.style =
                    if (shape.borderIsFill) Paint.Style.FILL
                    else Paint.Style.STROKE
                canvas.drawPath(shape.border, sharedPaint)
            }
            /** Rows without a top edge get a one-pixel separator line at the top. */
            if (!shape.edges.first && !shape.edges.squareTop) {
                sharedPaint.color = separator
                sharedPaint.strokeWidth = 1f
                sharedPaint.style = Paint.Style.STROKE
                canvas.drawLine(0f, 0.5f, shape.width, 0.5f, sharedPaint)
            }
        }
    }

    /**
     * Adds divider flags to LinearLayout params; the two-argument constructor uses weight 0.
     */
    class LayoutParams : LinearLayout.LayoutParams {
        var dividerTop = false
        var dividerStart = false
        constructor(width: Int, height: Int) : super(width, height, 0f)
        constructor(width: Int, height: Int, weight: Float) : super(width, height, weight)
        constructor(source: ViewGroup.LayoutParams) : super(source)
        /**
         * The flags are copied only when the source is this type; the ViewGroup.LayoutParams
         * constructor leaves them false.
         */
        constructor(source: LinearLayout.LayoutParams) : super(source) {
            if (source is LayoutParams) {
                dividerTop = source.dividerTop
                dividerStart = source.dividerStart
            }
        }
        constructor(context: android.content.Context, attributes: android.util.AttributeSet?) :
            super(context, attributes)
    }
}
