/*
 * Isolates the API 29 force-dark call, which HomeClickable makes only on Q or later.
 */
package app.garravan.reverb.nativeui

import android.os.Build
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
internal object HomeClickableForceDark {
    @DoNotInline
    fun disableForceDark(clickable: HomeClickable) {
        clickable.isForceDarkAllowed = false
    }
}
