/*
 * Deletes one incident from the store and reports any failure as an error message to the user
 * instead of throwing.
 */
package app.garravan.reverb

import android.content.Context

internal fun deleteIncidentInBackground(context: Context, incident: RecordingIncident) {
    try {
        RecordingIncidentStore.deleteIncident(context, incident)
    } catch (_: Exception) {
        // Posting the message can also fail, and runCatching keeps that failure from escaping.
        runCatching {
            AppFeedbackCenter.post(
                context.getString(R.string.incident_update_failed),
                FeedbackTone.ERROR,
            )
        }
    }
}
