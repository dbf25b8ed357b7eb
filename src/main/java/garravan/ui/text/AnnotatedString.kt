/*
 * Wraps a String as a CharSequence whose length, indexing, equality, hash and toString all defer
 * to that string alone, so two wrappers over equal text are equal.
 */
package garravan.ui.text

class AnnotatedString(text: String) : CharSequence {
    val text: String

    override val length: Int
        get() = text.length

    override fun get(index: Int): Char =
        text[index]

    override fun subSequence(
        startIndex: Int,
        endIndex: Int
    ): AnnotatedString {
        require(startIndex <= endIndex) {
            "start ($startIndex) should be less than or equal to end ($endIndex)"
        }
        val text = text
        // A range covering the whole text returns this same instance instead of a copy; any other
        // valid range wraps a new substring, and a reversed range fails the require above.
        return if (startIndex == 0 && endIndex == text.length) {
            this
        } else {
            AnnotatedString(text.substring(startIndex, endIndex))
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnnotatedString) return false

        if (text != other.text) return false
        return true
    }

    override fun hashCode(): Int {
        return text.hashCode()
    }

    override fun toString(): String = text

    init {
        this.text = text
    }
}
