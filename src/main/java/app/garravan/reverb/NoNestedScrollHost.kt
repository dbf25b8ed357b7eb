/*
 * A nested-scroll host that consumes nothing. Every pre-scroll, post-scroll and fling hook returns
 * 0 whatever delta or velocity it receives.
 */
package app.garravan.reverb

import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource

class `NativeMainScreenView$noNestedScroll$1` : NativeVerticalNestedHost {
  override suspend fun preFling(velocity: Float) = 0f
  override fun preScroll(dx: Float, source: NativeVerticalScrollSource) = 0f
  override fun postScroll(dx: Float, dy: Float, source: NativeVerticalScrollSource) = 0f
  override suspend fun postFling(velocityX: Float, velocityY: Float) = 0f
}
