/*
 * Pins the PCM a durable save reads, so the save survives the buffer moving on and the process
 * dying. link hard-links every chunk file of a frozen range into the save's journal directory as
 * pcm-N (copying when the file system has no hard links) and records, per object, the identity
 * of the pinned file (its device and inode, which appends to a still open chunk leave alone) and
 * the payload size and CRC32 the range was frozen with. verify checks a
 * pinned object against its proof before the save reads it. Pins of one job are changed only
 * under mutationLock.
 */
package app.garravan.reverb

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32

object DurablePcmPins {
    @JvmField
    val mutationLock = Any()

    /** Batch markers whose publication is in progress, by absolute path. */
    @JvmField
    val livePublications = ConcurrentHashMap<String, DurablePcmPinsLivePublication>()

    /** The current version of a torn batch marker, or null when it is gone. */
    fun tornBatchRevision(marker: File): DurablePcmPinsTornBatchRevision? = try {
        val stat = android.system.Os.stat(marker.path)
        DurablePcmPinsTornBatchRevision(stat.st_dev, stat.st_ino, stat.st_size, stat.st_ctim.tv_sec, stat.st_ctim.tv_nsec)
    } catch (missing: android.system.ErrnoException) {
        null
    }

    /**
     * Describes one stored object by its name, identity, payload offset and length in bytes, checksum,
     * and the identities of its source path, source directory and store directory, all printed by
     * toString.
     */
    data class ObjectProof(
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

    /** Pairs a frozen PCM range with a list of object proofs. */
    data class Snapshot(val range: FrozenPcmRange, val objects: List<ObjectProof>) {
        override fun toString(): String = "Snapshot(range=" + range + ", objects=" + objects + ")"
    }

    /** Checks that path names a chunk file by an absolute, normalized path, and returns it. */
    fun checkedSourcePath(path: String): String {
        val file = File(path)
        require(file.isAbsolute && file.normalize().path == path && file.name.isNotEmpty()) { "Invalid PCM source path" }
        return path
    }

    /**
     * Pins every chunk of range into directory, hands the snapshot to onPinned (which persists a
     * record naming the pins) and returns it. Pins made before a failure are removed again.
     */
    fun link(directory: File, range: FrozenPcmRange, onPinned: (Snapshot) -> Unit): Snapshot = synchronized(mutationLock) {
        val directoryIdentity = resolvePathIdentity(directory, PathIdentityKind.DIRECTORY)
            ?: throw IOException("Save journal directory is unavailable")
        val pinned = LinkedHashMap<Long, Pair<File, ObjectProof>>()
        try {
            for (segment in range.segments) {
                val record = segment.record
                if (record.id in pinned) continue
                val source = record.file.absoluteFile
                val target = File(directory, "pcm-${pinned.size}")
                try {
                    Files.createLink(target.toPath(), source.toPath())
                } catch (unsupported: UnsupportedOperationException) {
                    source.copyTo(target)
                } catch (refused: IOException) {
                    source.copyTo(target)
                }
                val identity = objectKey(target) ?: throw IOException("Pinned PCM is unavailable")
                pinned[record.id] = target to ObjectProof(
                    target.name,
                    "stat:$identity",
                    segment.payloadOffsetBytes,
                    segment.payloadBytesAtAcquire,
                    segment.payloadChecksumAtAcquire,
                    checkedSourcePath(source.path),
                    resolvePathIdentity(requireNotNull(source.parentFile), PathIdentityKind.DIRECTORY).orEmpty(),
                    directoryIdentity,
                )
            }
            val rebased = range.copy(
                segments = range.segments.map { segment ->
                    segment.copy(record = segment.record.copy(file = pinned.getValue(segment.record.id).first))
                },
            )
            Snapshot(rebased, pinned.values.map { it.second }).also(onPinned)
        } catch (failure: Throwable) {
            pinned.values.forEach { (file, _) -> file.delete() }
            throw failure
        }
    }

    /** Throws unless the object proof names in directory is the pinned file with its frozen payload. */
    fun verify(directory: File, proof: ObjectProof, scratch: ByteArray) {
        val file = File(directory, proof.name)
        if ("stat:" + objectKey(file) != proof.identity) {
            throw IOException("Pinned PCM ${proof.name} changed")
        }
        val crc = CRC32()
        RandomAccessFile(file, "r").use { input ->
            if (input.length() < proof.payloadOffset + proof.payloadBytes) throw IOException("Pinned PCM ${proof.name} is truncated")
            input.seek(proof.payloadOffset)
            var remaining = proof.payloadBytes
            while (remaining > 0L) {
                val read = input.read(scratch, 0, minOf(scratch.size.toLong(), remaining).toInt())
                if (read < 0) throw IOException("Pinned PCM ${proof.name} ended early")
                crc.update(scratch, 0, read)
                remaining -= read
            }
        }
        if (crc.value.toInt() != proof.checksum) throw IOException("Pinned PCM ${proof.name} does not match its proof")
    }

    private fun objectKey(file: File): String? = runCatching {
        Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes::class.java, java.nio.file.LinkOption.NOFOLLOW_LINKS)
            .takeIf { it.isRegularFile }?.fileKey()?.toString()
    }.getOrNull()
}
