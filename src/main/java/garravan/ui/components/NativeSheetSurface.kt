/*
 * Builds a bottom sheet from nested single-child frames: two outer layers, a painted surface that
 * fills and grains a rounded path, a clip frame that confines drawing to that path, an insets
 * frame, two content layers, and a column placing a drag handle above the app content. The painted
 * surface rebuilds its path and radius on every size change and hands the path to the clip.
 * containsShape hit-tests against that radius. An optional predicate filters the accessibility
 * children.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

import app.garravan.reverb.R

import kotlin.math.max
import kotlin.math.roundToInt

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.NoiseDrawable

class NativeSheetSurface(
    context: Context,
    var style: NativeActionSheetStyle,
    handle: NativeSheetDragHandle,
    val appContent: NativeSheetContent,
) : NativeSheetFrame(context) {
    internal val entryEdge: NativeDialogEdge = NativeDialogEdge.BOTTOM
    val predictiveLayer = NativeSheetFrame(context)
    val overflowLayer = NativeSheetFrame(context)
    /**
     * Owns the rounded path and the effective radius that containsShape reads.
     */
    val painted = PaintedSurface(context, style)
    val insets = SheetInsets(context)
    val predictiveContent = NativeSheetFrame(context)
    val overflowContent = NativeSheetFrame(context)
    val column = SheetColumn(context, handle, appContent)

    /**
     * Each addView nests the next layer as the only child of the previous one. Content goes into
     * painted.clip rather than painted, so it is clipped to the sheet shape, and SheetInsets'
     * getChildAt(0) is predictiveContent.
     */
    init {
        addView(predictiveLayer)
        predictiveLayer.addView(overflowLayer)
        overflowLayer.addView(painted)
        painted.clip.addView(insets)
        insets.addView(predictiveContent)
        predictiveContent.addView(overflowContent)
        overflowContent.addView(column)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityPaneTitle = context.getString(R.string.native_sheet_pane_title)
        // The sheet is a titled pane but is not itself a screen-reader focus stop, so focus lands
        // on its descendants.
        isScreenReaderFocusable = false
    }

    // Drops the accessibility children added here that the source no longer presents.
    override fun addChildrenForAccessibility(childrenForAccessibility: ArrayList<View>) {
        // Records the prior count so only entries appended by this subtree are filtered; entries
        // already in the list are kept.
        val before = childrenForAccessibility.size
        super.addChildrenForAccessibility(childrenForAccessibility)
        // With no predicate, the list stays as super produced it.
        val isChildPresent = sourceChildPresent ?: return
        // Walks backwards so removeAt does not shift indices still to be visited.
        for (index in childrenForAccessibility.indices.reversed()) {
            if (index >= before && !isChildPresent(childrenForAccessibility[index])) {
                childrenForAccessibility.removeAt(index)
            }
        }
    }

    // Hit-tests the rounded sheet shape; the offset packs x in the high and y in the low 32 bits.
    fun containsShape(offset: Long): Boolean {
        val panel = painted
        val left = Float.fromBits((offset shr 32).toInt())
        val top = Float.fromBits((offset and 0xffffffffL).toInt())
        if (left < 0f || top < 0f || left >= panel.width || top >= panel.height) return false
        // Measures the distance from the rounded edge. With entryEdge BOTTOM the top corners are
        // rounded, so the distance is just top.
        val bottomDistance = if (panel.entryEdge == NativeDialogEdge.TOP) {
            panel.height - top
        } else {
            top
        }
        // Rows at least one radius from the rounded edge are plain full-width rectangle.
        if (bottomDistance >= panel.radius) return true
        if (left >= panel.radius && left < panel.width - panel.radius) return true
        // Inside a corner band, test against the circle centred at (radius, radius) or (width -
        // radius, radius). With radius 20, the point (5, 5) gives dx = -15 and dy = -15, so 450 >
        // 400 and it misses.
        val cornerX = if (left < panel.radius) panel.radius else panel.width - panel.radius
        val dx = left - cornerX
        val dy = bottomDistance - panel.radius
        return dx * dx + dy * dy <= panel.radius * panel.radius
    }

    class PaintedSurface(context: Context, var env: NativeActionSheetStyle) :
        NativeSheetFrame(context),
        NativeModalPaintedSurface {
        val entryEdge: NativeDialogEdge = NativeDialogEdge.BOTTOM
        /**
         * Starts at the palette's surfaceContainerLow; later colours arrive through colorMotion.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            color = env.palette.surfaceContainerLow
        }
        private val grain = NoiseDrawable(fill.color, env.recipe.grainSeed, env.recipe.grainIntensity)
        private val shape = Path()
        private val shapeBounds = RectF()
        private val shapeRadii = FloatArray(8)
        /**
         * Created on first use in updateStyle. Its update callback copies the animated colour into
         * the fill and the grain background, and it invalidates only when the colour actually
         * changed.
         */
        private val colorMotion: ViewColorTransition by lazy {
            ViewColorTransition(this, intArrayOf(fill.color), {
                val color = colorMotion.color(0)
                if (fill.color != color) {
                    fill.color = color
                    grain.setBackgroundColor(fill.color)
                    NativeModalTextSurface.invalidate(this)
                    invalidate()
                }
            }, null)
        }
        val clip = SheetClip(context)
        /**
         * Corner radius in pixels, set in onSizeChanged and capped at half the width. It stays 0
         * until the first size change.
         */
        var radius = 0f
        private val edgeHighlight = NativeModalEdgeHighlight()

        init {
            // ViewGroups skip onDraw by default, so the fill would never be painted without this.
            setWillNotDraw(false)
            addView(clip)
            // Together with verifyDrawable, this lets the grain's invalidation requests redraw
            // this view.
            grain.callback = this
        }

        override val paintedTextSurface: Long
            get() = grain.getPaintedTextSurface()

        /**
         * The fill and grain share the path and are drawn beneath the children; the edge highlight
         * goes after the children in dispatchDraw, so it sits on top.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawPath(shape, fill)
            grain.drawGrain(canvas, shape, 255)
        }

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            edgeHighlight.draw(canvas)
        }

        override fun verifyDrawable(who: Drawable): Boolean =
            who === grain || super.verifyDrawable(who)

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            grain.setBounds(0, 0, w, h)
            val density = env.textDensity.density
            // With radiusDp 16 at density 3, shapeRadius is 48. On a 400x30 view it shrinks to 30,
            // and radius = min(30, 200) = 30. The path uses shapeRadius, while radius is also
            // capped at half the width.
            var shapeRadius = env.recipe.radiusDp * density
            val maximum = minOf(w, h).toFloat()
            if (shapeRadius > maximum) shapeRadius *= maximum / shapeRadius
            radius = minOf(shapeRadius, w * 0.5f)
            shape.rewind()
            // Indices 0–3 hold the top-left and top-right corner pairs. A corner is rounded when
            // it is on the edge opposite entryEdge, which is the top edge for BOTTOM.
            for (index in shapeRadii.indices) {
                val below = index >= 4
                val localEntryEdge = entryEdge == NativeDialogEdge.TOP
                shapeRadii[index] = if (below == localEntryEdge) shapeRadius else 0f
            }
            shapeBounds.set(0f, 0f, w.toFloat(), h.toFloat())
            shape.addRoundRect(shapeBounds, shapeRadii, Path.Direction.CW)
            // The clip copies the path, so any later change to shape needs another setShape.
            clip.setShape(shape)
            updateEdgeHighlight(w, h, radius, density)
        }

        private fun updateEdgeHighlight(w: Int, h: Int, radius: Float, density: Float) {
            val palette = env.palette
            edgeHighlight.update(
                w,
                h,
                radius,
                density,
                entryEdge,
                palette.edgeColor,
                palette.edgeWidthDp,
            )
        }

        /**
         * The change flags compare the old env with the new style, so they must be computed before
         * env is replaced. The fill colour always animates toward the new surfaceContainerLow.
         */
        fun updateStyle(style: NativeActionSheetStyle) {
            val palette = style.palette
            val recipe = style.recipe
            val grainIntensity = recipe.grainIntensity
            val grainSeed = recipe.grainSeed
            val geometryChanged =
                env.textDensity != style.textDensity || env.recipe.radiusDp != recipe.radiusDp
            val grainChanged =
                env.recipe.grainSeed != grainSeed ||
                    env.recipe.grainIntensity != grainIntensity
            val edgeChanged =
                env.palette.edgeColor != palette.edgeColor ||
                    env.palette.edgeWidthDp != palette.edgeWidthDp
            env = style
            colorMotion.retarget(palette.surfaceContainerLow)
            if (grainChanged) {
                if (grainIntensity == 0f) {
                    grain.setNoiseIntensity(0f)
                    grain.setGrainSeed(grainSeed)
                } else {
                    grain.setGrainSeed(grainSeed)
                    grain.setNoiseIntensity(grainIntensity)
                }
                NativeModalTextSurface.invalidate(this)
                invalidate()
            }
            if (geometryChanged) {
                // Re-runs the size logic at the current size to rebuild the path, radius, clip and
                // highlight. An edge-only change refreshes just the highlight.
                onSizeChanged(width, height, width, height)
                invalidate()
            } else if (edgeChanged) {
                updateEdgeHighlight(width, height, radius, env.textDensity.density)
                invalidate()
            }
        }
    }

    /**
     * Clips its children to the sheet path. It uses the view outline when the platform can clip
     * that path, and a canvas clipPath otherwise.
     */
    class SheetClip(context: Context) : NativeSheetFrame(context) {
        private val shape = Path()
        private var nativeClip = false

        init {
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // From API 30 any path is accepted; earlier versions use the convex-path call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        outline.setPath(shape)
                    } else {
                        @Suppress("DEPRECATION")
                        outline.setConvexPath(shape)
                    }
                }
            }
        }

        // Falls back to a canvas clip when the outline cannot clip natively.
        override fun dispatchDraw(canvas: Canvas) {
            // Outline clipping only takes effect on hardware-accelerated canvases, so software
            // drawing always takes the clipPath route.
            if (canvas.isHardwareAccelerated && nativeClip) {
                super.dispatchDraw(canvas)
                return
            }
            // Restoring in finally keeps the clip from leaking past this view even if child
            // drawing throws.
            val save = canvas.save()
            try {
                canvas.clipPath(shape)
                super.dispatchDraw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
        }

        fun setShape(source: Path) {
            shape.set(source)
            // This Outline only exists to ask canClip; the provider builds the real one when
            // invalidateOutline runs.
            val outline = Outline()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                outline.setPath(shape)
            } else {
                @Suppress("DEPRECATION")
                outline.setConvexPath(shape)
            }
            nativeClip = outline.canClip()
            clipToOutline = nativeClip
            invalidateOutline()
            invalidate()
        }
    }

    /**
     * Reserves contentTop pixels above and contentBottom pixels below its single child.
     */
    class SheetInsets(context: Context) : NativeSheetFrame(context) {
        var contentTop: Int = 0
        var contentBottom: Int = 0

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val proposed = View.MeasureSpec.getSize(heightMeasureSpec)
            // With a proposed height of 800, contentTop 40 and contentBottom 60, the child gets at
            // most 700. The result never goes below 0.
            val childHeight = max(0, proposed - contentTop - contentBottom)
            val child = getChildAt(0)
            child.measure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(childHeight, View.MeasureSpec.AT_MOST),
            )
            // Width follows the child. Height is the child plus both insets, resolved against the
            // parent's spec.
            setMeasuredDimension(
                child.measuredWidth,
                View.resolveSize(
                    child.measuredHeight + contentTop + contentBottom,
                    heightMeasureSpec,
                ),
            )
        }

        /**
         * The child sits at contentTop, and contentBottom is left as empty space beneath it.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val child = getChildAt(0)
            child.layout(
                0,
                contentTop,
                child.measuredWidth,
                contentTop + child.measuredHeight,
            )
        }
    }

    /**
     * Stacks the drag handle above the app content and reserves the handle's touch inset above it.
     */
    class SheetColumn(
        context: Context,
        val handle: NativeSheetDragHandle,
        content: NativeSheetContent,
    ) : ViewGroup(context) {
        /**
         * Fixed to false, so the handle is always laid out above the content.
         */
        private val handleAtBottom = false
        var content: View = content
        var onActionsInViewportChanged: ((Boolean) -> Unit)? = null

        init {
            clipChildren = false
            clipToPadding = false
            // This applies to the column view only; its handle and content are still reported.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            background = null
            addView(handle)
            // Index 1 places the content after the handle in child order.
            addView(this.content, 1)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            val maximumHeight = View.MeasureSpec.getSize(heightMeasureSpec)
            val childWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
            val childHeight = View.MeasureSpec.makeMeasureSpec(maximumHeight, View.MeasureSpec.AT_MOST)
            handle.measure(childWidth, childHeight)
            // The content gets whatever height remains. With a maximum of 900, a 12-pixel inset
            // and a 24-pixel handle, the content is measured at most 864.
            val handleSpace =
                if (handle.visibility == GONE) 0 else handle.verticalTouchInsetPx + handle.measuredHeight
            content.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(
                    max(0, maximumHeight - handleSpace),
                    View.MeasureSpec.AT_MOST,
                ),
            )
            setMeasuredDimension(
                width,
                View.resolveSize(content.measuredHeight + handleSpace, heightMeasureSpec),
            )
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            // Centres the handle horizontally, rounding any half pixel.
            val handleLeft = ((width - handle.measuredWidth) * 0.5f).roundToInt()
            val handleTop =
                if (handleAtBottom) content.measuredHeight else handle.verticalTouchInsetPx
            // With an inset of 12 and a handle of 24, the content starts at 36. A GONE handle puts
            // the content at 0 instead.
            val contentTop = when {
                handleAtBottom -> 0
                handle.visibility == GONE -> 0
                else -> handleTop + handle.measuredHeight
            }
            if (handle.visibility != GONE) {
                handle.layout(
                    handleLeft,
                    handleTop,
                    handleLeft + handle.measuredWidth,
                    handleTop + handle.measuredHeight,
                )
            }
            content.layout(0, contentTop, width, contentTop + content.measuredHeight)
        }
    }

    /**
     * Predicate read by addChildrenForAccessibility; null disables filtering.
     */
    var sourceChildPresent: ((View) -> Boolean)? = null

}
