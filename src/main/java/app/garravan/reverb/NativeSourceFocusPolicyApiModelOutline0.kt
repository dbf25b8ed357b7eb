/*
 * Disallows force dark on a ReverbIncidentsContentView through the API-29-only
 * setForceDarkAllowed, so callers must check the SDK level.
 */
package app.garravan.reverb

import android.os.Build
import androidx.annotation.RequiresApi
import app.garravan.reverb.nativeui.ReverbIncidentsContentView

internal object NativeSourceFocusPolicyApiModelOutline0 {
    @RequiresApi(Build.VERSION_CODES.Q)
    fun m(view: ReverbIncidentsContentView) {
        return view.setForceDarkAllowed(false)
    }
}
