package app.garravan.reverb.nativeui

import android.view.View

import app.garravan.reverb.NativeWindowScrollAccessibilityEvents

import garravan.ui.geometry.Size

class NativeActionSheetContentContext(
	val inputRoot: SheetRoot,
	var environment: ReverbViewEnvironment,
	val runtime: NativeAboutWindowRuntime,
	val nestedScroll: NativeActionSheetNestedScroll,
	val pointer: SheetPointerOwner,
	val interestedParent: ReverbActionSheetDialogContentContext,
	val accessibility: NativeActionSheetAccessibility,
	val scrollEvents: NativeWindowScrollAccessibilityEvents,
) {
	/**
	 * Rows smaller than minTouchSize are measured against that size; the size is computed once per
	 * call from the current environment density.
	 */
	fun hit(
		view: View,
		rows: List<NativeHitRowDescriptor>,
		extraRows: () -> List<NativeHitRowDescriptor> = { emptyList() },
		// Minimum touch target, 48 density-scaled units on each side.
		minTouchSize: Size = Size(environment.textDensity.density * 48f, environment.textDensity.density * 48f),
		onHit: (Int) -> Unit = {},
	): NativeActionSheetHitLayout =
		NativeActionSheetHitLayout(view, pointer.geometry, { minTouchSize }, rows, extraRows, onHit)
}
