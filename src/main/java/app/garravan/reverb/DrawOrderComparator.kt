/*
 * Orders pairs in ascending order of their Float first element and ignores the second element.
 */
package app.garravan.reverb

import java.util.Comparator

class `NativeMainScreenView$updateDrawOrder$$inlined$sortedBy$1` : Comparator<Pair<Float, Any>> {
  override fun compare(
    lhs: Pair<Float, Any>,
    rhs: Pair<Float, Any>,
  ) = (lhs.first compareTo rhs.first)
}
