/*
 * Stores an unexpected-error description in the incident store; runCatching discards any failure
 * without reporting it.
 */
package app.garravan.reverb

import android.content.Context

private fun recordUnexpectedErrorInBackground(context: Context, description: String) {
    runCatching {
        RecordingIncidentStore.recordUnexpectedErrorDescription(context, description)
    }
}
