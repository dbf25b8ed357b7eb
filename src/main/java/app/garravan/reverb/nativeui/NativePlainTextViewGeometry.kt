package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeTextSemanticsClipPolicy

import garravan.ui.text.view.NativeTextSemanticsClip

import android.os.Build
import android.view.View
import garravan.ui.common.SlotHolder4
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.unit.nativeTextSemanticsMatrix
import garravan.ui.text.view.PlainTextAccessibilityGeometry

// Projects a point and its clip bounds from a nested view up to the root through each view's
// transform, placement and clip, then maps root coordinates to the screen.
// Layers are collected from the target view up to the root. Returns null when either view is
// detached, the target is not under the root, or a clip cannot be expressed.
class NativePlainTextViewGeometry(
	private val root: View,
	private val clips: NativeTextSemanticsClipPolicy,
	private val rootContentClip: (() -> Rect?)?,
	private val transformPolicy: NativeTextSemanticsTransformPolicy? = null,
) : SlotHolder4() {
	/** The same capture for callers holding it as a SlotHolder4, with the offset packed. */
	override fun capture(view: View, offset: Long, clip: Rect): PlainTextAccessibilityGeometry? =
		capture(view, Offset(offset), clip)

	fun capture(
		view: View,
		startOffset: Offset,
		localScope: Rect,
	): PlainTextAccessibilityGeometry? {
		if (!root.isAttachedToWindow || !view.isAttachedToWindow) return null
		val layers = ArrayList<NativeTextGeometryLayer>()
		var current = view
		// Walks up the parents and records one layer per view, from the target up to just below
		// the root.
		while (current !== root) {
			// A parent that is not a View means the target is not under the root.
			val parent = current.parent as? View ?: return null
			val localClip =
				when (val clip = clips.localClip(current)) {
					NativeTextSemanticsClip.Unclipped -> null
					is NativeTextSemanticsClip.Rectangle -> clip.bounds
					else -> return null
				}
			layers +=
				NativeTextGeometryLayer(
					nativeTextSemanticsMatrix(current, transformPolicy).values,
					Offset(current.left.toFloat() - parent.scrollX, current.top.toFloat() - parent.scrollY).packedValue,
					localClip,
				)
			current = parent
		}
		val processedClip = rootContentClip?.invoke()
		var point = startOffset
		// Bounds collapse to Rect.Zero once empty and stay there through every later layer.
		var bounds = if (localScope.isEmpty) Rect.Zero else localScope
		layers.forEach { layer ->
			point = Matrix(layer.matrix).map(point) + Offset(layer.placement)
			if (!bounds.isEmpty) {
				// Each clip is applied in that view's local space, before its transform maps the
				// bounds upward.
				layer.localClip?.let { bounds = bounds.intersect(it) }
				bounds =
					if (bounds.isEmpty) {
						Rect.Zero
					} else {
						Matrix(layer.matrix)
							.map(bounds)
							.translate(Offset(layer.placement))
							.takeUnless(Rect::isEmpty) ?: Rect.Zero
					}
			}
		}
		processedClip?.let { clip ->
			bounds =
				if (bounds.isEmpty) {
					Rect.Zero
				} else {
					bounds
						.intersect(clip)
						.takeUnless(Rect::isEmpty) ?: Rect.Zero
				}
		}
		var top = root
		while (top.parent is View) {
			top = top.parent as View
		}
		val onScreen = IntArray(2)
		val inWindow = IntArray(2)
		// The offset between screen and window locations turns window coordinates into screen
		// coordinates.
		top.getLocationOnScreen(onScreen)
		top.getLocationInWindow(inWindow)
		val windowPosition =
			Offset((onScreen[0] - inWindow[0]).toFloat(), (onScreen[1] - inWindow[1]).toFloat())
		val matrix = Matrix()
		// transformMatrixToGlobal is only available from Q.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val globalMatrix = android.graphics.Matrix()
			root.transformMatrixToGlobal(globalMatrix)
			// Removes the window-to-screen shift again, since it is added back separately as
			// windowPosition.
			globalMatrix.postTranslate(
				(inWindow[0] - onScreen[0]).toFloat(),
				(inWindow[1] - onScreen[1]).toFloat(),
			)
			matrix.setFrom(globalMatrix)
		} else {
			matrix.setFrom(legacyMatrixToWindow(root))
		}
		val rootToScreen: (Offset) -> Offset = { matrix.map(it) + windowPosition }
		return PlainTextAccessibilityGeometry(point.packedValue, bounds, rootToScreen)
	}
}

// Before Q: each view's own transform and its place in its parent, from root up to the window.
private fun legacyMatrixToWindow(root: View): android.graphics.Matrix {
	val global = android.graphics.Matrix()
	var current: View? = root
	while (current != null) {
		val parent = current.parent as? View
		global.postConcat(current.matrix)
		global.postTranslate(current.left.toFloat() - (parent?.scrollX ?: 0), current.top.toFloat() - (parent?.scrollY ?: 0))
		current = parent
	}
	return global
}
