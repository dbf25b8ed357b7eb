/*
 * View settings of API 29 kept in their own class, so older platforms never load them: a painted
 * view group opts out of automatic force-dark, which would otherwise recolour its painted colours.
 */
package garravan.ui.reverb

import android.view.ViewGroup
import androidx.annotation.RequiresApi

@RequiresApi(29)
internal object PlayerGlyphOutline {
    fun configureViewGroup(group: ViewGroup) {
        group.isForceDarkAllowed = false
    }
}
