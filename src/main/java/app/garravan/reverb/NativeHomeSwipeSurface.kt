/*
 * Builds the home swipe surface around the blob: a pointer root whose hit tree has the horizontal
 * drag node at its root and the blob's click node as its only child. The click node hands the
 * pointer to its parent once the drag has started.
 */
package app.garravan.reverb

import android.content.Context
import app.garravan.reverb.nativeui.ReverbHomeBlobControl
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import kotlin.jvm.internal.Ref

internal fun nativeHomeSwipeSurface(
    context: Context,
    blob: ReverbHomeBlobControl,
    endpoint: NativeClickPhaseEndpoint,
    detector: NativeHomeHorizontalDrag,
    minimumTarget: () -> Float,
): NativeHomeSwipeRoot {
    val root = Ref.ObjectRef<NativePagerTouchRoot>()
    val coordinates = NativeWindowPointerCoordinates { root.element }
    val click = NativeClickPhaseNode(blob, endpoint) { _: Any? -> detector.state == NativeHomeHorizontalDrag.State.DRAG }
    val blobLayout = NativeHomeBlobLayout(click, blob, minimumTarget, coordinates)
    val layout = NativeHomeHitLayout(NativeHomeSwipeDragNode(root, detector), blobLayout, root, minimumTarget, coordinates)
    return NativeHomeSwipeRoot(context, coordinates, layout).also { root.element = it }
}
