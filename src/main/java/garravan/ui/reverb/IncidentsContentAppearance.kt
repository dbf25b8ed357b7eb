/*
 * Groups the incident card appearance with the empty-state title style and the page backdrops of
 * the incidents content.
 */
package garravan.ui.reverb

import garravan.ui.components.NativeBackdropStyle
import garravan.ui.text.TextStyle

data class IncidentsContentAppearance(
    @JvmField val card: IncidentCardAppearance,
    @JvmField val titleMedium: TextStyle,
    @JvmField val backdrops: NativeBackdropStyle,
)
