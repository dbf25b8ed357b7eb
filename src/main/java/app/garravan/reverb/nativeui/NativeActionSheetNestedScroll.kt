/*
 * Lets the sheet take part in nested vertical scrolling. Scroll deltas from user input move the
 * sheet offset directly and report how much was used, and flings hand off to settleToDismiss.
 */
package app.garravan.reverb.nativeui

import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource

class NativeActionSheetNestedScroll(
    private val state: NativeActionSheetState,
    private val settleToDismiss: (Float) -> Unit
) : NativeVerticalNestedHost {
    override fun preScroll(available: Float, source: NativeVerticalScrollSource): Float {
        // Before the child scrolls, only negative deltas from user input move the sheet, and an
        // unmeasured NaN offset counts as 0.
        if (available >= 0f || source != NativeVerticalScrollSource.USER_INPUT) return 0f
        val old = if (state.offset.isNaN()) 0f else state.offset
        val new = state.newOffsetForDelta(available)
        state.offset = new
        state.changed()
        // If newOffsetForDelta turns an offset of 100 with a delta of -30 into 70, this returns
        // -30, so the whole delta is consumed.
        return new - old
    }

    override fun postScroll(consumed: Float, available: Float, source: NativeVerticalScrollSource): Float {
        if (source != NativeVerticalScrollSource.USER_INPUT) return 0f
        val old = if (state.offset.isNaN()) 0f else state.offset
        val new = state.newOffsetForDelta(available)
        state.offset = new
        state.changed()
        return new - old
    }

    override suspend fun preFling(velocity: Float): Float {
        if (velocity >= 0f) return 0f
        check(!state.offset.isNaN()) { "Sheet offset was read before measurement" }
        // Consumes the whole fling and settles only while the sheet sits past its minimum anchor.
        return if (state.offset > checkNotNull(state.anchors).minimum) { settleToDismiss(velocity); velocity } else 0f
    }

    override suspend fun postFling(consumed: Float, available: Float): Float {
        settleToDismiss(available)
        return available
    }
}
