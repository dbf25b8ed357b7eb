/*
 * Merged one-argument callbacks, chosen by classId: 1 commits a duration picked on the range
 * export duration wheel (the wheel's commit decides whether it is taken); 8 hands a new output
 * compression level to the compression view's level listener, if one is still set.
 */
package garravan.ui.reverb

import garravan.ui.reverb.settings.ReverbOutputCompressionView

class ReverbSheetButtonLambda3(private val target: Any?, private val classId: Byte) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (classId.toInt()) {
        1 -> (target as ReverbRangeDurationWheel).commit((value as Number).toDouble())
        8 -> {
            (target as ReverbOutputCompressionView).onLevelChange?.invoke(value)
            Unit
        }
        else -> throw IllegalArgumentException("ReverbSheetButtonLambda3 case $classId")
    }
}
