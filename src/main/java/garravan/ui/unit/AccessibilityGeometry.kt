/*
 * Free functions the accessibility code shares: a view's transform for text semantics, a row's
 * bounds on screen rounded outward to whole pixels, binding an action's description for
 * accessibility, and closing a list of accessibility leases.
 * They belong to the multifile class IntRectKt, like the rest of this package's functions.
 */
@file:JvmName("IntRectKt")
@file:JvmMultifileClass

package garravan.ui.unit

import android.view.View
import app.garravan.reverb.RenameUiCallbackGate
import garravan.ui.common.SlotHolder4
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.NoiseTileCacheLambda
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeActionDescriptionView
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import garravan.ui.text.view.PlainTextAccessibilitySnapshot
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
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
    val bounds = if (contentRow) geometry.visibleBoundsInRoot else Rect(0f, 0f, 10f, 10f)
    val topLeft = geometry.rootToScreen(Offset(bounds.left, bounds.top))
    val bottomRight = geometry.rootToScreen(Offset(bounds.right, bounds.bottom))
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

/**
 * Binds [description] as the accessibility text of [action]: the merged row takes [geometry] and
 * asks [sourceNode] about the action and its children, and the description view reads its content
 * description through [window] while its own source node is present. The lease undoes both; the
 * description is left alone if a newer binding replaced it.
 */
fun bindActionDescriptionAccessibility(
    action: View,
    row: MergedRowAccessibility,
    description: NativeActionDescriptionView,
    window: PlainTextAccessibilityWindowScope,
    geometry: SlotHolder4,
    sourceNode: (View) -> NativeSourceAccessibilityNode,
): AutoCloseable {
    val unbindRow = row.bindGeometry(geometry, { sourceNode(action) }, { child -> sourceNode(child).present })
    val token = Any()
    description.token = token
    description.sourceNode = NoiseTileCacheLambda(sourceNode, description, 21.toByte())
    description.text = RenameUiCallbackGate(
        description,
        window,
        { PlainTextAccessibilitySnapshot(description.contentDescription.toString(), { null }, { null }) },
        { sourceNode(description).present },
        true,
    )
    return AutoCloseable {
        if (description.token === token) {
            description.token = null
            description.sourceNode = null
            description.text = null
        }
        unbindRow()
    }
}
