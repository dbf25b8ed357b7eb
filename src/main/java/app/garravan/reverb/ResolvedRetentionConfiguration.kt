/*
 * Pairs a retention configuration with the source it was resolved from.
 */
package app.garravan.reverb

internal data class ResolvedRetentionConfiguration(
    val configuration: RetentionConfiguration,
    val source: RetentionConfigurationSource
)
