/*
 * Lays out a toolbar pinned across the top and at most one body view beneath it, kept inside left,
 * right and bottom insets. The toolbar is added once at construction; setBody swaps the body child
 * and setScaffoldInsets stores new insets and asks for a new pass. onLayout places children only
 * from the sizes onMeasure left behind.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.ReverbAppTopBarView
import garravan.ui.components.NativeColorScheme

abstract class ReverbScaffold(
    context: Context,
    private val toolbar: ReverbAppTopBarView,
    scheme: NativeColorScheme,
    contentInsets: ReverbScaffoldInsets
) : ViewGroup(context) {
    internal val backdrops = ReverbDesign.appearance.backdrops
    internal val backdrop = backdrops.attachPage(this, scheme) { }
    internal var body: View? = null
    private var contentInsets = contentInsets

    init {
        clipChildren = false
        clipToPadding = false
        // The container stays out of accessibility traversal, so its children are reached
        // directly.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isScreenReaderFocusable = false
        }
        addView(toolbar)
    }

    fun getToolbar(): View = toolbar

    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val toolbarHeight = toolbar.measuredHeight
        toolbar.layout(0, 0, width, toolbarHeight)
        body?.let { child ->
            val insets = contentInsets
            val insetLeft = insets.contentLeft
            // The right and bottom insets show only as space left over, since onMeasure already
            // shrank the body.
            child.layout(insetLeft, toolbarHeight, insetLeft + child.measuredWidth, toolbarHeight + child.measuredHeight)
        }
    }

    /**
     * The toolbar is measured first because the body height subtracts its measured height.
     * Example: 1080 by 2000 with a 150 px toolbar and insets 16, 16 and 40 gives the body exactly
     * 1048 by 1810, and negative results clamp to 0.
     */
    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val childWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val childHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        toolbar.measure(childWidth, childHeight)
        val insets = contentInsets
        val horizontalInsets = insets.contentLeft + insets.contentRight
        val bodyWidth = View.MeasureSpec.makeMeasureSpec((width - horizontalInsets).coerceAtLeast(0), View.MeasureSpec.EXACTLY)
        val bodyHeight = View.MeasureSpec.makeMeasureSpec((height - toolbar.measuredHeight - insets.contentBottom).coerceAtLeast(0), View.MeasureSpec.EXACTLY)
        body?.measure(bodyWidth, bodyHeight)
    }

    fun setBody(child: View?) {
        val current = body
        // Passing the current view again does nothing, so the view is not detached and added back.
        if (current === child) return
        if (current != null) removeView(current)
        body = child
        if (child != null) addView(child)
    }

    fun setScaffoldInsets(insets: ReverbScaffoldInsets) {
        if (contentInsets == insets) return
        contentInsets = insets
        requestLayout()
    }
}
