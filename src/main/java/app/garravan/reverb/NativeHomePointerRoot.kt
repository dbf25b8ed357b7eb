/*
 * Base pointer root that routes NativePagerTouchRoot's screen mapping, coordinate lookup and
 * coordinate preparation through one NativeWindowPointerCoordinates, with the given hit layout and
 * no view-scoped pointer modifiers.
 */
package app.garravan.reverb

import android.content.Context
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

abstract class NativeHomePointerRoot(
    context: Context,
    val geometry: NativeWindowPointerCoordinates,
    val ownedLayout: NativeViewPointerHitLayout,
) : NativePagerTouchRoot(
    context = context,
    rootToScreen = { geometry.rootToScreen(it) },
    coordinates = { geometry.coordinates(it) },
    hitLayout = ownedLayout,
    prepareCoordinates = { geometry.begin(it) },
    hasViewScopedPointerModifiers = false,
)
