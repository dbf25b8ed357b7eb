/*
 * Press-position mappers chosen by classId: 8 moves a point local to a material button's input
 * host into its indication host, through both hosts' window locations read on every call, so the
 * ripple starts under the finger even when the two hosts are offset.
 */
package garravan.ui.components

import android.graphics.PointF

class `NativeChip$$ExternalSyntheticLambda4`(private val target: Any?, private val classId: Byte) : (PointF) -> Unit {
    override fun invoke(point: PointF) = when (classId.toInt()) {
        8 -> (target as NativeMaterialButtonInput).run {
            inputHost.getLocationInWindow(inputLocation)
            indicationHost.getLocationInWindow(indicationLocation)
            // A touch at (10, 5) on an input host at window (100, 200), with the indication host at
            // (90, 180), maps to (20, 25).
            point.offset((inputLocation[0] - indicationLocation[0]).toFloat(), (inputLocation[1] - indicationLocation[1]).toFloat())
        }
        else -> throw IllegalArgumentException("NativeChip\$\$ExternalSyntheticLambda4 case $classId")
    }
}
