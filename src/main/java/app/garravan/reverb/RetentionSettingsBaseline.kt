/*
 * Pairs a required rollback retention configuration with an optional matching configuration.
 */
package app.garravan.reverb

data class RetentionSettingsBaseline(
    val rollbackConfiguration: RetentionConfiguration,
    val matchingConfiguration: RetentionConfiguration?
)
