/*
 * A width and a height in pixels, packed like Offset: width in the high 32 bits of one long and
 * height in the low 32.
 */
package garravan.ui.geometry

class Size(@JvmField val packedValue: Long) {
    constructor(width: Float, height: Float) : this(packFloats(width, height))

    val width: Float get() = unpackFloat1(packedValue)
    val height: Float get() = unpackFloat2(packedValue)

    /** True when either side is zero or negative. */
    fun isEmpty(): Boolean = width <= 0f || height <= 0f

    override fun equals(other: Any?): Boolean = other is Size && other.packedValue == packedValue
    override fun hashCode(): Int = packedValue.hashCode()
    override fun toString(): String = "Size($width, $height)"

}
