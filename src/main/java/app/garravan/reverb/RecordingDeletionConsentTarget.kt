/*
 * Pairs a recording with its pending-deletion fingerprint and an optional legacy IntentSender.
 */
package app.garravan.reverb

import android.content.IntentSender

data class RecordingDeletionConsentTarget(
    val recording: RecordingEntity,
    val fingerprint: PendingDeletionIntent,
    val legacySender: IntentSender?,
)
