/*
 * Groups the card appearance with the large and medium title text styles.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.TextStyle

data class IncidentsContentAppearance(
    val card: IncidentCardAppearance,
    val titleLarge: TextStyle,
    val titleMedium: TextStyle,
)
