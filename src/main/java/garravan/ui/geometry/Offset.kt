/*
 * A point or a move in pixels: x and y are two floats packed into one long, x in the high 32 bits
 * and y in the low 32. Java callers keep offsets as raw longs, so the companion also does the same
 * sums, comparisons and formatting on packed longs.
 */
package garravan.ui.geometry

internal fun packFloats(first: Float, second: Float): Long =
    (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

internal fun unpackFloat1(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

internal fun unpackFloat2(packed: Long): Float = Float.fromBits((packed and 0xffffffffL).toInt())

/** Both halves NaN: the packed offset that stands for "no position". */
internal const val UnspecifiedPackedFloats = 0x7fc00000_7fc00000L

class Offset(@JvmField val packedValue: Long) {
    constructor(x: Float, y: Float) : this(packFloats(x, y))

    val x: Float get() = unpackFloat1(packedValue)
    val y: Float get() = unpackFloat2(packedValue)

    operator fun plus(other: Offset): Offset = Offset(plus_hQBYu9c(packedValue, other.packedValue))
    operator fun minus(other: Offset): Offset = Offset(minus_hQBYu9c(packedValue, other.packedValue))

    override fun equals(other: Any?): Boolean = other is Offset && other.packedValue == packedValue
    override fun hashCode(): Int = hashCode_impl(packedValue)
    override fun toString(): String = toString_impl(packedValue)

    companion object {
        @JvmField val Zero = Offset(0L)

        @JvmStatic fun plus_hQBYu9c(a: Long, b: Long): Long =
            packFloats(unpackFloat1(a) + unpackFloat1(b), unpackFloat2(a) + unpackFloat2(b))

        @JvmStatic fun minus_hQBYu9c(a: Long, b: Long): Long =
            packFloats(unpackFloat1(a) - unpackFloat1(b), unpackFloat2(a) - unpackFloat2(b))

        /** Offsets are equal when their packed bits are. */
        @JvmStatic fun equals_impl0(a: Long, b: Long): Boolean = a == b

        @JvmStatic fun hashCode_impl(packed: Long): Int = packed.hashCode()

        @JvmStatic fun toString_impl(packed: Long): String =
            if (packed == UnspecifiedPackedFloats) "Offset.Unspecified"
            else "Offset(${unpackFloat1(packed)}, ${unpackFloat2(packed)})"
    }
}
