/*
 * Holds the styling and IME contract of a single-line text input as a value. Equality, hashing and
 * the string form all cover exactly the six constructor fields, so two configurations built from
 * equal parts compare equal and hash alike.
 */
package garravan.ui.reverb

import garravan.ui.text.TextStyle

class NativeSingleLineInputConfiguration(
    val style: TextStyle,
    val textColor: Int,
    val cursorColor: Int,
    val selectionBackgroundColor: Int,
    val selectionHandleColor: Int,
    val ime: NativeSingleLineImeContract
) {
    override fun equals(other: Any?): Boolean =
        this === other ||
            other is NativeSingleLineInputConfiguration &&
            style == other.style &&
            textColor == other.textColor &&
            cursorColor == other.cursorColor &&
            selectionBackgroundColor == other.selectionBackgroundColor &&
            selectionHandleColor == other.selectionHandleColor &&
            ime == other.ime

    /**
     * Standard 31-multiplier fold in declaration order; the Int colours are added directly, while
     * style and ime contribute their own hashCode.
     */
    override fun hashCode(): Int {
        var result = style.hashCode()
        result = 31 * result + textColor
        result = 31 * result + cursorColor
        result = 31 * result + selectionBackgroundColor
        result = 31 * result + selectionHandleColor
        result = 31 * result + ime.hashCode()
        return result
    }

    override fun toString(): String =
        "NativeSingleLineInputConfiguration(style=$style, textColor=$textColor, " +
            "cursorColor=$cursorColor, selectionBackgroundColor=$selectionBackgroundColor, " +
            "selectionHandleColor=$selectionHandleColor, ime=$ime)"
}
