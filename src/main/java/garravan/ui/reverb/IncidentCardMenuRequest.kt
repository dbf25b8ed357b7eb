/*
 * Carries what an incident card's menu needs: anchor, origin, delete permission, and copy and
 * delete callbacks.
 */
package garravan.ui.reverb

import garravan.ui.components.NativeMenuOrigin

data class IncidentCardMenuRequest(
    val identity: ViewportToken,
    val anchor: ReverbIncidentCardView,
    val canDelete: Boolean,
    val copy: () -> Unit,
    val delete: () -> Unit,
    val origin: NativeMenuOrigin?,
)
