/*
 * Pairs a save id with its publication receipt.
 */
package app.garravan.reverb

internal data class DurableSaveHandle(
    val id: String,
    val publication: DurableSavePublicationReceipt
)
