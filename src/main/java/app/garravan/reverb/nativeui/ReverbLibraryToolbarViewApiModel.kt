/*
 * Wraps the API 29 call that opts the toolbar out of system force-dark rendering.
 */
package app.garravan.reverb.nativeui

import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
internal object ReverbLibraryToolbarViewApiModel {

    fun disallowForceDark(view: ReverbLibraryToolbarView) {
        view.setForceDarkAllowed(false)
    }
}
