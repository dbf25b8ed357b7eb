/*
 * Records a rejected saved UI entry: key, optional slot and reason.
 */
package app.garravan.reverb

data class LegacySavedUiRejection(
    val key: String,
    val slot: Int?,
    val reason: String,
)
