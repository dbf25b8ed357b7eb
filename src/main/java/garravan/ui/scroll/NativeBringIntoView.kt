/*
 * Helpers that scrolling viewports share to bring a child's rectangle into view: the spec that
 * places it (a television keeps the focused item at 30% of the viewport, other devices scroll it
 * just into view), and the bounds of a platform rectangle request, read at once or, for focus
 * requests, only while the focus they were made for still stands.
 */
package garravan.ui.scroll

import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import garravan.ui.foundation.gestures.BringIntoViewSpec
import garravan.ui.geometry.Rect as GeometryRect

/** The pivoting spec on a leanback (television) device, the default spec elsewhere. */
fun nativeBringIntoViewSpec(context: Context): BringIntoViewSpec =
    if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
        NativeBringIntoViewSpec()
    } else {
        NativeBringIntoViewSpecDefault
    }

/** The requested rectangle in the child's own coordinates, copied now. */
fun nativeChildRectangleBounds(child: View, rectangle: android.graphics.Rect): () -> GeometryRect? {
    val bounds = GeometryRect(
        rectangle.left.toFloat(),
        rectangle.top.toFloat(),
        rectangle.right.toFloat(),
        rectangle.bottom.toFloat(),
    )
    return { bounds }
}

/**
 * A focus rectangle request made while the host lays out comes from the platform's own focus
 * scrolling, which the host's focus tracking already covers.
 */
fun nativeIsAutomaticFocusRectangle(host: ViewGroup): Boolean = host.isInLayout

/**
 * The bounds of a focus rectangle request, or null when nothing inside the child holds focus. The
 * bounds read as null once the host's focus generation moved on or another view took focus.
 */
fun nativeFocusRectangleBounds(
    host: ViewGroup,
    child: View,
    rectangle: android.graphics.Rect,
    isCurrentGeneration: () -> Boolean,
): (() -> GeometryRect?)? {
    val focused = child.findFocus() ?: return null
    val bounds = nativeChildRectangleBounds(child, rectangle)
    return { if (isCurrentGeneration() && host.findFocus() === focused) bounds() else null }
}
