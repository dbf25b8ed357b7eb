/*
 * Groups consent targets under a token that defaults to a fresh random UUID for each instance.
 */
package app.garravan.reverb

import java.util.UUID

data class RecordingDeletionConsentRequest(
    val targets: List<RecordingDeletionConsentTarget>,
    val token: String = UUID.randomUUID().toString(),
    val rename: RecordingRenameConsentWork? = null,
    val promptReceipts: List<RecordingDeletionPlanningReceipt>? = null,
)
