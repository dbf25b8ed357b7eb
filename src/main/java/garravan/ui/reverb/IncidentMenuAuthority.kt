/*
 * Tells an incident card which row its menu and primary action act on, from the incidents content
 * view: the row's current occurrence while the list still holds it, and otherwise, only where an
 * unavailable row is allowed (delete), the row as given.
 */
package garravan.ui.reverb

import app.garravan.reverb.IncidentPresentation

class IncidentMenuAuthority internal constructor(internal val content: ReverbIncidentsContentView) {
    fun menuTarget(row: IncidentPresentation, allowUnavailable: Boolean): IncidentPresentation? =
        content.currentOccurrence(row) ?: row.takeIf { allowUnavailable }
}
