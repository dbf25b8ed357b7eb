/*
 * What a durable-save recovery scan hands to the service that adopts it: the publication receipts
 * the presentation held when the scan began, the saves the journal yielded (RECOVERING or FAILED),
 * ids the presentation listed before the scan, and the ids the journal and the skipped set vouch
 * for. Adoption compares receipts by identity, so a save republished since the scan is left alone.
 */
package app.garravan.reverb

class RecoveryHandoff(
    val receipts: Map<String, DurableSavePublicationReceipt>,
) {
    val saves = ArrayList<PendingSave>()
    val previousIds = ArrayList<String>()
    var authoritativeIds: Set<String> = emptySet()
}
