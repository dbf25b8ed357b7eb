package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragPointerChange

import android.view.View

import app.garravan.reverb.NativeWindowScrollAccessibilityEvents

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout

internal class NativeActionSheetContentContext(
	val inputRoot: SheetRoot,
	var environment: ReverbViewEnvironment,
	val runtime: NativeAboutWindowRuntime,
	val nestedScroll: NativeActionSheetNestedScroll,
	val pointer: SheetPointerOwner,
	val interestedParent: (NativeDragPointerChange) -> Boolean,
	val accessibility: NativeActionSheetAccessibility,
	val scrollEvents: NativeWindowScrollAccessibilityEvents,
) {
	/**
	 * Views smaller than the minimum touch target are hit-tested against that size; the size is
	 * computed once per call from the current environment density. A hit layout built here is
	 * enabled while the sheet's pointer owner has a root.
	 */
	fun hit(
		view: View,
		nodes: List<NativeViewPhasePointerNode>,
		children: () -> List<NativeViewPointerHitLayout> = { emptyList() },
		contains: ((Offset) -> Boolean)? = null,
	): NativeActionSheetHitLayout {
		// Minimum touch target, 48 density-scaled units on each side.
		val minTouchSize = Size(environment.textDensity.density * 48f, environment.textDensity.density * 48f)
		return NativeActionSheetHitLayout(view, pointer.geometry, { pointer.root != null }, nodes, children, contains, minTouchSize)
	}
}
