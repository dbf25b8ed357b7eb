/*
 * Free functions the accessibility code shares: a view's transform for text semantics, a row's
 * bounds on screen rounded outward to whole pixels, and closing a list of accessibility leases.
 * They belong to the multifile class IntRectKt, like the rest of this package's functions.
 */
@file:JvmName("IntRectKt")
@file:JvmMultifileClass

package garravan.ui.unit

import android.view.View
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** The matrix the policy supplies for [view]; without one, the view's own matrix. */
fun nativeTextSemanticsMatrix(view: View, transformPolicy: NativeTextSemanticsTransformPolicy?): Matrix {
    val matrix = Matrix()
    if (transformPolicy?.populate_j3VH554(view, matrix.values) != true) matrix.setFrom(view.matrix)
    return matrix
}

/**
 * The screen rectangle covering the geometry's visible bounds, rounded outward to whole pixels;
 * a row that is not a content row gets a 10 by 10 box at the root origin.
 */
fun nativeMergedRoleBoundsInScreen(geometry: PlainTextAccessibilityGeometry, contentRow: Boolean): android.graphics.Rect {
    val bounds = (if (contentRow) geometry.visibleBoundsInRoot else Rect(0f, 0f, 10f, 10f)).roundToIntRect()
    val topLeft = geometry.rootToScreen(Offset(bounds.left.toFloat(), bounds.top.toFloat()))
    val bottomRight = geometry.rootToScreen(Offset(bounds.right.toFloat(), bounds.bottom.toFloat()))
    // A rotating or mirroring transform can swap the corners; floor and ceil never shrink the box.
    return android.graphics.Rect(
        floor(min(topLeft.x, bottomRight.x)).toInt(),
        floor(min(topLeft.y, bottomRight.y)).toInt(),
        ceil(max(topLeft.x, bottomRight.x)).toInt(),
        ceil(max(topLeft.y, bottomRight.y)).toInt(),
    )
}

@JvmName("nativeMergedRoleBoundsInScreenOf")
fun PlainTextAccessibilityGeometry.nativeMergedRoleBoundsInScreen(contentRow: Boolean): android.graphics.Rect =
    nativeMergedRoleBoundsInScreen(this, contentRow)

/**
 * Closes every lease in order, skipping nulls. Close failures are added to [failure] when one is
 * given; otherwise the first is thrown after all leases are closed, with later ones suppressed.
 */
fun closeAccessibilityLeases(leases: List<AutoCloseable?>, failure: Throwable?) {
    var first = failure
    for (lease in leases) {
        try {
            lease?.close()
        } catch (closeFailure: Throwable) {
            if (first == null) first = closeFailure else if (closeFailure !== first) first.addSuppressed(closeFailure)
        }
    }
    if (failure == null && first != null) throw first
}
