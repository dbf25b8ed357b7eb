/*
 * Fixed-size float vectors that every animation runs on: a value is turned into one of these by
 * its TwoWayConverter, the vectorized specs work on each index alone, and the result is turned
 * back. newVector gives a zeroed vector of the same size; reset zeroes this one.
 */
package garravan.ui.animation.core

/**
 * Base of every animated value's vector form. In the three subclasses below, reading an index
 * outside 0 until size gives 0f and writing one is ignored, so specs that loop to size never fail
 * on these types.
 */
abstract class AnimationVector {
    abstract val size: Int
    abstract operator fun get(index: Int): Float
    abstract operator fun set(index: Int, value: Float)
    abstract fun newVector(): AnimationVector
    abstract fun reset()

    /**
     * Builds a vector of the same type and size through newVector, then copies each index. The
     * copy shares nothing with this vector, so a caller may keep it or change it. The decay
     * velocity and the spring's settled target are handed out this way.
     */
    internal fun copyVector(): AnimationVector = newVector().also { copy ->
        for (i in 0 until size) copy[i] = this[i]
    }
}

/**
 * One index only. For example, get(1) returns 0f and set(1, 5f) leaves value unchanged.
 */
class AnimationVector1D(initVal: Float) : AnimationVector() {
    /**
     * Exposed as a plain JVM field with no getter or setter, so Java callers and the specs read it
     * directly.
     */
    @JvmField
    var value: Float = initVal

    override val size get() = 1
    override fun get(index: Int) = if (index == 0) value else 0f
    override fun set(index: Int, value: Float) {
        if (index == 0) this.value = value
    }
    override fun newVector() = AnimationVector1D(0f)
    override fun reset() {
        value = 0f
    }
    /**
     * Only another AnimationVector1D can be equal, so a 2D vector whose first index matches is
     * still unequal.
     */
    override fun equals(other: Any?) = other is AnimationVector1D && other.value == value
    override fun hashCode() = value.hashCode()
    override fun toString() = "AnimationVector1D: value = $value"
}

/**
 * Two indices, v1 at 0 and v2 at 1. Offsets and sizes use it as (x, y) or (width, height).
 */
class AnimationVector2D(v1: Float, v2: Float) : AnimationVector() {
    @JvmField
    var v1: Float = v1
    @JvmField
    var v2: Float = v2

    override val size get() = 2
    override fun get(index: Int) = when (index) {
        0 -> v1
        1 -> v2
        else -> 0f
    }
    override fun set(index: Int, value: Float) {
        when (index) {
            0 -> v1 = value
            1 -> v2 = value
        }
    }
    override fun newVector() = AnimationVector2D(0f, 0f)
    override fun reset() {
        v1 = 0f
        v2 = 0f
    }
    override fun equals(other: Any?) = other is AnimationVector2D && other.v1 == v1 && other.v2 == v2
    /**
     * The 31 multiplier makes order matter: (1, 2) and (2, 1) usually hash differently.
     */
    override fun hashCode() = 31 * v1.hashCode() + v2.hashCode()
    override fun toString() = "AnimationVector2D: v1 = $v1, v2 = $v2"
}

/**
 * Four indices, v1 to v4 at 0 to 3.
 */
class AnimationVector4D(v1: Float, v2: Float, v3: Float, v4: Float) : AnimationVector() {
    @JvmField
    var v1: Float = v1
    @JvmField
    var v2: Float = v2
    @JvmField
    var v3: Float = v3
    @JvmField
    var v4: Float = v4

    override val size get() = 4
    override fun get(index: Int) = when (index) {
        0 -> v1
        1 -> v2
        2 -> v3
        3 -> v4
        else -> 0f
    }
    override fun set(index: Int, value: Float) {
        when (index) {
            0 -> v1 = value
            1 -> v2 = value
            2 -> v3 = value
            3 -> v4 = value
        }
    }
    override fun newVector() = AnimationVector4D(0f, 0f, 0f, 0f)
    override fun reset() {
        v1 = 0f
        v2 = 0f
        v3 = 0f
        v4 = 0f
    }
    override fun equals(other: Any?) =
        other is AnimationVector4D && other.v1 == v1 && other.v2 == v2 && other.v3 == v3 && other.v4 == v4
    /**
     * Hash as a base-31 polynomial over v1 to v4 in order, matching the field order that equals
     * compares.
     */
    override fun hashCode() = ((v1.hashCode() * 31 + v2.hashCode()) * 31 + v3.hashCode()) * 31 + v4.hashCode()
    override fun toString() = "AnimationVector4D: v1 = $v1, v2 = $v2, v3 = $v3, v4 = $v4"
}
