/*
 * The state of an edited text: its text, the selection (or caret) and the range an input method is
 * still composing, if any. Compared by all three.
 */
package garravan.ui.text.input

import garravan.ui.text.AnnotatedString
import garravan.ui.text.TextRange

class TextFieldValue(
    val annotatedString: AnnotatedString,
    val selection: TextRange = TextRange.Zero,
    val composition: TextRange? = null,
) {
    constructor(
        text: String = "",
        selection: TextRange = TextRange.Zero,
        composition: TextRange? = null,
    ) : this(AnnotatedString(text), selection, composition)

    val text: String get() = annotatedString.text

    override fun equals(other: Any?): Boolean =
        other is TextFieldValue && annotatedString == other.annotatedString &&
            selection == other.selection && composition == other.composition

    override fun hashCode(): Int = (annotatedString.hashCode() * 31 + selection.hashCode()) * 31 + composition.hashCode()

    override fun toString(): String = "TextFieldValue(text='$text', selection=$selection, composition=$composition)"
}

/** Up to [maxChars] characters just before the selection. */
fun TextFieldValue.getTextBeforeSelection(maxChars: Int): AnnotatedString =
    annotatedString.subSequence(maxOf(0, selection.min - maxChars), selection.min)

/** Up to [maxChars] characters just after the selection. */
fun TextFieldValue.getTextAfterSelection(maxChars: Int): AnnotatedString =
    annotatedString.subSequence(selection.max, minOf(selection.max + maxChars, text.length))
