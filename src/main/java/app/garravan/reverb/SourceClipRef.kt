/*
 * Resolves the semantics clip for a view. The top bar and library toolbar are asked first. If both
 * return null, leased views, a group's pointer content and home control surfaces are clipped to
 * their own bounds. Otherwise settings or the library decides, and Unclipped is the fallback.
 */
package app.garravan.reverb

import android.view.View


import garravan.ui.text.view.NativeTextSemanticsClip
import app.garravan.reverb.nativeui.ReverbGroupLayout
import app.garravan.reverb.nativeui.ReverbHomeControlSurface

import garravan.ui.geometry.Rect

class `NativeMainScreenView$source$2`(
  arity: Int,
  private val receiver: Any?,
  owner: Class<*>?,
  name: String,
  signature: String,
  flags: Int,
) : Function1<View, NativeTextSemanticsClip> {
  override fun invoke(p1: View): NativeTextSemanticsClip {
    return (this.receiver as NativeMainScreenView).run {
      // The first non-null answer wins, so a view the top bar claims never reaches the lease or
      // settings checks.
      home.topBar.sourceClip(p1) ?: libraryToolbar?.sourceClip(p1) ?: when {
        // The clip uses the view's own bounds: a 120x40 view gets Rect(0, 0, 120, 40).
        p1 in clipLeases -> NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, p1.width.toFloat(), p1.height.toFloat()))
        p1.parent is ReverbGroupLayout &&
          (p1.parent as ReverbGroupLayout).pointerContent === p1 -> NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, p1.width.toFloat(), p1.height.toFloat()))
        p1 is ReverbHomeControlSurface -> NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, p1.width.toFloat(), p1.height.toFloat()))
        settings?.takeIf { p1.belongsTo(it) } != null -> settings!!.sourceClip(p1)
        library?.takeIf { p1.belongsTo(it) } != null -> library!!.sourceClip(p1) ?: NativeTextSemanticsClip.Unclipped
        else -> NativeTextSemanticsClip.Unclipped
      }
    }
  }
}
