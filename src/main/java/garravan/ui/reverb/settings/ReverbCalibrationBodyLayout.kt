/*
 * Stacks a curve view, a button row and an optional error paragraph from top to bottom, each inset
 * 16dp from the sides. The error paragraph gets a 6dp gap above it when it is visible. curve and
 * buttonRow are lateinit, so a subclass must assign both before the first measure. Touch
 * disallow-intercept requests are recorded in nativeInteropRequests as well as sent up the usual
 * way.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.NativeAndroidInteropRequests
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView

abstract class ReverbCalibrationBodyLayout(
    context: Context,
    @JvmField var environment: ReverbEnvironment,
) : ViewGroup(context), NativeAndroidInteropHost {
    override val nativeInteropRequests = NativeAndroidInteropRequests()
    /**
     * The request is recorded before it reaches the parent, and the override is final so
     * subclasses cannot skip the recording.
     */
    final override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        nativeInteropRequests.request(disallowIntercept)
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    lateinit var curve: View
    lateinit var buttonRow: CalibrationButtonRow
    val error: ParagraphView = environment.paragraph(
        context = context,
        text = "",
        style = NativeTypographyRole.BODY_SMALL,
        color = environment.theme.palette.error,
    )

    /**
     * The container itself is hidden from accessibility, so its children are reached directly. The
     * error paragraph announces its text changes politely.
     */
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        error.accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * Rounds to the nearest pixel; for example 16dp at density 2.75 is 44px.
     */
    fun dpToPixels(dp: Int): Int = (dp * environment.theme.density.density).roundToInt()

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = dpToPixels(16)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: a width of 360px at density 2 leaves 360 - 64 = 296px. Any width narrower than
        // the padding is clamped to 0.
        val contentWidth = (width - horizontalPadding * 2).coerceAtLeast(0)
        // The children get the exact content width and an unlimited height, so the height of this
        // layout is the sum of theirs.
        curve.measure(exact(contentWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        buttonRow.measure(exact(contentWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val errorHeight = if (error.visibility == VISIBLE) {
            error.measure(atMost(contentWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            dpToPixels(6) + error.measuredHeight
        } else {
            0
        }
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(
                curve.measuredHeight + buttonRow.measuredHeight + errorHeight,
                heightMeasureSpec,
            ),
        )
    }

    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Holds the running top edge that place reads, advanced after each child is placed.
        val ref = intArrayOf(0)

        // Places a child at the current top, inset from the start edge.
        fun place(view: View) {
            // In right-to-left layouts the inset is measured from the right edge, so the child is
            // aligned to the start side.
            val start = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                width - dpToPixels(16) - view.measuredWidth
            } else {
                dpToPixels(16)
            }
            view.layout(start, ref[0], start + view.measuredWidth, ref[0] + view.measuredHeight)
        }

        place(curve)
        ref[0] += curve.measuredHeight
        place(buttonRow)
        // The gap and the button row height are added only here, which puts the error paragraph
        // below the buttons and matches the height added in onMeasure.
        if (error.visibility == VISIBLE) {
            ref[0] += buttonRow.measuredHeight + dpToPixels(6)
            place(error)
        }
    }
}
