/*
 * Android-only text settings of a TextStyle. It holds none of its own, so all instances are equal.
 */
package garravan.ui.text

class PlatformTextStyle {
    override fun equals(other: Any?): Boolean = other is PlatformTextStyle

    override fun hashCode(): Int = 0
}
