/*
 * The range [start, end) of a paragraph's text that its layout shows as one ellipsis character;
 * removed is how many characters fewer the layout text has.
 */
package garravan.ui.text

class NativeEllipsisOffsets(val start: Int, val end: Int) {
    val removed: Int get() = end - start - 1
}
