/*
 * A text length in sp or em, or unspecified. The unit type sits in bits 32 and up of one long and
 * the value's float bits in the low 32; as a value class it reaches Java callers as that raw long.
 */
package garravan.ui.unit

@JvmInline
value class TextUnit(val packedValue: Long) {
    val type: TextUnitType get() = TextUnitType(packedValue and UnitTypeMask)
    val value: Float get() = getValue_impl(packedValue)

    override fun toString(): String = when (type) {
        TextUnitType.Sp -> "$value.sp"
        TextUnitType.Em -> "$value.em"
        else -> "Unspecified"
    }

    companion object {
        val Unspecified: TextUnit = pack(Float.NaN, 0L)

        @JvmStatic fun getValue_impl(packed: Long): Float = Float.fromBits((packed and 0xffffffffL).toInt())
    }
}

/** The unit of a TextUnit, held as its packed type bits. */
@JvmInline
value class TextUnitType(val type: Long) {
    override fun toString(): String = when (this) {
        Sp -> "Sp"
        Em -> "Em"
        else -> "Unspecified"
    }

    companion object {
        val Unspecified = TextUnitType(0L)
        val Sp = TextUnitType(0x1_0000_0000L)
        val Em = TextUnitType(0x2_0000_0000L)
    }
}

private const val UnitTypeMask = 0xff_0000_0000L

val TextUnit.isSpecified: Boolean get() = type != TextUnitType.Unspecified
val TextUnit.isUnspecified: Boolean get() = type == TextUnitType.Unspecified
val TextUnit.isEm: Boolean get() = type == TextUnitType.Em
val TextUnit.isSp: Boolean get() = type == TextUnitType.Sp

fun TextUnit(value: Float, type: TextUnitType): TextUnit = pack(value, type.type)

val Int.sp: TextUnit get() = pack(toFloat(), TextUnitType.Sp.type)
val Float.sp: TextUnit get() = pack(this, TextUnitType.Sp.type)
val Double.sp: TextUnit get() = pack(toFloat(), TextUnitType.Sp.type)
