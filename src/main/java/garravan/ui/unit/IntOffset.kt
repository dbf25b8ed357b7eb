/*
 * A whole-pixel position or move: x in the high 32 bits of one long and y in the low 32.
 */
package garravan.ui.unit

class IntOffset(@JvmField val packedValue: Long) {
    constructor(x: Int, y: Int) : this((x.toLong() shl 32) or (y.toLong() and 0xffffffffL))

    val x: Int get() = (packedValue shr 32).toInt()
    val y: Int get() = packedValue.toInt()

    override fun equals(other: Any?): Boolean = other is IntOffset && other.packedValue == packedValue
    override fun hashCode(): Int = packedValue.hashCode()
    override fun toString(): String = "($x, $y)"

    companion object {
        @JvmField val Zero = IntOffset(0L)
    }
}
