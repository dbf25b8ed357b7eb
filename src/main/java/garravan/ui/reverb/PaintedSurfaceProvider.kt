/*
 * A callback on the painted text surface of a view: either invalidates the ink over it or samples
 * the surface behind it as a packed Long.
 */
package garravan.ui.reverb

import android.view.View

typealias PaintedSurfaceProvider = (View) -> Any?
