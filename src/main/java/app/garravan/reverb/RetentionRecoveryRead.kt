/*
 * Holds a retention read's state, any configuration found, and whether it matches the publication.
 */
package app.garravan.reverb

internal data class RetentionRecoveryRead(
    @JvmField val state: RetentionRecoveryReadState,
    @JvmField val configuration: RetentionConfiguration?,
    val matchesPublication: Boolean
)
