/*
 * Builds the screen-reader tree for an action sheet made of a root, surface, scrim, drag handle
 * and app content. The constructor binds the title, close control, handle mark and scrim to one
 * window-scoped cursor and one geometry helper, and it collects closers for these bindings. close
 * releases those bindings and clears the suppliers and delegates set on the handle, root and
 * surface. sourceNode is the shared presence test: a view counts only when it is attached, visible
 * all the way up to root, and its clipped bounds are non-empty on screen.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeTextSemanticsClipPolicy

import garravan.ui.text.view.NativeTextSemanticsClip

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

import garravan.ui.geometry.Rect as GeometryRect
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

class NativeActionSheetAccessibility(
	val root: SheetRoot,
	val surface: NativeSheetSurface,
	scrim: SheetScrim,
	val handle: NativeSheetDragHandle,
	val appContent: NativeSheetAppContent,
) : AutoCloseable {
	val cursor = PlainTextAccessibilityWindowScope(root)

	/**
	 * This clip applies to every view except the painted clip and vertical viewports. It is read
	 * each time the policy runs, so reassigning it takes effect on the next capture.
	 */
	var extraClip: (View) -> NativeTextSemanticsClip = { NativeTextSemanticsClip.Unclipped }

	// The surface's painted clip and vertical viewports clip to their own bounds; every other view defers to extraClip.
	val geometry = NativePlainTextViewGeometry(
		root,
		NativeTextSemanticsClipPolicy { view ->
			if (view === surface.painted.clip || view is NativeVerticalViewport) {
				NativeTextSemanticsClip.Rectangle(GeometryRect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
			} else {
				extraClip(view)
			}
		},
		null,
	)
	/**
	 * These closers are collected during construction, then closed and cleared by close.
	 */
	val leases = mutableListOf<AutoCloseable>()

	init {
		// Both views need real ids so that the scrim's traversal order can refer to the surface.
		if (surface.id == View.NO_ID) surface.id = View.generateViewId()
		if (scrim.id == View.NO_ID) scrim.id = View.generateViewId()
		scrim.accessibilityTraversalAfter = surface.id
		appContent.titleView.isScreenReaderFocusable = true
		leases += appContent.titleView.bindPlainTextAccessibility(
			cursor,
			geometry,
			{ sourceNode(appContent.titleView, 0f) },
			{ sourceNode(appContent.titleView, 0f).present },
		)
		leases += appContent.close.bindAccessibility(cursor, geometry, { sourceNode(it as View, 0f) })
		// A minimum size of 96 enlarges small targets. For example, a 40×20 handle gets a bleed of
		// 28 on each side and a vertical bleed of 38, so it is captured as a 96×96 area.
		handle.sourceNode = { sourceNode(handle, 96f) }
		handle.mark.sourceNode = { sourceNode(handle.mark, 96f) }
		// Merged rows report their own presence. The handle uses its supplier and counts as
		// present when that supplier is null. Every other child goes through sourceNode.
		surface.sourceChildPresent = { child ->
			if (child is NativeMergedRowAccessibilityHost) child.mergedRowAccessibility.isNodePresent
			else if (child === handle) handle.sourceNode?.invoke()?.present != false
			else sourceNode(child as View, 0f).present
		}
		leases += bindDescription(handle.mark, clickable = false, traversalStop = false)
		leases += bindDescription(scrim, clickable = true, traversalStop = true)
		listOf(root, surface).forEach { host ->
			host.accessibilityDelegate = object : View.AccessibilityDelegate() {
				override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
					super.onInitializeAccessibilityNodeInfo(view, info)
					info.className = View::class.java.name
					info.isClickable = false
					info.isLongClickable = false
					info.isFocusable = false
					info.isFocused = false
					info.isEnabled = true
					info.isScreenReaderFocusable = false
					// Actions are removed in reverse order so the remaining indices stay valid.
					// The line below then adds back exactly one focus action that matches the
					// current focus state.
					for (i in info.actionList.indices.reversed()) info.removeAction(info.actionList[i])
					info.addAction(if (view.isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
					sourceNode(view, 0f).populate(info)
				}
			}
		}
	}

	fun bindDescription(view: View, traversalStop: Boolean, clickable: Boolean): AutoCloseable {
		// Each snapshot reads the current content description, using an empty string when there is
		// none. Geometry is clipped to the view's own bounds.
		val accessibility = PlainTextAccessibility(view, cursor, { PlainTextAccessibilitySnapshot(view.contentDescription?.toString() ?: "", { null }, { geometry.capture(view, clip = GeometryRect(0f, 0f, view.width.toFloat(), view.height.toFloat())) }) }, { sourceNode(view, 0f).present }, true)
		view.accessibilityDelegate = object : View.AccessibilityDelegate() {
			override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
				super.onInitializeAccessibilityNodeInfo(host, info)
				accessibility.populate(info)
				val source = sourceNode(host, 0f)
				info.isClickable = clickable
				info.isLongClickable = false
				info.isFocusable = false
				info.isFocused = false
				// The view is a traversal stop only when requested, and it is skipped while it or
				// an ancestor has zero alpha.
				info.isScreenReaderFocusable = traversalStop && !source.hidden
				source.populate(info)
				if (clickable) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
			}

			override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean {
				// Absent views handle no actions. Plain-text accessibility gets the first chance;
				// after that, click is honoured only when the view is clickable.
				if (sourceNode(host, 0f).present) {
					accessibility.performAction(action, arguments)?.let { return it }
					when (action) {
						AccessibilityNodeInfo.ACTION_CLICK -> if (clickable) {
							host.performClick()
							return true
						}
						AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
						AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
						-> return super.performAccessibilityAction(host, action, arguments)
					}
				}
				return false
			}
		}
		// Closing only removes the delegate installed above.
		return AutoCloseable { view.accessibilityDelegate = null }
	}

	override fun close() {
		for (lease in leases) lease.close()
		leases.clear()
		handle.sourceNode = null
		handle.mark.sourceNode = null
		surface.sourceChildPresent = null
		root.accessibilityDelegate = null
		surface.accessibilityDelegate = null
	}

	fun sourceNode(view: View, minSize: Float): NativeSourceAccessibilityNode {
		if (!view.isAttachedToWindow) return NativeSourceAccessibilityNode(false, false, false, Rect())
		var current: View? = view
		var alphaProofHidden = false
		// The walk stops at root. Any ancestor that is not VISIBLE makes the view absent, while
		// zero alpha only marks it hidden.
		while (current != null) {
			if (current.visibility != View.VISIBLE) {
				return NativeSourceAccessibilityNode(false, false, false, Rect())
			}
			if (current.alpha == 0f) alphaProofHidden = true
			if (current === root) break
			current = current.parent as? View
		}
		// The loop ended without reaching root, which means the view is not inside this sheet.
		if (current !== root) return NativeSourceAccessibilityNode(false, false, false, Rect())
		// Views smaller than minSize are expanded evenly on each side before capture.
		val bleed = maxOf(0f, minSize - view.width) * .5f
		val vertical = maxOf(0f, minSize - view.height) * .5f
		// A SheetRoot reports its semantics height instead of its laid-out height.
		val height = if (view is SheetRoot) view.sourceSemanticsHeight else view.height
		val union = GeometryRect(-bleed, -vertical, view.width + bleed, height + vertical)
		val reported = geometry.capture(view, clip = union) ?: return NativeSourceAccessibilityNode(false, false, false, Rect())
		val screen = reported.nativeMergedRoleBoundsInScreen(view.isLaidOut)
		val present = !screen.isEmpty
		// Presence depends only on non-empty screen bounds. The third flag also requires that no
		// ancestor on the path has zero alpha.
		return NativeSourceAccessibilityNode(present, alphaProofHidden, present && !alphaProofHidden, screen)
	}
}
