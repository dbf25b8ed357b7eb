/*
 * Platform calls for text views that need API 29.
 */
package garravan.ui.text

import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.Q)
object ParagraphApi {
    /** Keeps force dark from recolouring the view's own drawing. */
    @JvmStatic
    fun configure(view: View) {
        view.isForceDarkAllowed = false
    }
}
