/*
 * Hit-testing layout for the home pager that owns the swipe drag node and lists the blob layout as
 * its only child in hit order. Placement, size and coordinate mapping all read the
 * NativePagerTouchRoot held in a shared Ref. The Ref is read on each call rather than captured, so
 * it may be filled after construction, but it must be filled before any of these members is used.
 * The minimum touch target is a square sized from the lambda, and every point counts as inside the
 * layer bounds.
 */
package app.garravan.reverb

import android.view.View

import kotlin.jvm.internal.Ref

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

class NativeHomeHitLayout(
    dragNode: NativeHomeSwipeDragNode,
    blobLayout: NativeHomeBlobLayout,
    private val root: Ref.ObjectRef<NativePagerTouchRoot>,
    private val minimumTarget: () -> Float,
    private val coordinates: NativeWindowPointerCoordinates,
) : NativeViewPointerHitLayout {
    override val nodes = listOf(dragNode)
    override val childrenInHitOrder = listOf(blobLayout)
    override val minimumTouchTarget: Size
        get() {
            val value = minimumTarget()
            return Size(value, value)
        }
    override val placed: Boolean
        get() {
            // An empty Ref throws UninitializedPropertyAccessException here and in size and
            // screenToLocal alike.
            val current = root.element
                ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")
            return current.isAttachedToWindow && current.visibility == View.VISIBLE
        }
    /**
     * Size is the root view's current pixel width and height as floats, so it is zero before the
     * first layout.
     */
    override val size: Size
        get() {
            val current = root.element
                ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")
            val w = current.width.toFloat()
            val h = current.height.toFloat()
            return Size(w, h)
        }

    /**
     * Maps the point into the root view's local space using whatever view the Ref holds at call
     * time.
     */
    override fun screenToLocal(point: Offset): Offset =
        coordinates.coordinates(
            root.element
                ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized"),
        ).local(point)

    override fun withinLayerBounds(point: Offset): Boolean = true
}
