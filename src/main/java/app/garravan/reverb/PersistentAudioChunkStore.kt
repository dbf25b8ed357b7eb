/*
 * One capture buffer on disk: an ordered ring of PCM chunk files under rootDirectory. Each chunk
 * has a 64-byte header (format, start time, state, and once finalized its payload length and
 * CRC32) followed by raw PCM. append writes into the open chunk, starting a new one when the
 * format changes or the chunk is full; sealing finalizes the open chunk. retainLatestBytes drops
 * the oldest audio beyond a byte budget, whole chunks first and then by trimming the front of the
 * oldest. A RangeLease freezes a time range as segments (chunk, frames, and payload size and CRC
 * at acquire), so later appends cannot change what it reads; a chunk retired while leased is
 * deleted only once its last lease closes. Chunks left open by a crash are finalized on load.
 */
package app.garravan.reverb

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.CRC32

class PersistentAudioChunkStore(val rootDirectory: File) : Closeable {
    class DirectoryAdmission {
        @Volatile
        var ready = false
    }

    enum class ChunkState {
        OPEN,
        FINALIZED,
    }

    /** One chunk file. continuesPrevious is set when it began right where the previous one filled up. */
    data class ChunkRecord(
        val id: Long,
        val file: File,
        val sampleRate: Int,
        val channelCount: Int,
        val sampleFormat: PcmSampleFormat,
        val startedAtMillis: Long,
        val continuesPrevious: Boolean,
    ) {
        val frameBytes: Int get() = channelCount * sampleFormat.bytesPerSample
    }

    /** Frames startFrame until startFrame + frameCount of record's payload, as it was when acquired. */
    data class Segment(
        val record: ChunkRecord,
        val startFrame: Long,
        val frameCount: Long,
        val payloadOffsetBytes: Long,
        val payloadBytesAtAcquire: Long,
        val payloadChecksumAtAcquire: Int,
        val continuesPreviousChunkAtAcquire: Boolean,
        /** Where the segment starts on its lease's timeline; a lease places its segments end to end. */
        val timelineStartSeconds: Double = 0.0,
    ) {
        val timelineEndSeconds: Double get() = timelineStartSeconds + frameCount.toDouble() / record.sampleRate
    }

    fun interface Consumer {
        /** Takes length bytes at offset and returns how many it accepted. */
        fun consume(bytes: ByteArray, offset: Int, length: Int): Int
    }

    data class ReadResult(val sampleBytes: Long, val seconds: Double)

    private class Chunk(val record: ChunkRecord, var payloadBytes: Long, var skipBytes: Long, val crc: CRC32) {
        var state = ChunkState.OPEN
        var output: RandomAccessFile? = null
        var leases = 0
        var retired = false
        val retainedBytes: Long get() = payloadBytes - skipBytes
    }

    /** A frozen range of this store; closing it lets retired chunks it holds be deleted. */
    inner class RangeLease internal constructor(val segments: List<Segment>) : Closeable {
        var closedLease = false
            private set

        val durationSeconds: Double = segments.sumOf { it.frameCount.toDouble() / it.record.sampleRate }

        /** The segment holding seconds on this lease's timeline, searched from from; clamped to the ends. */
        fun segmentIndexAt(seconds: Double, from: Int?): Int {
            var index = (from ?: 0).coerceIn(0, segments.size - 1)
            while (index + 1 < segments.size && segments[index + 1].timelineStartSeconds <= seconds) index++
            return index
        }

        fun maximumChannelCount(): Int = segments.maxOfOrNull { it.record.channelCount } ?: 1

        /** A lease on the part of this range between startSeconds and endSeconds of it. */
        fun childRange(startSeconds: Double, endSeconds: Double): RangeLease? = synchronized(this@PersistentAudioChunkStore) {
            check(!closedLease) { "RangeLease is closed" }
            val slice = slice(segments, startSeconds, endSeconds)
            if (slice.isEmpty()) null else lease(slice)
        }

        /** Streams the range as 16-bit PCM at sampleRate with channelCount channels. */
        fun readNormalized(sampleRate: Int, channelCount: Int, bufferBytes: Int, consumer: Consumer): ReadResult {
            check(!closedLease) { "RangeLease is closed" }
            var written = 0L
            // Each run of one format is converted on its own, since the converter reads one layout.
            var runStart = 0
            while (runStart < segments.size) {
                var runEnd = runStart + 1
                while (runEnd < segments.size && sameFormat(segments[runStart].record, segments[runEnd].record)) runEnd++
                val run = segments.subList(runStart, runEnd)
                val runSeconds = run.sumOf { it.frameCount.toDouble() / it.record.sampleRate }
                val frames = Math.round(runSeconds * sampleRate)
                if (frames > 0L) {
                    written += PcmStreamNormalizer.normalize(
                        run, frames, 0L, channelCount, PcmSampleFormat.PCM_16, bufferBytes, consumer,
                        useContext = false, cleanup = RecordingReadCleanup.Propagate,
                    )
                }
                runStart = runEnd
            }
            return ReadResult(written, written.toDouble() / (channelCount * 2) / sampleRate)
        }

        /** Runs block with the range as a FrozenPcmRange while the lease is known to be open. */
        internal fun <T> withSealedRange(block: (FrozenPcmRange) -> T): T {
            val range = synchronized(this) {
                check(!closedLease) { "RangeLease is closed" }
                val first = segments.firstOrNull()
                val startedAt = if (first == null) 0L else
                    first.record.startedAtMillis + first.startFrame * 1000L / first.record.sampleRate
                FrozenPcmRange(segments, emptyList(), emptyList(), startedAt, startedAt + Math.round(durationSeconds * 1000.0), durationSeconds)
            }
            return block(range)
        }

        override fun close() {
            synchronized(this@PersistentAudioChunkStore) {
                if (closedLease) return
                closedLease = true
                segments.map { it.record.id }.distinct().forEach { id -> chunks[id]?.let(::release) }
            }
        }
    }

