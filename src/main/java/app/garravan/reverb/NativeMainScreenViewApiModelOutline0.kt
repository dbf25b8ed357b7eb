/*
 * Wraps three platform calls as inline helpers that all share the name m: two switch off
 * force-dark on a view, and one sets tappable-element insets on a WindowInsets builder.
 */
package app.garravan.reverb

import android.graphics.Insets
import android.view.WindowInsets
import app.garravan.reverb.nativeui.ReverbHomeScaffoldView

internal object NativeMainScreenViewApiModelOutline0 {
    @Suppress("NOTHING_TO_INLINE")
    inline fun m(view: app.garravan.reverb.nativeui.ReverbHomeScaffoldView) = view.setForceDarkAllowed(false)

    @Suppress("NOTHING_TO_INLINE")
    inline fun m(builder: WindowInsets.Builder, insets: Insets) = builder.setTappableElementInsets(insets)

    @Suppress("NOTHING_TO_INLINE")
    inline fun m(view: NativeMainScreenView) = view.setForceDarkAllowed(false)
}
