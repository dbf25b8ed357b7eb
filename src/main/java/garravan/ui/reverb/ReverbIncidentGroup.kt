/*
 * Holds one key and message together with their incident occurrences.
 */
package garravan.ui.reverb

import app.garravan.reverb.IncidentPresentation

internal data class ReverbIncidentGroup(
    val key: String,
    val message: String,
    val occurrences: List<IncidentPresentation>,
)