    private val chunks = LinkedHashMap<Long, Chunk>()
    private var nextId = 0L

    var closed = false
        private set
    var loaded = false
        private set
    var directoryOwnership: AudioStoreDirectoryOwnership? = null
    var directoryOwner: Closeable? = null
    var directoryAdmission: DirectoryAdmission? = null

    /** Audio bytes currently retained. */
    val payloadBytes: Long
        get() = synchronized(this) { load(); live().sumOf { it.retainedBytes } }

    val chunkCount: Int
        get() = synchronized(this) { load(); live().size }

    @Synchronized
    fun append(bytes: ByteArray, offset: Int, length: Int, sampleRate: Int, channelCount: Int, sampleFormat: PcmSampleFormat) {
        check(!closed)
        load()
        val frameBytes = channelCount * sampleFormat.bytesPerSample
        require(length % frameBytes == 0 && sampleRate > 0)
        var cursor = offset
        while (cursor < offset + length) {
            var open = live().lastOrNull()?.takeIf { it.state == ChunkState.OPEN }
            if (open != null && (!sameFormat(open.record, sampleRate, channelCount, sampleFormat) || open.payloadBytes >= CHUNK_BYTES)) {
                val filled = open.payloadBytes >= CHUNK_BYTES && sameFormat(open.record, sampleRate, channelCount, sampleFormat)
                finalize(open)
                open = openChunk(sampleRate, channelCount, sampleFormat, continuesPrevious = filled)
            }
            if (open == null) open = openChunk(sampleRate, channelCount, sampleFormat, continuesPrevious = false)
            val room = ((CHUNK_BYTES - open.payloadBytes) / frameBytes * frameBytes).toInt().coerceAtLeast(frameBytes)
            val count = minOf(room, offset + length - cursor)
            val output = checkNotNull(open.output)
            output.seek(HEADER_BYTES + open.payloadBytes)
            output.write(bytes, cursor, count)
            open.crc.update(bytes, cursor, count)
            open.payloadBytes += count
            cursor += count
        }
    }

    /** Finalizes the open chunk, so the next append starts a new one. */
    @Synchronized
    fun sealActiveChunks() {
        if (closed) return
        load()
        live().filter { it.state == ChunkState.OPEN }.forEach(::finalize)
    }

    /** Drops the oldest audio until at most capacity bytes remain. */
    @Synchronized
    fun retainLatestBytes(capacity: Long) {
        check(!closed)
        load()
        var excess = live().sumOf { it.retainedBytes } - capacity.coerceAtLeast(0L)
        for (chunk in live()) {
            if (excess <= 0L) break
            if (chunk.retainedBytes <= excess && chunk.state == ChunkState.FINALIZED) {
                excess -= chunk.retainedBytes
                retire(chunk)
            } else {
                // The front of the oldest kept chunk is skipped, in whole frames.
                val frameBytes = chunk.record.frameBytes
                val trim = minOf(excess, chunk.retainedBytes) / frameBytes * frameBytes
                chunk.skipBytes += trim
                writeHeader(chunk)
                excess -= trim
                break
            }
        }
    }

