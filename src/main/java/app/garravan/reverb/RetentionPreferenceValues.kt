/*
 * Holds raw retention preferences as read, with nulls for missing values and flags recording
 * whether the mode and digest keys exist.
 */
package app.garravan.reverb

data class RetentionPreferenceValues(
    val modePresent: Boolean,
    val modeCode: Int?,
    val oneShotSeconds: Long?,
    val oneShotSizeBytes: Long?,
    val loopingSeconds: Long?,
    val loopingSizeBytes: Long?,
    val digestPresent: Boolean,
    val digest: String?
)
