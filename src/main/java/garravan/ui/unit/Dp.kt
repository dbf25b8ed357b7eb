/*
 * A length in density-independent pixels; a Density turns it into pixels.
 */
package garravan.ui.unit

class Dp(@JvmField val value: Float) : Comparable<Dp> {
    override fun compareTo(other: Dp): Int = value.compareTo(other.value)

    override fun equals(other: Any?): Boolean = other is Dp && other.value == value
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = "$value.dp"

    companion object
}

val Int.dp: Dp get() = Dp(toFloat())