    /** Removes all audio; chunks still leased are deleted when their leases close. */
    @Synchronized
    fun clear() {
        check(!closed)
        load()
        live().forEach { chunk ->
            if (chunk.state == ChunkState.OPEN) finalize(chunk)
            retire(chunk)
        }
    }

    /** Removes the oldest chunk, as clear does; false when none is left. A clear runs chunk by chunk. */
    @Synchronized
    fun clearOldestChunk(): Boolean {
        check(!closed)
        load()
        val chunk = live().firstOrNull() ?: return false
        if (chunk.state == ChunkState.OPEN) finalize(chunk)
        retire(chunk)
        return true
    }

    /**
     * Leases the audio between startSeconds and endSeconds from the oldest retained frame, or null
     * when that range holds no audio. The open chunk is included as far as it is written now.
     */
    @Synchronized
    fun acquireRange(startSeconds: Double, endSeconds: Double): RangeLease? {
        check(!closed)
        load()
        val all = live().mapNotNull { chunk ->
            val frameBytes = chunk.record.frameBytes
            val frames = chunk.retainedBytes / frameBytes
            if (frames <= 0L) return@mapNotNull null
            chunk.output?.fd?.sync()
            Segment(
                chunk.record,
                chunk.skipBytes / frameBytes,
                frames,
                HEADER_BYTES,
                chunk.payloadBytes,
                chunk.crc.value.toInt(),
                chunk.record.continuesPrevious,
            )
        }
        val slice = slice(all, startSeconds, endSeconds)
        return if (slice.isEmpty()) null else lease(slice)
    }

    override fun close() {
        synchronized(this) {
            if (closed) return
            live().filter { it.state == ChunkState.OPEN }.forEach { runCatching { finalize(it) } }
            closed = true
        }
    }

    private fun live() = chunks.values.filter { !it.retired }

    private fun lease(segments: List<Segment>): RangeLease {
        segments.map { it.record.id }.distinct().forEach { id -> chunks[id]?.let { it.leases++ } }
        var start = 0.0
        return RangeLease(segments.map { segment -> segment.copy(timelineStartSeconds = start).also { start = it.timelineEndSeconds } })
    }

    private fun release(chunk: Chunk) {
        chunk.leases--
        if (chunk.retired && chunk.leases <= 0) {
            chunk.record.file.delete()
            chunks.remove(chunk.record.id)
        }
    }

    private fun retire(chunk: Chunk) {
        chunk.retired = true
        if (chunk.leases <= 0) {
            chunk.record.file.delete()
            chunks.remove(chunk.record.id)
        }
    }

    private fun openChunk(sampleRate: Int, channelCount: Int, sampleFormat: PcmSampleFormat, continuesPrevious: Boolean): Chunk {
        rootDirectory.mkdirs()
        val id = nextId++
        val record = ChunkRecord(
            id, File(rootDirectory, "chunk-$id.pcm"), sampleRate, channelCount, sampleFormat,
            System.currentTimeMillis(), continuesPrevious,
        )
        val chunk = Chunk(record, 0L, 0L, CRC32())
        chunk.output = RandomAccessFile(record.file, "rw")
        writeHeader(chunk)
        chunks[id] = chunk
        return chunk
    }

    private fun finalize(chunk: Chunk) {
        chunk.state = ChunkState.FINALIZED
        writeHeader(chunk)
        chunk.output?.let { output ->
            output.fd.sync()
            output.close()
        }
        chunk.output = null
    }

    private fun writeHeader(chunk: Chunk) {
        val header = java.nio.ByteBuffer.allocate(HEADER_BYTES.toInt())
        with(chunk.record) {
            header.putInt(MAGIC).putInt(VERSION).putLong(id).putInt(sampleRate).putInt(channelCount)
                .putInt(sampleFormat.storageCode).putInt(chunk.state.ordinal).putLong(startedAtMillis)
                .putLong(chunk.payloadBytes).putInt(chunk.crc.value.toInt()).putLong(chunk.skipBytes)
                .putInt(if (continuesPrevious) 1 else 0)
        }
        val output = chunk.output
        if (output != null) {
            output.seek(0L)
            output.write(header.array())
        } else {
            RandomAccessFile(chunk.record.file, "rw").use { it.write(header.array()) }
        }
    }

