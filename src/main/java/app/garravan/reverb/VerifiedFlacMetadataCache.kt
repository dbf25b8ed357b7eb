/*
 * Caches parsed FLAC info for up to 128 payloads, keyed by byte count and SHA-256. It copies the
 * md5 array both on the way in and on the way out, so callers never share it with the cache.
 */
package app.garravan.reverb

internal object VerifiedFlacMetadataCache {
    private val entries = LinkedHashMap<String, FlacInfo>(16, 0.75f, true)

    fun get(digest: CopyDigest): FlacInfo? {
        val key = key(digest) ?: return null
        return synchronized(entries) {
            entries[key]?.let { it.copy(md5 = it.md5.copyOf()) }
        }
    }

    fun remember(digest: CopyDigest, info: FlacInfo) {
        val key = key(digest) ?: return
        synchronized(entries) {
            entries[key] = info.copy(md5 = info.md5.copyOf())
            if (entries.size > 128) {
                val iterator = entries.entries.iterator()
                iterator.next()
                iterator.remove()
            }
        }
    }

    private fun key(digest: CopyDigest): String? {
        // Empty payloads and hashes that are not 32 bytes get no key, so they are neither cached
        // nor found.
        if (digest.byteCount <= 0L || digest.sha256.size != 32) return null
        return "${digest.byteCount}:${digest.sha256.toHexString()}"
    }
}
