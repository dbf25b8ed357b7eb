/*
 * The edits an input method sends through its InputConnection, each applied to an EditingBuffer
 * with the meaning the platform gives the matching InputConnection call. A cursor position of 1 or
 * more counts from the end of the new text (1 is just after it), 0 or less from its start.
 */
package garravan.ui.text.input

import garravan.ui.text.AnnotatedString

interface EditCommand {
    fun applyTo(buffer: EditingBuffer)
}

private fun EditingBuffer.insert(text: String, newCursorPosition: Int): Int {
    val range = editRange()
    val start = range.min
    replace(range.min, range.max, text)
    val cursor = if (newCursorPosition > 0) start + text.length + newCursorPosition - 1 else start + newCursorPosition
    val clamped = cursor.coerceIn(0, length)
    setSelection(clamped, clamped)
    return start
}

/** Puts the text in place of the composition, or of the selection, and ends composing. */
class CommitTextCommand(val newCursorPosition: Int, text: String) : EditCommand {
    val annotatedString = AnnotatedString(text)

    override fun applyTo(buffer: EditingBuffer) {
        buffer.insert(annotatedString.text, newCursorPosition)
    }

    override fun toString(): String = "CommitTextCommand(text='${annotatedString.text}', newCursorPosition=$newCursorPosition)"
}

/** Puts the text in place of the composition, or of the selection, and keeps composing it. */
class SetComposingTextCommand(val newCursorPosition: Int, text: String) : EditCommand {
    val annotatedString = AnnotatedString(text)

    override fun applyTo(buffer: EditingBuffer) {
        val text = annotatedString.text
        val start = buffer.insert(text, newCursorPosition)
        if (text.isNotEmpty()) buffer.setComposition(start, start + text.length)
    }

    override fun toString(): String = "SetComposingTextCommand(text='${annotatedString.text}', newCursorPosition=$newCursorPosition)"
}

/** Marks an existing range as the composition; an empty range ends composing. */
data class SetComposingRegionCommand(val start: Int, val end: Int) : EditCommand {
    override fun applyTo(buffer: EditingBuffer) {
        buffer.commitComposition()
        val first = start.coerceIn(0, buffer.length)
        val second = end.coerceIn(0, buffer.length)
        if (first != second) buffer.setComposition(minOf(first, second), maxOf(first, second))
    }
}

/** Moves the selection, held within the text. */
data class SetSelectionCommand(val start: Int, val end: Int) : EditCommand {
    override fun applyTo(buffer: EditingBuffer) {
        buffer.setSelection(start.coerceIn(0, buffer.length), end.coerceIn(0, buffer.length))
    }
}

/** Keeps the composed text and ends composing. */
class FinishComposingTextCommand : EditCommand {
    override fun applyTo(buffer: EditingBuffer) {
        buffer.commitComposition()
    }

    override fun toString(): String = "FinishComposingTextCommand()"
}

/**
 * Deletes lengthAfterCursor characters after the selection and lengthBeforeCursor before it,
 * stopping at the ends of the text.
 */
data class DeleteSurroundingTextCommand(val lengthBeforeCursor: Int, val lengthAfterCursor: Int) : EditCommand {
    init {
        require(lengthBeforeCursor >= 0 && lengthAfterCursor >= 0) {
            "Expected lengthBeforeCursor and lengthAfterCursor to be non-negative, were $lengthBeforeCursor and $lengthAfterCursor respectively."
        }
    }

    override fun applyTo(buffer: EditingBuffer) {
        val end = buffer.selectionEnd
        buffer.delete(end, minOf(end + lengthAfterCursor, buffer.length))
        val start = buffer.selectionStart
        buffer.delete(maxOf(0, start - lengthBeforeCursor), start)
    }
}

/** Like DeleteSurroundingTextCommand, counting code points, so a surrogate pair goes as one. */
data class DeleteSurroundingTextInCodePointsCommand(val lengthBeforeCursor: Int, val lengthAfterCursor: Int) : EditCommand {
    init {
        require(lengthBeforeCursor >= 0 && lengthAfterCursor >= 0) {
            "Expected lengthBeforeCursor and lengthAfterCursor to be non-negative, were $lengthBeforeCursor and $lengthAfterCursor respectively."
        }
    }

    override fun applyTo(buffer: EditingBuffer) {
        val text = buffer.content
        var after = buffer.selectionEnd
        repeat(lengthAfterCursor) {
            if (after < text.length) after += if (Character.isHighSurrogate(text[after]) && after + 1 < text.length && Character.isLowSurrogate(text[after + 1])) 2 else 1
        }
        buffer.delete(buffer.selectionEnd, after)
        var before = buffer.selectionStart
        repeat(lengthBeforeCursor) {
            if (before > 0) before -= if (Character.isLowSurrogate(text[before - 1]) && before - 2 >= 0 && Character.isHighSurrogate(text[before - 2])) 2 else 1
        }
        buffer.delete(before, buffer.selectionStart)
    }
}
