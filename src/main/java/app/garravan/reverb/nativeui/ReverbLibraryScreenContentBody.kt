/*
 * Lays out the library screen's body: one main child fills the whole area, a refresh indicator
 * sits centred at the top, and an optional undo bar floats near the bottom. Whether the main child
 * is the list or the status view is decided by content.listVisible. onMeasure and onLayout both
 * read that flag, so it must not change between the two passes. All children are reached through
 * the shared content object rather than the ViewGroup's own child list.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.libraryRootExact

import kotlin.math.roundToInt

class ReverbLibraryScreenContentBody(
    val content: ReverbLibraryScreenContent,
    context: Context,
) : ViewGroup(context) {
    /**
     * Only the body itself is hidden from accessibility services; its children can still be
     * reported. With clipChildren off, children may draw outside their laid-out bounds.
     */
    init {
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO

        clipChildren = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width =
            MeasureSpec.getSize(widthMeasureSpec)

        val height =
            MeasureSpec.getSize(heightMeasureSpec)

        (if (content.listVisible) {
            // Only the visible one of list or status is measured, at the body's exact size. A null
            // child is skipped by the safe call.
            content.list
        } else {
            content.status
        })?.measure(libraryRootExact(width), libraryRootExact(height))

        // The indicator gets at most the body's size and reports its own smaller size, which
        // onLayout then centres.
        content.refreshIndicator.measure(
            MeasureSpec.makeMeasureSpec(
                width,
                MeasureSpec.AT_MOST,
            ),
            MeasureSpec.makeMeasureSpec(
                height,
                MeasureSpec.AT_MOST,
            ),
        )

        // The undo bar is exactly as wide as the body minus 16dp on each side, and at most as tall
        // as the body minus 12dp above and below. coerceAtLeast(0) keeps both sizes from going
        // negative on a tiny body.
        content.undo?.measure(
            libraryRootExact(
                (width - content.dp(16.0f) - content.dp(16.0f))
                    .coerceAtLeast(0),
            ),
            MeasureSpec.makeMeasureSpec(
                (height - content.dp(12.0f) - content.dp(12.0f))
                    .coerceAtLeast(0),
                MeasureSpec.AT_MOST,
            ),
        )

        setMeasuredDimension(
            width,
            height,
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        (if (content.listVisible) {
            content.list
        } else {
            content.status
        })?.layout(0, 0, width, height)

        content.refreshIndicator.run {
            // Centres horizontally. For example, width 1081 with a 120px indicator gives 961 / 2 =
            // 480.5, which rounds to 481.
            val childLeft = ((this@ReverbLibraryScreenContentBody.width - measuredWidth) / 2.0f).roundToInt()

            layout(
                childLeft,
                0,
                childLeft + measuredWidth,
                measuredHeight,
            )
        }

        content.undo?.run {
            val childLeft = ((this@ReverbLibraryScreenContentBody.width - measuredWidth) / 2.0f).roundToInt()

            // The bar's bottom edge sits 12dp above the body's bottom edge, matching the vertical
            // margin subtracted in onMeasure.
            val childTop = this@ReverbLibraryScreenContentBody.height - content.dp(12.0f) - measuredHeight

            layout(
                childLeft,
                childTop,
                childLeft + measuredWidth,
                childTop + measuredHeight,
            )
        }
    }
}