    /** Reads the chunks on disk once; an open chunk left by a crash is cut to whole frames and finalized. */
    private fun load() {
        if (loaded) return
        loaded = true
        val files = rootDirectory.listFiles { file -> CHUNK_NAME.matches(file.name) }.orEmpty()
        for (file in files.sortedBy { CHUNK_NAME.find(it.name)!!.groupValues[1].toLong() }) {
            val chunk = try {
                readChunk(file)
            } catch (unreadable: IOException) {
                // A read that failed says nothing about the audio: the file stays for a later
                // load, and its id is not handed out again.
                nextId = maxOf(nextId, CHUNK_NAME.find(file.name)!!.groupValues[1].toLong() + 1)
                continue
            }
            // Only a chunk whose header is short or wrong is corrupt.
            if (chunk == null) {
                file.delete()
                continue
            }
            chunks[chunk.record.id] = chunk
            nextId = maxOf(nextId, chunk.record.id + 1)
        }
    }

    private fun readChunk(file: File): Chunk? = RandomAccessFile(file, "rw").use { input ->
        if (input.length() < HEADER_BYTES) return null
        val header = ByteArray(HEADER_BYTES.toInt()).also { input.readFully(it) }
        val buffer = java.nio.ByteBuffer.wrap(header)
        if (buffer.int != MAGIC || buffer.int != VERSION) return null
        val id = buffer.long
        val sampleRate = buffer.int
        val channelCount = buffer.int
        val format = PcmSampleFormat.fromStorageCode(buffer.int) ?: return null
        val state = ChunkState.entries.getOrNull(buffer.int) ?: return null
        val startedAt = buffer.long
        var payload = buffer.long
        val checksum = buffer.int
        val skip = buffer.long
        val continuesPrevious = buffer.int == 1
        if (sampleRate <= 0 || channelCount !in 1..2) return null
        val record = ChunkRecord(id, file, sampleRate, channelCount, format, startedAt, continuesPrevious)
        val available = input.length() - HEADER_BYTES
        if (state == ChunkState.OPEN) payload = available / record.frameBytes * record.frameBytes
        if (payload > available || skip > payload) return null
        val crc = CRC32()
        input.seek(HEADER_BYTES)
        val block = ByteArray(65_536)
        var remaining = payload
        while (remaining > 0L) {
            val read = input.read(block, 0, minOf(block.size.toLong(), remaining).toInt())
            if (read < 0) return null
            crc.update(block, 0, read)
            remaining -= read
        }
        if (state == ChunkState.FINALIZED && crc.value.toInt() != checksum) return null
        Chunk(record, payload, skip, crc).also { chunk ->
            if (state == ChunkState.OPEN) {
                input.setLength(HEADER_BYTES + payload)
            }
            chunk.state = ChunkState.FINALIZED
        }
    }.also { chunk -> if (chunk != null) writeHeader(chunk) }

    private companion object {
        const val MAGIC = 0x5256434B // "RVCK"
        const val VERSION = 1
        const val HEADER_BYTES = 64L
        const val CHUNK_BYTES = 1L shl 20
        val CHUNK_NAME = Regex("""chunk-([0-9]{1,18})\.pcm""")

        fun sameFormat(a: ChunkRecord, b: ChunkRecord) =
            a.sampleRate == b.sampleRate && a.channelCount == b.channelCount && a.sampleFormat == b.sampleFormat

        fun sameFormat(record: ChunkRecord, sampleRate: Int, channelCount: Int, sampleFormat: PcmSampleFormat) =
            record.sampleRate == sampleRate && record.channelCount == channelCount && record.sampleFormat == sampleFormat

        /** The parts of segments between startSeconds and endSeconds, measured from their start. */
        fun slice(segments: List<Segment>, startSeconds: Double, endSeconds: Double): List<Segment> {
            val result = ArrayList<Segment>()
            var elapsed = 0.0
            for (segment in segments) {
                val rate = segment.record.sampleRate.toDouble()
                val length = segment.frameCount / rate
                val from = (startSeconds - elapsed).coerceIn(0.0, length)
                val to = (endSeconds - elapsed).coerceIn(0.0, length)
                elapsed += length
                val first = Math.round(from * rate).coerceAtMost(segment.frameCount)
                val last = Math.round(to * rate).coerceAtMost(segment.frameCount)
                if (last > first) {
                    result += segment.copy(startFrame = segment.startFrame + first, frameCount = last - first)
                }
            }
            return result
        }
    }
}
