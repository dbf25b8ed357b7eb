/*
 * Works out where a view's text sits for accessibility, relative to the host it belongs to. It
 * walks from the view up to the host, mapping a point and a local rectangle through each view's
 * transform and placement and clipping the rectangle wherever clip gives a Rectangle. The source
 * window bounds, when given, clip the result once more in host coordinates. The returned geometry
 * also carries the host-to-screen mapping. capture returns null when the view or host is detached,
 * or the view is not under the host.
 */
package garravan.ui.text.view

import android.view.View
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.unit.nativeTextSemanticsMatrix

class NativeTextPlainAccessibility(
    private val host: View,
    private val clip: (View) -> NativeTextSemanticsClip,
    private val sourceWindowBounds: (() -> Rect)? = null,
    private val transformPolicy: NativeTextSemanticsTransformPolicy? = null,
) {
    fun capture(view: View, offset: Offset = Offset.Zero, localRect: Rect): PlainTextAccessibilityGeometry? {
        if (!host.isAttachedToWindow || !view.isAttachedToWindow) return null
        var point = offset
        var bounds = if (localRect.isEmpty) Rect.Zero else localRect
        var current = view
        while (current !== host) {
            val parent = current.parent as? View ?: return null
            val matrix = nativeTextSemanticsMatrix(current, transformPolicy)
            val placement = Offset(current.left.toFloat() - parent.scrollX, current.top.toFloat() - parent.scrollY)
            // The clip is applied in the view's own space, before its transform maps the bounds up.
            val local = clip(current)
            if (!bounds.isEmpty && local is NativeTextSemanticsClip.Rectangle) bounds = bounds.intersect(local.bounds)
            point = matrix.map(point) + placement
            bounds = if (bounds.isEmpty) Rect.Zero else matrix.map(bounds).translate(placement).takeUnless(Rect::isEmpty) ?: Rect.Zero
            current = parent
        }
        sourceWindowBounds?.invoke()?.let { window ->
            bounds = if (bounds.isEmpty) Rect.Zero else bounds.intersect(window).takeUnless(Rect::isEmpty) ?: Rect.Zero
        }
        val location = IntArray(2)
        host.getLocationOnScreen(location)
        val hostOnScreen = Offset(location[0].toFloat(), location[1].toFloat())
        val rootToScreen: (Offset) -> Offset = { it + hostOnScreen }
        return PlainTextAccessibilityGeometry(point.packedValue, bounds, rootToScreen)
    }
}
