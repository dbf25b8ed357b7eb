/*
 * Lays out and draws the button's inner surface: a leading view or drawable icon beside the label,
 * clipped to the owner's rounded shape. Padding, sizes, radius and flags all come from the owner,
 * so both views share one geometry. onMeasure stores the icon size and gap it settles on, and
 * onLayout places children with them. The owner's clip path is rebuilt here on every size change
 * for software rendering.
 */
package garravan.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.view.ViewGroup

import kotlin.math.roundToInt

/** Clipped inner surface that lays out the leading icon or view and the label. */
@SuppressLint("ViewConstructor")
internal class NativeMaterialButtonContent(
    private val owner: NativeMaterialButtonView,
    context: Context,
) : ViewGroup(context) {
    /**
     * Written by onMeasure and read by onLayout, so layout depends on the preceding measure.
     */
    private var iconWidth = 0
    private var iconHeight = 0
    private var iconGap = 0
    init {
        // The owner's merged node covers everything drawn here.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipToOutline = true
        // Assigned-size buttons let children draw past their bounds and padding; the outline clip
        // stays on.
        clipChildren = !owner.style.assignedSize
        clipToPadding = !owner.style.assignedSize
        setWillNotDraw(false)
        // The leading view is inserted later at index 0, ahead of the label.
        if (owner.style.showLabel) addView(owner.label)
    }
    override fun draw(canvas: Canvas) {
        // Outline clipping needs hardware acceleration; clip by path otherwise.
        if (canvas.isHardwareAccelerated) super.draw(canvas) else {
            // restoreToCount in finally keeps the canvas balanced even if drawing throws.
            val save = canvas.save()
            try { canvas.clipPath(owner.clipPath); super.draw(canvas) }
            finally { canvas.restoreToCount(save) }
        }
    }
    override fun onDraw(canvas: Canvas) {
        // The drawable icon is drawn here rather than as a child, using bounds set in onLayout;
        // layout direction is copied so auto-mirroring follows the view.
        owner.icon?.let { drawable ->
            drawable.layoutDirection = layoutDirection
            drawable.draw(canvas)
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        val path = owner.clipPath
        path.rewind()
        val radius = owner.radius(width, height)
        path.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(),
            radius, radius, Path.Direction.CW)
    }

    /**
     * Unconstrained axes use Int.MAX_VALUE, so the icon keeps its full size. Example: EXACTLY 100
     * px with 24 px padding leaves 52 inner; an 18 px icon gets gap min(8, 34) = 8, and the label
     * at most 26.
     */
    override fun onMeasure(w: Int, h: Int) {
        val pad = owner.padding(owner.compactPadding)
        val style = owner.style
        val verticalPadding = owner.dpToPixels(style.verticalPaddingDp)
        val maxW = MeasureSpec.getSize(w)
        val maxH = MeasureSpec.getSize(h)
        val constrainedHeight = owner.assignedGeometry || MeasureSpec.getMode(h) != MeasureSpec.UNSPECIFIED
        val constrainedWidth = owner.assignedGeometry || MeasureSpec.getMode(w) != MeasureSpec.UNSPECIFIED
        val inner = if (constrainedWidth) (maxW - pad * 2).coerceAtLeast(0) else Int.MAX_VALUE
        val verticalSpace = if (constrainedHeight) (maxH - verticalPadding * 2).coerceAtLeast(0) else Int.MAX_VALUE
        val iconSize = owner.leadingSize()
        iconWidth = minOf(iconSize, inner)
        iconHeight = minOf(iconSize, verticalSpace)
        // With inner 20 and an 18 px icon, the gap shrinks to 2.
        iconGap = minOf(owner.leadingGap(), inner - iconWidth)
        owner.leading?.measure(MeasureSpec.makeMeasureSpec(iconWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconHeight, MeasureSpec.EXACTLY))
        if (style.showLabel) {
            val widthSpec = if (constrainedWidth) MeasureSpec.makeMeasureSpec(inner - iconWidth - iconGap, MeasureSpec.AT_MOST) else w
            val heightSpec = if (constrainedHeight) MeasureSpec.makeMeasureSpec(verticalSpace, MeasureSpec.AT_MOST) else h
            owner.label.measure(widthSpec, heightSpec)
        }

        val contentHeight = maxOf(iconHeight, owner.label.measuredHeight) + verticalPadding * 2
        setMeasuredDimension(
            if (owner.assignedGeometry) maxW else resolveSize(owner.contentWidth(pad, iconWidth, iconGap, owner.label.measuredWidth), w),
            if (owner.assignedGeometry) maxH else resolveSize(maxOf(owner.dpToPixels(
                if (owner.joinedSurface) maxOf(style.minimumHeightDp, owner.getMinimumTouchTargetDp()) else style.minimumHeightDp,
            ), contentHeight), h),
        )
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val style = owner.style
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // Start of the icon + gap + label group; the icon comes first in LTR.
        val startX = if (style.alignContentStart) {
            if (rtl) width - owner.padding(owner.compactPadding) - iconWidth - iconGap - owner.label.measuredWidth.toFloat()
            else owner.padding(owner.compactPadding).toFloat()
        } else (width - iconWidth - iconGap - owner.label.measuredWidth) / 2f
        val labelLeft = (if (rtl) startX else iconWidth + startX + iconGap).roundToInt()
        val labelTop = ((height - owner.label.measuredHeight) / 2f).roundToInt()
        if (style.showLabel) {
            owner.label.layout(labelLeft, labelTop,
                labelLeft + owner.label.measuredWidth, labelTop + owner.label.measuredHeight)
        }
        // In RTL the label comes first, then the gap, then the icon.
        val iconX = if (rtl) startX + owner.label.measuredWidth + iconGap else startX
        val iconLeft = iconX.roundToInt()
        val iconTop = ((height - iconHeight) / 2f).roundToInt()
        owner.leading?.layout(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight)
        // The drawable icon gets the same bounds a leading view would.
        owner.icon?.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight)
    }
}
