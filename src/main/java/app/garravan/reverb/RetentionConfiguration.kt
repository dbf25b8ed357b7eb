/*
 * Holds the retention mode and the time and size limits for one-shot and looping recordings.
 */
package app.garravan.reverb

data class RetentionConfiguration(
    val mode: RetentionMode,
    val oneShotSeconds: Long,
    val oneShotSizeBytes: Long,
    val loopingSeconds: Long,
    val loopingSizeBytes: Long
)
