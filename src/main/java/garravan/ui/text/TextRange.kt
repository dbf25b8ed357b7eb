/*
 * A range of text offsets. For a selection, start is the anchor and end the caret, so end may come
 * before start; min and max give the range in order.
 */
package garravan.ui.text

data class TextRange(val start: Int, val end: Int) {
    val min: Int get() = minOf(start, end)
    val max: Int get() = maxOf(start, end)
    /** True when the range selects nothing: anchor and caret at one offset. */
    val collapsed: Boolean get() = start == end

    companion object {
        val Zero = TextRange(0, 0)
    }
}
