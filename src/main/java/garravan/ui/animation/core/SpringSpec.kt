/*
 * Describes a spring by damping ratio, stiffness and an optional visibility threshold, and
 * vectorize turns it into a VectorizedSpringSpec. Equality and hashing both use all three values, so two
 * specs with the same settings compare equal.
 */
package garravan.ui.animation.core

/**
 * A [FiniteAnimationSpec] that animates with a spring described by [dampingRatio] and
 * [stiffness]. A non-null [visibilityThreshold] is converted to a vector and handed to the
 * vectorized spec.
 */
class SpringSpec<T> @JvmOverloads constructor(
    /**
     * The damping ratio of the spring.
     */
    val dampingRatio: Float = 1f,
    /**
     * The stiffness of the spring.
     */
    val stiffness: Float = 1500f,
    visibilityThreshold: T? = null
) : FiniteAnimationSpec<T> {

    /**
     * [visibilityThreshold] defines what is considered to be "visibly different" for the
     * animated value.
     */
    val visibilityThreshold: T? = visibilityThreshold

    override fun vectorize(
        converter: TwoWayConverter<T, *>
    ): VectorizedAnimationSpec {
        // A null threshold stays null; otherwise the converter turns it into a vector.
        val threshold = visibilityThreshold?.let { converter.convertToVector(it) }
        return VectorizedSpringSpec(dampingRatio, stiffness, threshold)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SpringSpec<*>) return false

        return other.dampingRatio == dampingRatio &&
            other.stiffness == stiffness &&
            other.visibilityThreshold == visibilityThreshold
    }

    override fun hashCode(): Int {
        // A null threshold contributes 0, and each later field is added after multiplying by 31,
        // so the field order affects the hash.
        var result = visibilityThreshold?.hashCode() ?: 0
        result = 31 * result + animationFloatHashCode(dampingRatio)
        result = 31 * result + animationFloatHashCode(stiffness)
        return result
    }
}
