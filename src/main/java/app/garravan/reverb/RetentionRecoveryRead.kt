/*
 * Holds a retention read's state, any configuration found, and whether it matches the publication.
 */
package app.garravan.reverb

internal data class RetentionRecoveryRead(
    val state: RetentionRecoveryReadState,
    val configuration: RetentionConfiguration?,
    val matchesPublication: Boolean
)
