/*
 * Disallows force dark on a ReverbIndeterminateLinearProgressView via setForceDarkAllowed, which
 * requires API 29, so callers must check the SDK level first.
 */
package app.garravan.reverb

import android.os.Build
import androidx.annotation.RequiresApi
import app.garravan.reverb.nativeui.ReverbIndeterminateLinearProgressView

internal object NativeSourceFocusPolicyApiModelOutline1 {
    @RequiresApi(Build.VERSION_CODES.Q)
    fun m(view: ReverbIndeterminateLinearProgressView) {
        return view.setForceDarkAllowed(false)
    }
}
