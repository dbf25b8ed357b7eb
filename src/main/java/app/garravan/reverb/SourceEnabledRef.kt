/*
 * Returns true for home, settings or libraryLayer when its matching navigation flag is off, and
 * false for any other view.
 */
package app.garravan.reverb

import android.view.View


class `NativeMainScreenView$source$1`(
  arity: Int,
  private val receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : Function1<View, Boolean> {
  override fun invoke(p1: View): Boolean {
    return (this.receiver as NativeMainScreenView).run {
      // The when branches test equality against those three views, so only they can produce true.
      when (p1) {
        home -> !navigation.homeGesturesEnabled
        settings -> !navigation.showSettings
        libraryLayer -> !navigation.showLibrary
        else -> false
      }
    }
  }
}
