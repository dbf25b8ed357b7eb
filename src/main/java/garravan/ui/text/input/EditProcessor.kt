/*
 * Applies batches of edit commands to a text field value. reset brings the buffer in line with the
 * field's current value, rebuilding it when the text changed; apply runs the commands and gives
 * the resulting value, keeping a backwards selection backwards.
 */
package garravan.ui.text.input

import garravan.ui.text.AnnotatedString
import garravan.ui.text.TextRange

class EditProcessor {
    private var value = TextFieldValue()
    private var buffer = EditingBuffer(value.annotatedString, value.selection)

    fun reset(value: TextFieldValue) {
        if (value.text != buffer.toString()) {
            buffer = EditingBuffer(value.annotatedString, value.selection)
        } else if (value.selection != this.value.selection) {
            buffer.setSelection(value.selection.min, value.selection.max)
        }
        val composition = value.composition
        if (composition == null || composition.min == composition.max) {
            buffer.commitComposition()
        } else {
            buffer.setComposition(composition.min, composition.max)
        }
        this.value = value
    }

    fun apply(editCommands: List<EditCommand>): TextFieldValue {
        editCommands.forEach { it.applyTo(buffer) }
        var selection = TextRange(buffer.selectionStart, buffer.selectionEnd)
        if (value.selection.start > value.selection.end) selection = TextRange(selection.max, selection.min)
        return TextFieldValue(AnnotatedString(buffer.toString()), selection, buffer.composition).also { value = it }
    }
}
