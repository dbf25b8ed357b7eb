/*
 * Two-way converters between animated values and AnimationVectors, and the converters for the
 * toolkit's float, offset, size and dp values. IntOffset and IntSize round each axis back to the
 * nearest integer.
 */
@file:JvmName("VectorConvertersKt")

package garravan.ui.animation.core

import garravan.ui.unit.Dp
import garravan.ui.unit.IntOffset
import garravan.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Pairs the functions that map a value to its vector and back. Specs only ever see the vector
 * side, and the result of each frame goes through convertFromVector.
 */
interface TwoWayConverter<T, V : AnimationVector> {
    val convertToVector: (T) -> V
    val convertFromVector: (V) -> T
}

class TwoWayConverterImpl<T, V : AnimationVector>(
    override val convertToVector: (T) -> V,
    override val convertFromVector: (V) -> T,
) : TwoWayConverter<T, V>

/**
 * A factory named like the interface, so callers build a converter as if calling a constructor. It
 * returns a TwoWayConverterImpl.
 */
fun <T, V : AnimationVector> TwoWayConverter(
    convertToVector: (T) -> V,
    convertFromVector: (V) -> T,
): TwoWayConverter<T, V> = TwoWayConverterImpl(convertToVector, convertFromVector)

@JvmField
val FloatToVector: TwoWayConverterImpl<Float, AnimationVector1D> =
    TwoWayConverterImpl({ AnimationVector1D(it) }, { it.value })

/**
 * Each axis rounds with roundToInt, which rounds half up. An animated 2.5 gives 3, and -2.5 gives
 * -2.
 */
@JvmField
val IntOffsetToVector: TwoWayConverterImpl<IntOffset, AnimationVector2D> =
    TwoWayConverterImpl(
        { AnimationVector2D(it.x.toFloat(), it.y.toFloat()) },
        { IntOffset(it.v1.roundToInt(), it.v2.roundToInt()) },
    )

/**
 * Rounded like IntOffset, then held at 0 or more. A spring overshoot of -0.7 rounds to -1, which
 * becomes width 0.
 */
@JvmField
val IntSizeToVector: TwoWayConverterImpl<IntSize, AnimationVector2D> =
    TwoWayConverterImpl(
        { AnimationVector2D(it.width.toFloat(), it.height.toFloat()) },
        { IntSize(it.v1.roundToInt().coerceAtLeast(0), it.v2.roundToInt().coerceAtLeast(0)) },
    )

/**
 * The dp value is carried unchanged in the single index, so a round trip keeps the float exactly.
 */
@JvmField
val DpToVector: TwoWayConverterImpl<Dp, AnimationVector1D> =
    TwoWayConverterImpl({ AnimationVector1D(it.value) }, { Dp(it.value) })

/**
 * These companion extensions let callers write Float.VectorConverter and the like. Each one
 * returns the shared converter above instead of making a new one per access.
 */
val Float.Companion.VectorConverter: TwoWayConverter<Float, AnimationVector1D>
    get() = FloatToVector

val IntOffset.Companion.VectorConverter: TwoWayConverter<IntOffset, AnimationVector2D>
    get() = IntOffsetToVector

val IntSize.Companion.VectorConverter: TwoWayConverter<IntSize, AnimationVector2D>
    get() = IntSizeToVector

val Dp.Companion.VectorConverter: TwoWayConverter<Dp, AnimationVector1D>
    get() = DpToVector
