/*
 * A pointer root that sits inside another root's hit tree. It maps positions and starts gestures
 * through geometry and hit tests through ownedLayout; a parent binding begins geometry from its
 * own window offset and then hit tests into ownedLayout.
 */
package garravan.ui.input.phase

import android.content.Context
import android.view.View

abstract class NativeNestedPointerRoot(
    context: Context,
    @JvmField val geometry: NativeWindowPointerCoordinates,
    @JvmField val ownedLayout: NativeViewPointerHitLayout,
) : PhasePointerRoot(
    context,
    { geometry.rootToScreen(it) },
    { geometry.coordinates(it as View) },
    ownedLayout,
    { geometry.begin(it) },
    false,
)
