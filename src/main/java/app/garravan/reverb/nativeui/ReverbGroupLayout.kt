/*
 * A frame container that paints a filled, rounded group background with an optional border and
 * clips its single content child to the same outline. It ignores gestures that start outside that
 * outline. The default shape comes from reverbGroupGeometry, using the view size, density and the
 * constructor's corner radius. Once recording edges are set, it builds a ReverbRecordingGroupShape
 * whose fixed 16 dp corners round only the top of a first row and the bottom of a last row.
 * updateShape recomputes the active shape on size, configuration and edge changes and pushes it to
 * the content clip. onDraw paints the fill behind the children, and draw paints borders and
 * separators over them.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.min

/**
 * cornerRadiusDp only shapes the default geometry; recording mode uses its own 16 dp corner.
 */
class ReverbGroupLayout(
    context: Context,
    private val cornerRadiusDp: Float,
) : FrameLayout(context) {
    /**
     * Linear layout params that carry a dividerTop flag.
     */
    class LayoutParams : LinearLayout.LayoutParams {
        var dividerTop: Boolean = false

        constructor(width: Int, height: Int) : super(width, height, 0f)
        constructor(source: ViewGroup.LayoutParams) : super(source)
        /**
         * Only this constructor keeps dividerTop, and only when the source is itself this class;
         * every other constructor leaves it false.
         */
        constructor(source: LinearLayout.LayoutParams) : super(source) {
            if (source is LayoutParams) dividerTop = source.dividerTop
        }

        constructor(context: Context, attributes: AttributeSet) :
            super(context, attributes)
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Its color is the separator color from setPalette, and updateShape sets its width from the
     * geometry; recording mode borrows only its color.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE
    }
    /**
     * bounds covers the whole view, and borderBounds is the same rectangle inset by half the
     * stroke.
     */
    private val bounds = RectF()
    private val borderBounds = RectF()
    /**
     * Computed at zero size so a value exists before the first layout; updateShape replaces it.
     */
    private var geometry = reverbGroupGeometry(
        width = 0f,
        height = 0f,
        density = resources.displayMetrics.density,
        cornerRadiusDp = cornerRadiusDp,
    )
    /**
     * Added at child index 0, filling the view; this class drives its clip through recordingShape,
     * radius and rebuildClip.
     */
    @JvmField
    val content = ReverbClippedGroupContent(
        context = context,
    )
    /**
     * Null selects the default geometry. setRecordingGroupEdges creates recordingShape whenever
     * this becomes non-null and never clears it, so the requireNotNull calls below hold.
     */
    private var recordingEdges: ReverbRecordingGroupEdges? = null

    init {
        // Keep the authored colors instead of letting force dark invert them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        // Throws IllegalArgumentException for NaN, infinite or negative radii.
        require(cornerRadiusDp.isFinite() && cornerRadiusDp >= 0f)
        // This is a rendering container, not an Android interaction surface.
        isFocusable = false
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // A ViewGroup skips onDraw unless this is cleared, and the background fill is painted
        // there.
        setWillNotDraw(false)
        addView(
            content,
            0,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Unlike touch dispatch, this hit test passes no finger flag and zero slop.
     */
    fun containsVisualPoint(x: Float, y: Float): Boolean =
        recordingEdges?.let {
            requireNotNull(recordingShape).acceptsPointer(x, y, false, 0f)
        } ?: geometry.contains(x, y)

    val pointerContent: ViewGroup get() = content

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShape()
    }

    /**
     * Returning true keeps a gesture that passed the shape test but hit no child from reaching
     * views behind the group.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consume touches that reach the group itself.
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Reject a gesture that starts outside the group's visible shape.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Only the first pointer's tool type is checked. The slop is 48 dp in pixels, so at
            // density 2.75 it is 132 px; both values go to the active shape's hit test.
            val fingerPointer = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
            val fingerSlop = resources.displayMetrics.density * 48f
            val accepted = recordingEdges?.let {
                requireNotNull(recordingShape).acceptsPointer(
                    event.x,
                    event.y,
                    fingerPointer,
                    fingerSlop,
                )
            } ?: geometry.acceptsPointer(
                event.x,
                event.y,
                fingerPointer,
                fingerSlop,
            )
            // Returning false on DOWN means this view receives none of that gesture's later
            // events.
            if (!accepted) return false
        }
        // Non-DOWN events pass straight through, so acceptance is decided only at DOWN.
        return super.dispatchTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        recordingEdges?.let {
            val shape = requireNotNull(recordingShape)
            val shapeBounds = shape.bounds
            val topRadius = shape.topRadius
            // Picks the simplest primitive: a plain rect when both radii are zero (a middle row),
            // one round rect when the radii match, otherwise the prebuilt fill path.
            if (topRadius == 0f && shape.bottomRadius == 0f) {
                canvas.drawRect(shapeBounds, fillPaint)
            } else if (topRadius == shape.bottomRadius) {
                canvas.drawRoundRect(shapeBounds, topRadius, topRadius, fillPaint)
            } else {
                canvas.drawPath(shape.fill, fillPaint)
            }
        } ?: run {
            val cornerRadius = geometry.radius
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint)
        }
        super.onDraw(canvas)
    }

    /**
     * Runs after super.draw, which also draws the children, so borders and separators land on top
     * of them.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val recordingEdges = recordingEdges
        val borderPaint = borderPaint
        recordingEdges?.let {
            val shape = requireNotNull(recordingShape)
            val borderColor = borderPaint.color
            val separatorColor = recordingSeparatorColor
            val paint = shape.paint
            paint.color = borderColor
            // The border stroke is one density pixel wide, for example 3 px at density 3.
            paint.strokeWidth = shape.density
            canvas.drawPath(shape.border, paint)
            // Rows after the first draw a hairline separator along their top edge.
            if (!shape.edges.first) {
                paint.color = separatorColor
                paint.strokeWidth = 1f
                // A 1 px line at y 0.5 is centered on the top pixel row.
                canvas.drawLine(0f, 0.5f, shape.width, 0.5f, paint)
            }
            // Recording mode skips the default border below.
            return
        }

        val geometry = geometry
        if (geometry.strokeWidth == 0f) return
        // Paints the whole rounded area in the border color, then restores STROKE because the
        // paint is shared with the stroked path.
        if (geometry.fillBorder) {
            // Fill the full geometry, not the inset stroke path.
            borderPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(bounds, geometry.radius, geometry.radius, borderPaint)
            borderPaint.style = Paint.Style.STROKE
        } else {
            val cornerRadius = geometry.strokeRadius
            canvas.drawRoundRect(borderBounds, cornerRadius, cornerRadius, borderPaint)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Density can change with configuration, and the shapes are sized in density pixels.
        updateShape()
        invalidate()
    }

    fun setPalette(fillColor: Int, separatorColor: Int) {
        // Only repaint when a color actually changed.
        if (fillPaint.color != fillColor || borderPaint.color != separatorColor) {
            fillPaint.color = fillColor
            borderPaint.color = separatorColor
            invalidate()
        }
        // The content's divider color is updated on every call, even when neither paint changed.
        content.setDividerColor(separatorColor)
    }

    fun setRecordingGroupEdges(edges: ReverbRecordingGroupEdges?) {
        // The shape is created once, on the first non-null edges, and kept even after edges are
        // cleared.
        if (recordingEdges == edges) return
        recordingEdges = edges
        if (edges != null && recordingShape == null) {
            recordingShape = ReverbRecordingGroupShape()
        }
        updateShape()
        invalidate()
    }

    private var recordingSeparatorColor: Int = 0

    fun setRecordingSeparatorColor(color: Int) {
        if (recordingSeparatorColor == color) return
        recordingSeparatorColor = color
        // Only recording mode draws this color, so it redraws only then.
        if (recordingEdges != null) invalidate()
    }

    private var recordingShape: ReverbRecordingGroupShape? = null

    /**
     * Rebuilds the default geometry every time, then either resets the content clip to that radius
     * or rebuilds every recording path and hands the shape to the content.
     */
    private fun updateShape() {
        geometry = reverbGroupGeometry(
            width = width.toFloat(),
            height = height.toFloat(),
            density = resources.displayMetrics.density,
            cornerRadiusDp = cornerRadiusDp,
        )
        bounds.set(0f, 0f, geometry.width, geometry.height)
        borderBounds.set(bounds)
        // Inset the border by half the stroke so it draws inside the bounds.
        val halfStroke = geometry.strokeWidth / 2f
        // For example, a 2 px stroke insets each side by 1 px so the stroke stays inside the view.
        borderBounds.inset(halfStroke, halfStroke)
        borderPaint.strokeWidth = geometry.strokeWidth
        val recordingEdges = recordingEdges
        if (recordingEdges == null) {
            val geometry = geometry
            val radius = geometry.radius
            // The content clip is rebuilt only when it is leaving recording mode or the radius
            // changed.
            if (content.recordingShape != null || content.radius != radius) {
                content.recordingShape = null
                content.radius = radius
                content.rebuildClip()
            }
            return
        }

        val shape = requireNotNull(recordingShape)
        val shapeWidth = width.toFloat()
        val shapeHeight = height.toFloat()
        val density = resources.displayMetrics.density
        val fill = shape.fill
        val radii = shape.radii
        val arc = shape.arc
        val border = shape.border
        val last = recordingEdges.last
        shape.width = shapeWidth
        shape.height = shapeHeight
        shape.density = density
        shape.edges = recordingEdges
        val shapeBounds = shape.bounds
        shapeBounds.set(0f, 0f, shapeWidth, shapeHeight)
        val first = recordingEdges.first
        val topRadius = if (first) density * 16f else 0f
        val bottomRadius = if (last) density * 16f else 0f
        // Scale both corner radii down together when they don't fit the shorter side.
        val radiusSum = topRadius + bottomRadius
        val shortSide = min(shapeWidth, shapeHeight).coerceAtLeast(0f)
        // Example at density 3 for a single row that is both first and last: the radii sum to 96.
        // In a 300 x 80 view the scale is 80 / 96, so each radius becomes 40.
        val scale = if (radiusSum > shortSide && radiusSum > 0f) shortSide / radiusSum else 1f
        val scaledTop = topRadius * scale
        val scaledBottom = bottomRadius * scale
        // The border path runs along the middle of a one-density-pixel stroke.
        val strokeInset = density / 2f
        val cornerRadius = density * 16f - strokeInset
        val right = shapeWidth - strokeInset
        val horizontalLimit = (right - strokeInset) / 2f
        val limitedByWidth = if (cornerRadius > horizontalLimit) horizontalLimit else cornerRadius
        val bottom = shapeHeight - strokeInset
        val verticalLimit = (bottom - strokeInset) / 2f
        // Same view: strokeInset 1.5 and cornerRadius 46.5; right 298.5 caps it at 148.5, but
        // bottom 78.5 caps it at 38. strokeCorner uses 16 dp even when neither edge is rounded; it
        // is then never drawn.
        val strokeCorner = (if (limitedByWidth > verticalLimit) verticalLimit else limitedByWidth)
            .coerceAtLeast(0f)
        // Recorded on the shape for its consumers; the fill path is built whether or not this
        // holds.
        val cornersFit = scaledTop + scaledTop <= shapeWidth &&
            scaledBottom + scaledBottom <= shapeWidth &&
            scaledTop + scaledBottom <= shapeHeight
        shape.topRadius = scaledTop
        shape.bottomRadius = scaledBottom
        shape.cornersFit = cornersFit
        // addRoundRect reads x and y radii per corner in top-left, top-right, bottom-right,
        // bottom-left order, so the first four values round the top and the last four round the
        // bottom.
        for (index in 0 until 4) {
            radii[index] = shape.topRadius
        }
        for (index in 4 until 8) {
            radii[index] = shape.bottomRadius
        }
        // rewind clears the path but keeps its storage for reuse on each layout.
        fill.rewind()
        fill.addRoundRect(shapeBounds, radii, Path.Direction.CCW)
        border.rewind()
        if (first) {
            border.moveTo(strokeInset, strokeInset + strokeCorner)
            val diameter = strokeCorner * 2f
            val arcBottom = strokeInset + diameter
            arc.set(strokeInset, strokeInset, arcBottom, arcBottom)
            border.arcTo(arc, 180f, 90f, false)
            border.lineTo(right - strokeCorner, strokeInset)
            arc.set(right - diameter, strokeInset, right, arcBottom)
            border.arcTo(arc, 270f, 90f, false)
        } else {
            // A non-first row gets no top border; draw adds its hairline separator instead.
            border.moveTo(right, 0f)
        }
        // A non-last row runs its right edge to the full height so it meets the next row.
        border.lineTo(right, if (last) bottom - strokeCorner else shapeHeight)
        if (last) {
            val diameter = strokeCorner * 2f
            val arcTop = bottom - diameter
            arc.set(right - diameter, arcTop, right, bottom)
            border.arcTo(arc, 0f, 90f, false)
            border.lineTo(strokeInset + strokeCorner, bottom)
            arc.set(strokeInset, arcTop, diameter + strokeInset, bottom)
            border.arcTo(arc, 90f, 90f, false)
        } else {
            // A non-last row jumps to the bottom-left without drawing a bottom edge.
            border.moveTo(strokeInset, shapeHeight)
        }
        border.lineTo(strokeInset, if (first) strokeInset + strokeCorner else 0f)
        // The content clips to the same recording shape that is drawn here.
        content.recordingShape = shape
        content.rebuildClip()
    }
}
