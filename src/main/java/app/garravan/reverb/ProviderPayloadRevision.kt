/*
 * One version of a provider file's contents, from fstat: device, inode, size and change time.
 * A cached digest is tied to it, so any change to the file gives another revision.
 */
package app.garravan.reverb

data class ProviderPayloadRevision(
    val device: Long,
    val inode: Long,
    val sizeBytes: Long,
    val changedAtSeconds: Long,
    val changedAtNanos: Long,
)
