/*
 * Stops the system's forced dark mode from recoloring the About root.
 */
package app.garravan.reverb.nativeui

import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
internal object ReverbAboutForceDark {
    fun disallow(root: AboutWindowRoot) {
        root.isForceDarkAllowed = false
    }
}
