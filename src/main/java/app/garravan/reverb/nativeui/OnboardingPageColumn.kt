/*
 * Stacks visible children from top to bottom, placing a dp gap from each child's Item params
 * before it. GONE children and their gaps are skipped. Measure and layout walk the children in the
 * same order with the same gap arithmetic, so the laid-out positions match the measured height.
 * Each child is aligned to the start edge, mirrored in RTL.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.components.atMost
import garravan.ui.components.exact
import kotlin.math.roundToInt

class OnboardingPageColumn(
  context: Context,
) : ViewGroup(context) {
  /**
   * Children must carry Item params, since measure and layout cast to Item.
   */
  fun add(view: View, beforeDp: Int = 0, widthDp: Int? = null, heightDp: Int? = null,
    fillWidth: Boolean = false) = addView(view, Item(beforeDp, widthDp, heightDp, fillWidth))

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    var y = 0
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      if (child.visibility == View.GONE) continue
      val item = child.layoutParams as Item
      y += dp(item.beforeDp)
      // A fixed widthDp is clamped to the column width. fillWidth forces the full width, and any
      // other child may be at most the column width.
      val childWidth = when {
        item.widthDp != null -> exact(dp(item.widthDp).coerceAtMost(width))
        else -> if (item.fillWidth) exact(width) else atMost(width)
      }
      child.measure(
          childWidth,
          if (item.heightDp != null) exact(dp(item.heightDp)) else
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
      )
      y += child.measuredHeight
    }
    // Measured height is the sum of every visible child's gap and height.
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y, heightMeasureSpec))
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    var y = 0
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      if (child.visibility == View.GONE) continue
      val item = child.layoutParams as Item
      y += dp(item.beforeDp)
      val childLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - child.measuredWidth else 0
      child.layout(childLeft, y, childLeft + child.measuredWidth, y + child.measuredHeight)
      y += child.measuredHeight
    }
  }

  fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

  /**
   * The WRAP_CONTENT values passed to LayoutParams are never read. Only the Item fields drive
   * sizing.
   */
  class Item(val beforeDp: Int, val widthDp: Int?, val heightDp: Int?,
    val fillWidth: Boolean) : LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
}
