/*
 * Lays out a bottom-entry action sheet: a full-size scrim behind a width-capped surface that is
 * centered between the safe insets and placed vertically from state.offset. onMeasure subtracts
 * imeBottom, refreshes the surface's content insets, reports sizes to state and then calls
 * measured. onLayout places both children and then calls motion. Hover events are tested against
 * the surface's painted shape, and the scrim sees the result through hoverOccluded only while that
 * event is dispatched.
 */
package garravan.ui.components

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import garravan.ui.common.NativeSurfaceInputAdmission
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.input.phase.PhasePointerRoot
import kotlin.math.min
import kotlin.math.roundToInt

class SheetRoot(
    context: Context,
    owner: SheetPointerOwner,
    val state: NativeActionSheetState,
    val surface: NativeSheetSurface,
    val scrim: SheetScrim,
    val density: Float,
    var maxWidthDp: Float,
    val measured: () -> Unit,
    val motion: () -> Unit,
    val contentActionsAllowed: () -> Boolean,
) : PhasePointerRoot(
    context,
    owner.geometry::rootToScreen,
    { owner.geometry.coordinates(it as View) },
    owner.layout,
    owner.geometry::begin,
    true,
),
    NativeSurfaceInputAdmission {
    val entryEdge = NativeDialogEdge.BOTTOM
    /**
     * True only while onMeasure runs; a finally clears it even if measuring throws, so it is
     * already false when measured() is called.
     */
    var measuring = false
    val hoverCoordinates = NativeWindowPointerCoordinates { this }
    val hoverPoint = FloatArray(2)

    var imeBottom = 0
    var safe = Insets.NONE

    /**
     * Clipping is off so children may draw outside their bounds, and the scrim is added before the
     * surface so the surface draws on top.
     */
    init {
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isScreenReaderFocusable = false
        configureNativeFocusParking(this)
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        addView(scrim)
        addView(surface)
    }

    val sourceSemanticsHeight: Int get() = (height - imeBottom).coerceAtLeast(0)

    override fun admitsSurfaceInput(surface: View): Boolean =
        contentActionsAllowed()

    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        val prior = scrim.hoverOccluded
        val inChrome = when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_EXIT -> false
            // Test the painted surface's shape in its own local
            // coordinates, not Android's view rectangle.
            else -> {
                val painted = surface.painted
                if (painted.isShown && painted.isLaidOut &&
                    surface.predictiveLayer.scaleX != 0f && surface.predictiveLayer.scaleY != 0f
                ) {
                    hoverCoordinates.begin(event)
                    val x = event.x
                    val y = event.y
                    hoverPoint[0] = x
                    hoverPoint[1] = y
                    hoverCoordinates.coordinates(painted).rootToLocal.mapPoints(hoverPoint)
                    val localX = hoverPoint[0]
                    val localY = hoverPoint[1]
                    // Non-finite local coordinates count as outside; the shape test takes x's
                    // float bits in the upper 32 bits and y's in the lower 32.
                    localX.isFinite() && localY.isFinite() &&
                        surface.containsShape(
                            (localX.toRawBits().toLong() shl 32) or
                                (localY.toRawBits().toLong() and 0xffffffffL)
                        )
                } else {
                    false
                }
            }
        }
        // Children see hoverOccluded as true only while the pointer is over the painted shape, and
        // always false on hover exit.
        scrim.hoverOccluded = inChrome
        return try {
            super.dispatchHoverEvent(event)
        } finally {
            scrim.hoverOccluded = prior
        }
    }

    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    fun sheetTop(): Int {
        // A NaN offset places the sheet's top at the root's full height, below everything visible;
        // otherwise an offset of 120.6 rounds to a top of 121.
        val released = if (state.offset.isNaN()) height else state.offset.roundToInt()
        val source = sourceSemanticsHeight
        return when (entryEdge) {
            NativeDialogEdge.TOP -> source - surface.measuredHeight - released
            else -> released
        }
    }

    fun updateContentInsets() {
        // A NaN offset counts as zero, negative offsets clamp to zero, and the value truncates, so
        // 30.9 becomes 30.
        val released = if (state.offset.isNaN()) 0 else state.offset.toInt().coerceAtLeast(0)
        // This is the part of the bottom safe inset that the keyboard leaves uncovered:
        // safe.bottom 48 with imeBottom 0 keeps 48, and any imeBottom of 48 or more gives 0.
        val keyboard = (safe.bottom - imeBottom).coerceAtLeast(0)
        val insets = surface.insets
        val contentTop: Int
        val contentBottom: Int
        if (entryEdge == NativeDialogEdge.TOP) {
            contentTop = safe.top
            contentBottom = (keyboard - released).coerceAtLeast(0)
        } else {
            // The top inset shrinks as the sheet moves down: safe.top 80 with offset 30 gives 50,
            // and with offset 100 it clamps to 0.
            contentTop = (safe.top - released).coerceAtLeast(0)
            contentBottom = keyboard
        }
        // Skipping requestLayout when nothing changed stops repeated measure passes from queuing
        // more layouts.
        if (insets.contentTop == contentTop && insets.contentBottom == contentBottom) {
            return
        }
        insets.contentTop = contentTop
        insets.contentBottom = contentBottom
        insets.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measuring = true
        try {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val windowHeight = MeasureSpec.getSize(heightMeasureSpec)
            // The scrim and the surface's height limit use the height above the keyboard, while
            // the root keeps the full window height: window 2000 with imeBottom 800 gives 1200.
            val height = (windowHeight - imeBottom).coerceAtLeast(0)
            updateContentInsets()
            scrim.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            val outer = (width - safe.left - safe.right).coerceAtLeast(0)
            // The width is the smaller of the span between the safe insets and maxWidthDp in
            // pixels. For example, 1080 px wide with no insets, 640 dp at density 2.625, gives
            // min(1080, 1680) = 1080.
            val sheetWidth = min(outer, (maxWidthDp * density).roundToInt())
            val availableHeight = height
            surface.measure(
                MeasureSpec.makeMeasureSpec(sheetWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST),
            )
            setMeasuredDimension(width, windowHeight)
            state.measured(height, surface.measuredHeight)
        } finally {
            measuring = false
        }
        // This call sits outside the try, so it runs only when measuring finished without
        // throwing.
        measured()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        scrim.layout(0, 0, scrim.measuredWidth, scrim.measuredHeight)
        val usable = (width - safe.left - safe.right).coerceAtLeast(0)
        // Centers the sheet within the safe span: safe.left 0, usable 1080 and a 1000 px sheet
        // start at x 40.
        val centered = safe.left + ((usable - surface.measuredWidth) * .5f).roundToInt()
        val sheetTop = sheetTop()
        surface.layout(
            centered,
            sheetTop,
            centered + surface.measuredWidth,
            sheetTop + surface.measuredHeight,
        )
        motion()
    }
}
