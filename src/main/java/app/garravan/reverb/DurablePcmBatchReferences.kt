/*
 * Serializes a job's PCM object proofs into a checksummed binary batch, parses such batches back
 * with strict validation, and reads batch files from disk. encode writes magic, version, job id,
 * count and one record per proof; decode checks the trailing CRC32, the header and every record,
 * and rejects duplicates and trailing bytes. read checks the file's identity before and after
 * reading and confirms every proof belongs to the batch's own store. Decoded maps go into one
 * shared access-ordered cache, bounded by file count and by total proofs.
 */
package app.garravan.reverb

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import java.util.zip.CRC32

internal object DurablePcmBatchReferences {
    /**
     * Upper bound on proofs per batch, enforced by both encode and decode.
     */
    internal const val MAX_REFERENCES = 16_384
    /**
     * Largest batch size in bytes that decode and read accept.
     */
    private const val MAX_BYTES = 8 * 1024 * 1024
    private const val MAGIC = 0x52565052
    private const val VERSION = 1
    private const val MAX_CACHED_FILES = 128
    private const val MAX_CACHED_REFERENCES = 32_768
    private val pinName = Regex("""pcm-[0-9]{1,5}""")
    /**
     * Access-ordered and keyed by absolute batch path, so iteration starts at the least recently
     * read entry, which eviction drops first.
     */
    private val cache = LinkedHashMap<String, Cached>(16, .75f, true)
    /**
     * Running total of proofs across all cached entries, kept in step with every insert, replace
     * and eviction.
     */
    private var cachedObjects = 0

    /**
     * Records are written in list order. Validation and duplicate checks run while writing, so a
     * bad or repeated proof aborts with an exception.
     */
    internal fun encode(jobId: String, proofs: List<DurablePcmPins.ObjectProof>): ByteArray? {
        requireJobId(jobId)
        require(proofs.isNotEmpty() && proofs.size <= MAX_REFERENCES) { "Invalid PCM reference count" }
        return DurableSaveManifestBuffer(1).also {
            DataOutputStream(it).use { out ->
                out.writeInt(MAGIC)
                out.writeInt(VERSION)
                out.writeUTF(jobId)
                out.writeInt(proofs.size)
                val sources = HashSet<String>()
                val names = HashSet<String>()
                proofs.forEach {
                    validate(it)
                    val name = it.name
                    val source = it.sourcePath
                    if (!(sources.add(source) && names.add(name))) throw IOException("Duplicate PCM reference")
                    out.writeUTF(name)
                    out.writeUTF(it.identity)
                    out.writeLong(it.payloadOffset)
                    out.writeLong(it.payloadBytes)
                    out.writeInt(it.checksum)
                    out.writeUTF(source)
                    out.writeUTF(it.sourceDirectoryIdentity)
                    out.writeUTF(it.storeDirectoryIdentity)
                }
            }
        }.finishWithChecksum()
    }

    /**
     * Returns proofs keyed by source path in file order. The last 8 bytes hold the stored checksum
     * as a long, so they are left out of both the CRC32 and the body stream.
     */
    internal fun decode(bytes: ByteArray, jobId: String): Map<String, DurablePcmPins.ObjectProof> {
        requireJobId(jobId)
        require(bytes.size in 24..MAX_BYTES) { "Invalid PCM reference batch size" }
        val stored = DataInputStream(ByteArrayInputStream(bytes, bytes.size - 8, 8)).readLong()
        val checksum = CRC32().apply { update(bytes, 0, bytes.size - 8) }.value
        require(stored == checksum) { "PCM reference checksum mismatch" }
        return DataInputStream(ByteArrayInputStream(bytes, 0, bytes.size - 8)).use { input ->
            if (!(input.readInt() == MAGIC && input.readInt() == VERSION && input.readUTF() == jobId)) {
                throw IOException("PCM reference batch identity mismatch")
            }
            val count = input.readInt()
            if (count !in 1..MAX_REFERENCES) throw IOException("Invalid PCM reference count")
            val decoded = LinkedHashMap<String, DurablePcmPins.ObjectProof>()
            val names = HashSet<String>()
            repeat(count) {
                val name = input.readUTF()
                val identity = input.readUTF()
                val offset = input.readLong()
                val objectBytes = input.readLong()
                val objectChecksum = input.readInt()
                val sourcePath = input.readUTF()
                val sourceDirectory = input.readUTF()
                val storeDirectory = input.readUTF()
                val proof = DurablePcmPins.ObjectProof(
                    name, identity, offset, objectBytes, objectChecksum, sourcePath,
                    sourceDirectory, storeDirectory
                )
                validate(proof)
                if (!(decoded.put(sourcePath, proof) == null && names.add(name))) {
                    throw IOException("Duplicate PCM reference")
                }
            }
            // Bytes left after the declared number of records mean the count and the body
            // disagree, so the batch is rejected.
            if (input.read() != -1) throw IOException("Trailing PCM reference bytes")
            decoded
        }
    }

    /**
     * The job id is validated first, and a canonical UUID holds no path separators, so the file
     * always lands directly in the directory.
     */
    internal fun file(directory: File, jobId: String): File {
        requireJobId(jobId)
        return File(directory, "$PREFIX$jobId")
    }

