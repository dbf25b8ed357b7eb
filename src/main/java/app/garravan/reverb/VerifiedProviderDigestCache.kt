/*
 * Remembers digests of non-file provider payloads by storage, id, provider identity and revision.
 * It keeps at most 128 entries and evicts the least recently used, and both methods lock the
 * object.
 */
package app.garravan.reverb

internal object VerifiedProviderDigestCache {
    data class Key(
        val storage: RecordingStorageType,
        val id: String,
        val identity: String,
        val revision: ProviderPayloadRevision
    )

    private val entries = LinkedHashMap<Key, CopyDigest>(16, 0.75f, true)

    @Synchronized
    fun read(
        storage: RecordingStorageType,
        id: String,
        identity: String,
        revision: ProviderPayloadRevision?
    ): CopyDigest? {
        /**
         * Without a revision nothing can match, since remember never stores an entry that lacks
         * one.
         */
        if (revision == null) return null
        return entries[Key(storage, id, identity, revision)]?.let {
            CopyDigest(it.byteCount, it.sha256.copyOf())
        }
    }

    @Synchronized
    fun remember(
        storage: RecordingStorageType,
        id: String,
        fingerprint: StableOutputFingerprint,
        revision: ProviderPayloadRevision?
    ) {
        // A digest is stored only for a known revision, a non-blank provider identity and non-FILE
        // storage. Its byte count must also equal the revision's sizeBytes, and its hash must be
        // 32 bytes.
        if (revision == null) return
        val identity = fingerprint.providerIdentity?.takeIf(String::isNotBlank) ?: return
        if (storage == RecordingStorageType.FILE) return
        val digest = fingerprint.digest
        if (digest.byteCount != revision.sizeBytes || digest.sha256.size != 32) return
        entries[Key(storage, id, identity, revision)] =
            CopyDigest(fingerprint.digest.byteCount, fingerprint.digest.sha256.copyOf())
        while (entries.size > 128) entries.remove(entries.keys.first())
    }
}
