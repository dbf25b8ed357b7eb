/*
 * Carries what a card menu needs: the anchor view, the row shown, whether deletion is allowed, and
 * the copy and delete actions.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.IncidentPresentation

data class IncidentCardMenuRequest(
    val identity: IncidentCardMenuIdentity,
    val anchor: ReverbIncidentCardView,
    val row: IncidentPresentation,
    val canDelete: Boolean,
    val copy: () -> Unit,
    val delete: () -> Unit
)
