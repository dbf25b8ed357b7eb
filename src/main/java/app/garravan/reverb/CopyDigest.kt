/*
 * Byte count paired with a SHA-256 digest of the copied data.
 */
package app.garravan.reverb

data class CopyDigest(val byteCount: Long, val sha256: ByteArray)

/** Two digests match when they count the same bytes and their SHA-256 values are equal. */
fun copyDigestMatches(expected: CopyDigest, actual: CopyDigest): Boolean =
    expected.byteCount == actual.byteCount && expected.sha256.contentEquals(actual.sha256)

@JvmName("copyDigestMatchesReceiver")
fun CopyDigest.copyDigestMatches(actual: CopyDigest): Boolean = copyDigestMatches(this, actual)
