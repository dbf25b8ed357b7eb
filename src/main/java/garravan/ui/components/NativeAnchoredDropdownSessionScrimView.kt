/*
 * Full-size scrim that starts transparent and dismisses the session on a qualifying tap. It tracks
 * one pointer id from ACTION_DOWN together with its down coordinates. That tracking is dropped on
 * a second pointer, on a cancel, or once the current or any batched movement leaves the touch
 * slop. A release then clicks only if tracking survived.
 */
package garravan.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

@SuppressLint("ViewConstructor")
internal class NativeAnchoredDropdownSessionScrimView(
    dropdown: NativeAnchoredDropdown,
    session: NativeAnchoredDropdown.Session,
    context: Context,
) : View(context) {
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * INVALID_POINTER_ID (-1) means no tap is being tracked, which is why the checks below test
     * pointer >= 0.
     */
    private var pointer = MotionEvent.INVALID_POINTER_ID
    private var downX = 0f
    private var downY = 0f

    init {
        setBackgroundColor(dropdown.colors.scrim)
        alpha = 0f
        setOnClickListener { session.userDismiss() }
    }

    /**
     * Forgetting the pointer here means a release that arrives later can't click.
     */
    override fun onCancelPendingInputEvents() {
        pointer = MotionEvent.INVALID_POINTER_ID
        super.onCancelPendingInputEvents()
    }

    // Clicks only when a single pointer is released within the touch slop of where it went down.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointer = event.getPointerId(0)
                downX = event.x
                downY = event.y
            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val index = event.findPointerIndex(pointer)
                // A missing pointer index (-1) also ends tracking.
                if (index < 0 || abs(event.getX(index) - downX) > slop || abs(event.getY(index) - downY) > slop) {
                    pointer = MotionEvent.INVALID_POINTER_ID
                }
                // Historical samples are checked too, so a quick move out and back within one
                // batched event still cancels the tap.
                for (i in 0 until event.historySize) if (pointer >= 0 && abs(
                        event.getHistoricalX(
                            index,
                            i,
                        ) - downX
                    ) > slop || pointer >= 0 && abs(
                        event.getHistoricalY(
                            index,
                            i,
                        ) - downY
                    ) > slop
                ) pointer = MotionEvent.INVALID_POINTER_ID
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    val shouldClick = pointer >= 0
                    pointer = MotionEvent.INVALID_POINTER_ID
                    if (shouldClick) performClick()
                }
            }

            // A second finger or a cancel ends tracking for the rest of the gesture, even if the
            // fingers return near the start.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL ->
                pointer = MotionEvent.INVALID_POINTER_ID
        }
        // Every event is consumed, so touches never reach views beneath the scrim.
        return true
    }
}
