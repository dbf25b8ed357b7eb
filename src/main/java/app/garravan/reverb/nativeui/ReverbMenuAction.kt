/*
 * Immutable data for one menu entry: its label, icon, colour ints, enabled flag and click handler.
 */
package app.garravan.reverb.nativeui

import androidx.annotation.ColorInt

internal data class ReverbMenuAction(
    val label: String,
    val icon: ReverbIcon,
    @param:ColorInt val textColor: Int,
    @param:ColorInt val iconColor: Int,
    val enabled: Boolean,
    val onClick: () -> Unit
)
