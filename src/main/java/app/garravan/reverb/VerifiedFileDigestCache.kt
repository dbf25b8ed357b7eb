/*
 * Holds up to 128 file fingerprints by absolute path and hands one back only while the file still
 * passes identity and size checks. remember admits a private copy, and current re-verifies that
 * copy and evicts it on mismatch or error. All map access is synchronized on the map itself.
 */
package app.garravan.reverb

import java.io.File
import java.io.FileInputStream

internal object VerifiedFileDigestCache {
    /**
     * Access-ordered, so reads move an entry to the end and the iterator's first entry is the
     * least recently used one.
     */
    private val entries = LinkedHashMap<String, StableOutputFingerprint>(16, 0.75f, true)

    fun current(
        file: File
    ): StableOutputFingerprint? {
        val key = file.absolutePath
        val cached = synchronized(entries) { entries[key] } ?: return null
        // Never null here, because remember refuses fingerprints without a fileKey.
        val identity = requireNotNull(cached.fileKey)
        // A cached digest is only returned while the file still matches its recorded identity and size.
        if (!runCatching { verifiedMatch(file, identity, cached) }.getOrDefault(false)) {
            // Removes only the instance that failed, so an entry that a concurrent remember stored
            // meanwhile survives.
            synchronized(entries) { if (entries[key] === cached) entries.remove(key) }
            return null
        }
        return cached.copy(digest = cached.digest.copy(sha256 = cached.digest.sha256.copyOf()))
    }

    private fun verifiedMatch(
        file: File,
        identity: String,
        cached: StableOutputFingerprint
    ): Boolean {
        val pathIdentity = resolvePathIdentity(file, PathIdentityKind.FILE)
        if (!fileIdentityMatches(identity, pathIdentity)) return false
        // The identity is compared on the path before opening, on the open descriptor, and on the
        // path again after each step, and the channel size must equal the recorded byteCount.
        FileInputStream(file).use { input ->
            val handoffMatches = verifiedFileReadHandoffMatchesExpected(
                expectedIdentity = identity,
                preDescriptorIdentity =
                    pathIdentity,
                descriptorIdentity =
                    resolveFileDescriptorIdentity(input.fd),
                postDescriptorIdentity =
                    resolvePathIdentity(file, PathIdentityKind.FILE)
            )
            if (!handoffMatches) return false
            if (input.channel.size() != cached.digest.byteCount) return false
            if (!fileDescriptorIdentityMatches(
                    identity,
                    resolveFileDescriptorIdentity(input.fd)
                )
            ) return false
            return fileIdentityMatches(
                identity,
                resolvePathIdentity(file, PathIdentityKind.FILE)
            )
        }
    }

    fun remember(file: File, fingerprint: StableOutputFingerprint) {
        val identity = fingerprint.fileKey
        // Only identities with pinned descriptor authority are cached.
        if (identity == null || !deletionClaimIdentityHasPinnedDescriptorAuthority(identity)) {
            return
        }
        val snapshot = fingerprint.copy(
            digest = fingerprint.digest.copy(sha256 = fingerprint.digest.sha256.copyOf())
        )
        synchronized(entries) {
            entries[file.absolutePath] = snapshot
            if (entries.size > 128) {
                val iterator = entries.entries.iterator()
                iterator.next()
                iterator.remove()
            }
        }
    }
}