    /**
     * True for "batch-" followed by a canonical job id; a failed id check yields false instead of
     * throwing.
     */
    internal fun isBatchName(name: String) = name.startsWith(PREFIX) &&
        runCatching { requireJobId(name.removePrefix(PREFIX)) }.isSuccess

    internal fun read(
        target: File,
        identity: (String, FileDescriptor) -> Boolean,
        allowCache: Boolean
    ): Map<String, DurablePcmPins.ObjectProof> {
        // A .pending suffix is dropped before the name check, so a staged batch decodes under the
        // same job id as its final name.
        val pendingName = target.name.removeSuffix(".pending")
        require(isBatchName(pendingName)) { "Invalid PCM batch name" }
        val descriptorIdentity = resolvePathIdentity(target, PathIdentityKind.FILE)
            ?.takeIf { it.isNotBlank() }
        requireNotNull(descriptorIdentity) { "PCM reference batch unavailable" }
        return RandomAccessFile(target, "r").use { file ->
            val size = file.length()
            // The caller's identity callback must accept the open descriptor before any bytes are
            // read.
            if (!(size in 24..MAX_BYTES && identity(descriptorIdentity, file.fd))) {
                throw IOException("PCM reference batch descriptor changed")
            }
            // A cached decode is reused only for an unchanged stat identity and size.
            val cachedObject = cache[target.absolutePath]
                ?.takeIf {
                    allowCache && descriptorIdentity.startsWith("stat:") &&
                        it.identity == descriptorIdentity && it.size == size
                }
            // On a cache miss the whole file is read into memory; the size fits an Int because it
            // was bounded by MAX_BYTES above.
            val cached = cachedObject?.proofs ?: run {
                val bytes = ByteArray(size.toInt())
                file.readFully(bytes)
                decode(bytes, pendingName.removePrefix(PREFIX))
            }
            // Resolving the path identity again and rerunning the callback after the read catches
            // a file that was replaced or altered between open and read.
            if (!(
                    fileIdentityMatches(
                        descriptorIdentity,
                        resolvePathIdentity(target, PathIdentityKind.FILE)
                    ) && identity(descriptorIdentity, file.fd)
                    )
            ) {
                throw IOException("PCM reference batch changed during read")
            }
            // Each proof's source path must sit two levels below the same directory as this batch.
            // Cache hits skip this check because the map was checked when it was stored.
            val expectedStore = target.parentFile.parentFile
            if (cachedObject == null) {
                cached.values.forEach { proof ->
                    if (File(proof.sourcePath).parentFile.parentFile != expectedStore) {
                        throw IOException("PCM reference batch belongs to another store")
                    }
                }
            }
            if (cachedObject == null && descriptorIdentity.startsWith("stat:") && allowCache) {
                // Any older entry for this path is removed first, so its proofs leave the running
                // total before the new count is added.
                cache.remove(target.absolutePath)?.let { cachedObjects -= it.proofs.size }
                cache[target.absolutePath] = Cached(descriptorIdentity, size, cached)
                cachedObjects += cached.size
                // Evict least recently used batches until both limits hold.
                while (cache.size > MAX_CACHED_FILES || cachedObjects > MAX_CACHED_REFERENCES) {
                    // With 128 files cached, adding a 129th evicts one entry; a 16,384-proof batch
                    // may also push out several smaller ones to keep the total at or below 32,768.
                    val oldest = cache.entries.iterator()
                    cachedObjects -= oldest.next().value.proofs.size
                    oldest.remove()
                }
            }
            cached
        }
    }

    /**
     * Only the canonical lowercase form passes: the parse-and-print round trip must reproduce the
     * input exactly, so an uppercase id fails because toString prints lowercase.
     */
    private fun requireJobId(jobId: String) {
        require(runCatching { UUID.fromString(jobId).toString() }.getOrNull() == jobId) {
            "Invalid PCM reference owner"
        }
    }

    private fun validate(proof: DurablePcmPins.ObjectProof) {
        DurablePcmPins.checkedSourcePath(proof.sourcePath)
        // Names look like pcm-7 or pcm-12345; the identity needs the stat: prefix and at most 512
        // characters. The last bound keeps payloadOffset + payloadBytes from overflowing a Long.
        require(
            pinName.matches(proof.name) && proof.identity.startsWith("stat:") &&
                proof.identity.length <= 512 &&
                proof.sourceDirectoryIdentity.isNotBlank() &&
                proof.storeDirectoryIdentity.isNotBlank() &&
                proof.sourceDirectoryIdentity.length <= 512 &&
                proof.storeDirectoryIdentity.length <= 512 &&
                proof.payloadOffset >= 0 && proof.payloadBytes > 0 &&
                proof.payloadOffset <= Long.MAX_VALUE - proof.payloadBytes
        ) { "Invalid PCM batch proof" }
    }

    private const val PREFIX = "batch-"

    /**
     * Holds the stat identity and size that must match before reuse, plus the decoded map.
     */
    private data class Cached(
        val identity: String,
        val size: Long,
        val proofs: Map<String, DurablePcmPins.ObjectProof>
    )
}
