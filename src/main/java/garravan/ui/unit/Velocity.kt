/*
 * A pointer or fling speed in pixels per second on each axis, packed like Offset: x in the high 32
 * bits of one long and y in the low 32. Java callers keep velocities as raw longs and read them
 * through the companion's statics and VelocityKt.Velocity.
 */
package garravan.ui.unit

class Velocity(@JvmField val packedValue: Long) {
    constructor(x: Float, y: Float) : this(packVelocity(x, y))

    val x: Float get() = getX_impl(packedValue)
    val y: Float get() = getY_impl(packedValue)

    override fun equals(other: Any?): Boolean = other is Velocity && other.packedValue == packedValue
    override fun hashCode(): Int = packedValue.hashCode()
    override fun toString(): String = toString_impl(packedValue)

    companion object {
        @JvmField val Zero = Velocity(0L)

        @JvmStatic fun getX_impl(packed: Long): Float = Float.fromBits((packed shr 32).toInt())
        @JvmStatic fun getY_impl(packed: Long): Float = Float.fromBits((packed and 0xffffffffL).toInt())
        @JvmStatic fun toString_impl(packed: Long): String = "(${getX_impl(packed)}, ${getY_impl(packed)}) px/sec"
    }
}

/** The packed long of a velocity, for Java callers: VelocityKt.Velocity(x, y). */
@JvmName("Velocity")
fun packVelocity(x: Float, y: Float): Long =
    (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
