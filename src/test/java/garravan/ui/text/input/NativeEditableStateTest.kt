/*
 * Input method edits reach the native editor's text field value: the text changes and the caret
 * moves as the platform's InputConnection calls say.
 */
package garravan.ui.text.input

import android.content.Context
import garravan.ui.common.NativeEditableInputView
import garravan.ui.components.input.NativeEditableState
import garravan.ui.text.TextRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeEditableStateTest {
    /**
     * Editor is the smallest concrete editor: always initialized, with an editing state built on
     * itself and a no-op callback.
     */
    private class Editor(context: Context) : NativeEditableInputView(context, 1f, 0) {
        override val initialized = true
        override val editing = NativeEditableState(this) {}
    }

    /**
     * Text and caret are set on the view before any command is processed, so process starts from
     * them.
     */
    private fun editor(text: String, caret: Int) = Editor(RuntimeEnvironment.getApplication()).apply {
        setText(text)
        setSelection(caret)
    }

    @Test
    fun committedTextReplacesTheSelectionAndMovesTheCaretAfterIt() {
        val editor = editor("Reverb", 6)
        // Committing at caret 6 appends " take". A cursor position of 1 puts the caret after the
        // insert: 6 + 5 = 11.
        val value = editor.editing.process(listOf(CommitTextCommand(1, " take")))
        assertEquals("Reverb take", value.text)
        assertEquals(TextRange(11, 11), value.selection)
        assertNull(value.composition)
    }

    @Test
    fun composingTextIsReplacedAndFinished() {
        val editor = editor("Take", 4)
        // The first composing result is applied, so the second batch starts from text that carries
        // a composition.
        editor.editing.applyFieldValue(editor.editing.process(listOf(SetComposingTextCommand(1, " tw"))))
        // " two" replaces the composing " tw", and finishing clears the composition. The caret
        // moves to 4 + 4 = 8.
        val value = editor.editing.process(listOf(SetComposingTextCommand(1, " two"), FinishComposingTextCommand()))
        assertEquals("Take two", value.text)
        assertEquals(TextRange(8, 8), value.selection)
        assertNull(value.composition)
    }

    @Test
    fun deletingAroundTheCaretStopsAtTheEndsOfTheText() {
        val editor = editor("abcdef", 3)
        // With the caret at 3, one character ("c") is removed before it. The 10 after it are
        // clamped to the 3 that exist ("def"), leaving "ab" with the caret at 2.
        val value = editor.editing.process(listOf(DeleteSurroundingTextCommand(1, 10)))
        assertEquals("ab", value.text)
        assertEquals(TextRange(2, 2), value.selection)
    }

    @Test
    fun selectionIsHeldWithinTheText() {
        val editor = editor("abc", 0)
        // An end of 99 on a 3-character text is clamped to 3, while the start of 1 is kept.
        val value = editor.editing.process(listOf(SetSelectionCommand(1, 99)))
        assertEquals(TextRange(1, 3), value.selection)
    }
}
