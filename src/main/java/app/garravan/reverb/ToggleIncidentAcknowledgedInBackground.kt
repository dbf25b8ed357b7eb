/*
 * Flips an incident's acknowledged state in the store and turns any Exception into an error
 * message to the user instead of throwing.
 */
package app.garravan.reverb

import android.content.Context

internal fun toggleIncidentAcknowledgedInBackground(context: Context, incident: RecordingIncident) {
    try {
        RecordingIncidentStore.toggleIncidentAcknowledged(context, incident)
    } catch (_: Exception) {
        // runCatching keeps a failure while posting the message from escaping this function.
        runCatching {
            AppFeedbackCenter.post(
                context.getString(R.string.incident_update_failed),
                FeedbackTone.ERROR,
            )
        }
    }
}
