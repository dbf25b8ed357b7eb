package app.garravan.reverb.nativeui

import android.content.Context

import app.garravan.reverb.IncidentHistoryController

/**
 * Builds card actions that forward acknowledge and delete to the controller; permission changes
 * are written to storage obtained from the given context.
 */
fun incidentContentActions(
    context: Context,
    controller: IncidentHistoryController,
) = IncidentCardActions(
    onAcknowledgedChanged = controller::toggleAcknowledged,
    onDelete = controller::delete,
    onPermissionChanged = { granted ->
        AppNotificationPermission.setGranted(
            storage = AppNotificationPermission.requestStorage(context),
            granted = granted,
        )
    },
)
