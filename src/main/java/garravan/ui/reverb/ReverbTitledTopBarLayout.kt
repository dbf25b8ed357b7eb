/*
 * Lays out a toolbar whose content (navigation action, title and end action) lives in a
 * NativeCenteredTopBarLayout child, offset from the window edges by insets.
 * setRemainingWindowInsets stores the insets and requests a relayout; onMeasure subtracts them
 * from the available size, and onLayout places the child at the inset corner. A
 * NativeToolbarBackground paints the bar's grained background.
 */
package garravan.ui.reverb

import app.garravan.reverb.`ReverbService$$ExternalSyntheticApiModelOutline0`

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.ViewGroup
import app.garravan.reverb.nativeui.ReverbTopBarIconAction
import garravan.ui.components.NativeCenteredTopBarLayout
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeToolbarBackground
import garravan.ui.components.NativeTopBarInsets
import garravan.ui.text.style.TextOverflow
import garravan.ui.text.view.ParagraphView

internal abstract class ReverbTitledTopBarLayout(
    context: Context,
    height: Float,
    scheme: NativeColorScheme,
    navigationAction: ReverbTopBarIconAction,
    title: ParagraphView,
    actionEnd: ReverbTopBarIconAction,
) : ViewGroup(context) {
    val style = ReverbDesign.appearance.toolbars
    /**
     * Grain falls back to 1f when the scheme has no surface preset.
     */
    val chrome = NativeToolbarBackground(
        this, style.grainSeed, scheme.background, scheme.surfacePreset?.backgroundGrain ?: 1f,
        { ReverbTextSurface.invalidate(this) },
    )
    val contentClipView: NativeCenteredTopBarLayout
    private var insets = NativeTopBarInsets(0, 0, 0)

    init {
        contentClipView = NativeCenteredTopBarLayout(context, height, navigationAction, title, actionEnd, style)
        // Only this container is excluded from accessibility; its children remain reachable.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Clipping is turned off so the content can draw beyond its own bounds.
        clipChildren = false
        clipToPadding = false
        if (Build.VERSION.SDK_INT >= 29) {
            `ReverbService$$ExternalSyntheticApiModelOutline0`.m(this)
        }
        // An unlimited, wrapping title that clips is limited to one line.
        if (title.softWrap && title.maximumLines == Int.MAX_VALUE && title.overflow == TextOverflow.Clip) {
            title.setTextLayout(1, title.softWrap, title.overflow)
        }
        addView(contentClipView)
    }

    fun setRemainingWindowInsets(value: NativeTopBarInsets) {
        // Negative insets throw IllegalArgumentException. Unchanged insets skip the relayout.
        require(value.left >= 0 && value.top >= 0 && value.right >= 0)
        if (value == insets) return
        insets = value
        requestLayout()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        require(MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED) { "Reverb toolbar requires bounded width" }
        // For example, a width of 400 with insets of 16 on the left and 24 on the right gives 360,
        // floored at 0.
        val contentWidth = (MeasureSpec.getSize(widthSpec) - insets.left - insets.right).coerceAtLeast(0)
        // An unspecified height passes through unchanged; otherwise the top inset is subtracted
        // and the result becomes an AT_MOST limit.
        val contentHeightSpec = if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) heightSpec else {
            MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(heightSpec) - insets.top).coerceAtLeast(0), MeasureSpec.AT_MOST)
        }
        contentClipView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), contentHeightSpec)
        // Height is the top inset plus the content height, resolved against the parent's spec.
        setMeasuredDimension(
            MeasureSpec.getSize(widthSpec), resolveSize(insets.top + contentClipView.measuredHeight, heightSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The right inset only narrows the content; it never moves it.
        contentClipView.layout(
            insets.left, insets.top,
            insets.left + contentClipView.measuredWidth, insets.top + contentClipView.measuredHeight,
        )
    }

    /**
     * Consumes every touch, so touches never reach views behind the bar.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true
}
