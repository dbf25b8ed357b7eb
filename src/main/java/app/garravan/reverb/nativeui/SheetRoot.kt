/*
 * Hosts a scrim and a sheet surface, measuring both to fit above the keyboard while the root
 * itself keeps the full height. It reports the available height and the sheet height to state,
 * places the sheet at state's offset, and narrows the sheet's content insets. The measured
 * callback runs after every measure and motion runs after every layout.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import app.garravan.reverb.NativePagerTouchRoot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SheetRoot(
    context: Context,
    owner: SheetPointerOwner,
    val state: NativeActionSheetState,
    val surface: NativeSheetSurface,
    val scrim: SheetScrim,
    val density: Float,
    val measured: () -> Unit,
    val motion: () -> Unit,
) : NativePagerTouchRoot(
    context,
    owner.geometry::rootToScreen,
    owner.geometry::coordinates,
    owner.layout,
    owner.geometry::begin,
    true,
) {
    /**
     * safe and imeBottom are read on every measure pass and by updateContentInsets.
     */
    var safe = Insets.NONE
    var imeBottom = 0
    var measuring = false

    /**
     * Height left above the keyboard, clamped at zero; for example, 2000 minus 800 gives 1200.
     */
    val sourceSemanticsHeight: Int get() = max(0, height - imeBottom)

    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    init {
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isScreenReaderFocusable = false
        isFocusable = true
        isFocusableInTouchMode = true
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        defaultFocusHighlightEnabled = false
        addView(scrim)
        addView(surface)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measuring = true
        try {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val totalHeight = MeasureSpec.getSize(heightMeasureSpec)
            // Scrim and sheet both fit within this space above the keyboard.
            val height = max(0, totalHeight - imeBottom)
            updateContentInsets()
            scrim.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            // Sheet width is capped at 640 dp, so density 2.75 caps it at 1760 px; AT_MOST lets
            // the sheet be shorter than the space.
            surface.measure(
                MeasureSpec.makeMeasureSpec(min(width, (640 * density).roundToInt()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
            )
            setMeasuredDimension(width, totalHeight)
            // The finally block clears measuring even if measuring a child throws.
            state.measured(height, surface.measuredHeight)
        } finally {
            measuring = false
        }
        measured()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        scrim.layout(0, 0, scrim.measuredWidth, scrim.measuredHeight)
        // A NaN offset puts the sheet's top at the bottom edge, so the sheet sits fully below the
        // view.
        val offset = if (state.offset.isNaN()) height else state.offset.roundToInt()
        // Centers the sheet, so width 1080 with a 1000-wide sheet gives left 40.
        val sheetLeft = ((width - surface.measuredWidth) * 0.5f).roundToInt()
        surface.layout(sheetLeft, offset, sheetLeft + surface.measuredWidth, offset + surface.measuredHeight)
        motion()
    }

    fun updateContentInsets() {
        val offset = if (state.offset.isNaN()) 0 else state.offset.toInt().coerceAtLeast(0)
        val insets = surface.insets
        // Top inset shrinks as the sheet moves down, so safe top 100 at offset 30 gives 70; a NaN
        // offset counts as 0.
        val top = max(0, safe.top - offset)
        val bottom = max(0, safe.bottom - imeBottom)
        // Layout is requested only on change, so repeated measures do not trigger extra passes.
        if (insets.contentTop != top || insets.contentBottom != bottom) {
            insets.contentTop = top
            insets.contentBottom = bottom
            insets.requestLayout()
        }
    }

}
