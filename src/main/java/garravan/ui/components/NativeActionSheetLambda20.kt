/*
 * Builds, on demand, the accessibility source node for the viewport, or just its present flag.
 */
package garravan.ui.components

import garravan.ui.scroll.NativeVerticalViewport

internal class NativeActionSheetLambda20(
  private val sheet: NativeActionSheet,
  private val viewport: NativeVerticalViewport,
  private val classId: Byte
) : Function0<Any?> {
  override fun invoke(): Any? {
    return when (classId) {
      // Offset 0f is passed in both branches.
      0.toByte() -> sheet.accessibility.sourceNode(viewport, 0f)
      else -> sheet.accessibility.sourceNode(viewport, 0f).present
    }
  }
}
