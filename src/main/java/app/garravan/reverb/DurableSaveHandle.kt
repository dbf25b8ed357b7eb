/*
 * Pairs a save id with its publication receipt.
 */
package app.garravan.reverb

data class DurableSaveHandle(
    val id: String,
    val publication: DurableSavePublicationReceipt
)
