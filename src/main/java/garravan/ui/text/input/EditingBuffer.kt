/*
 * The text an input method edits, with its selection and composing range. Replacing or deleting
 * text moves the selection and composition with it, the way a cursor in a text field moves.
 */
package garravan.ui.text.input

import garravan.ui.text.AnnotatedString
import garravan.ui.text.TextRange

class EditingBuffer(text: AnnotatedString, selection: TextRange) {
    val content = StringBuilder(text.text)
    var selectionStart = selection.min
    var selectionEnd = selection.max
    private var compositionStart = -1
    private var compositionEnd = -1

    init {
        checkRange(selectionStart, selectionEnd)
    }

    val composition: TextRange?
        get() = if (hasComposition) TextRange(compositionStart, compositionEnd) else null

    val hasComposition: Boolean get() = compositionStart != -1

    val length: Int get() = content.length

    fun checkRange(start: Int, end: Int) {
        if (start < 0 || start > content.length) throw IndexOutOfBoundsException("start ($start) offset is outside of text region ${content.length}")
        if (end < 0 || end > content.length) throw IndexOutOfBoundsException("end ($end) offset is outside of text region ${content.length}")
    }

    fun setSelection(start: Int, end: Int) {
        checkRange(start, end)
        selectionStart = min(start, end)
        selectionEnd = max(start, end)
    }

    fun setComposition(start: Int, end: Int) {
        checkRange(start, end)
        require(start < end) { "Do not set reversed or empty range: $start > $end" }
        compositionStart = start
        compositionEnd = end
    }

    fun commitComposition() {
        compositionStart = -1
        compositionEnd = -1
    }

    /** The composing range if there is one, else the selection. */
    fun editRange(): TextRange = composition ?: TextRange(selectionStart, selectionEnd)

    /** Replaces [start, end) with [text]; the caret ends up after it and any composition ends. */
    fun replace(start: Int, end: Int, text: String) {
        checkRange(start, end)
        val min = min(start, end)
        val max = max(start, end)
        content.replace(min, max, text)
        selectionStart = min + text.length
        selectionEnd = min + text.length
        commitComposition()
    }

    /** Removes [start, end), moving the selection and composition the way the text moves. */
    fun delete(start: Int, end: Int) {
        checkRange(start, end)
        val min = min(start, end)
        val max = max(start, end)
        content.delete(min, max)
        selectionStart = shifted(selectionStart, min, max)
        selectionEnd = shifted(selectionEnd, min, max)
        if (hasComposition) {
            val newStart = shifted(compositionStart, min, max)
            val newEnd = shifted(compositionEnd, min, max)
            if (newStart == newEnd) commitComposition() else {
                compositionStart = newStart
                compositionEnd = newEnd
            }
        }
    }

    override fun toString(): String = content.toString()

    private fun shifted(offset: Int, start: Int, end: Int): Int = when {
        offset <= start -> offset
        offset >= end -> offset - (end - start)
        else -> start
    }

    private fun min(a: Int, b: Int) = if (a < b) a else b

    private fun max(a: Int, b: Int) = if (a > b) a else b
}
