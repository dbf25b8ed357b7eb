/*
 * Describes one stored object by its name, identity, payload offset and length in bytes, checksum,
 * and the identities of its source path, source directory and store directory, all printed by
 * toString.
 */
package app.garravan.reverb

data class DurablePcmPinsObjectProof(
    val name: String,
    val identity: String,
    val payloadOffset: Long,
    val payloadBytes: Long,
    val checksum: Int,
    val sourcePath: String,
    val sourceDirectoryIdentity: String,
    val storeDirectoryIdentity: String,
) {
    override fun toString(): String =
        "ObjectProof(name=" + name + ", identity=" + identity + ", payloadOffset=" + payloadOffset +
            ", payloadBytes=" + payloadBytes + ", checksum=" + checksum + ", sourcePath=" + sourcePath +
            ", sourceDirectoryIdentity=" + sourceDirectoryIdentity +
            ", storeDirectoryIdentity=" + storeDirectoryIdentity + ")"
}
