/*
 * Supplies fixed defaults and fresh empty objects picked by classId. Most branches return Unit or
 * null, and others return zeroed animation vectors, an empty list or the dropdown icon mask.
 */
package garravan.ui.components

import android.graphics.Region
import kotlin.random.Random
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.icons.MaterialRoundedIcon

internal class NativeActionSheetLambda4(private val classId: Byte) : Function0<Any?> {
  override fun invoke(): Any? {
    return when (classId) {
      0.toByte() -> Unit
      // random id in [65536, Int.MAX_VALUE]
      1.toByte() -> Random.nextInt(2147418112) + 65536
      2.toByte() -> Unit
      3.toByte() -> Unit
      4.toByte() -> Unit
      5.toByte() -> Unit
      6.toByte() -> Unit
      7.toByte() -> Unit
      8.toByte() -> Unit
      9.toByte() -> Unit
      // Each call makes a new vector, so callers never share mutable animation state.
      10.toByte() -> AnimationVector1D(0.0f)
      11.toByte() -> AnimationVector1D(0.0f)
      12.toByte() -> Unit
      13.toByte() -> Unit
      14.toByte() -> Unit
      15.toByte() -> null
      16.toByte() -> null
      17.toByte() -> emptyList<Any>()
      18.toByte() -> null
      19.toByte() -> Unit
      20.toByte() -> Unit
      21.toByte() -> Unit
      22.toByte() -> Unit
      23.toByte() -> Unit
      // A fresh empty Region comes back on every call.
      24.toByte() -> Region()
      25.toByte() -> Region()
      26.toByte() -> Unit
      27.toByte() -> MaterialRoundedIcon.ArrowDropDown.mask
      28.toByte() -> AnimationVector2D(0.0f, 0.0f)
      else -> AnimationVector1D(0.0f)
    }
  }
}
