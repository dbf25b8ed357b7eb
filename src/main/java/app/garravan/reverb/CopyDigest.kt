/*
 * Byte count paired with a SHA-256 digest of the copied data.
 */
package app.garravan.reverb

data class CopyDigest(val byteCount: Long, val sha256: ByteArray)
