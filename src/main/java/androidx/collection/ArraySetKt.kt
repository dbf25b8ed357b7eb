package androidx.collection

import androidx.collection.internal.binarySearch
import androidx.emoji2.text.flatbuffer.MetadataList

import java.io.IOException
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.ConcurrentModificationException

/**
 * Requires hashes[0 until _size] sorted ascending, so equal hashes sit in one contiguous run that
 * the scans below walk in both directions.
 */
fun ArraySet<*>.indexOf(element: Any?, hash: Int): Int {
    val N = _size
    // An empty set returns -1, which is 0.inv(): the insertion point is index 0.
    if (N == 0) {
        return -1
    }
    val index = try {
        binarySearch(N, hash, hashes)
    } catch (e: IndexOutOfBoundsException) {
        // Failures at or below this call indicate a concurrent mutation of this set.
        throw ConcurrentModificationException()
    }

    // If the hash code wasn't found, then we have no entry for this key.
    if (index < 0) {
        return index
    }

    // If the key at the returned index matches, that's what we want.
    if (element == array[index]) {
        return index
    }

    // Search for a matching key after the index.
    var end = index + 1
    // Equal hashes do not mean equal elements, so every entry in the run is compared with ==.
    while (end < N && hashes[end] == hash) {
        if (element == array[end]) return end
        end++
    }

    // Search for a matching key before the index.
    var i = index - 1
    while (i >= 0 && hashes[i] == hash) {
        if (element == array[i]) return i
        i--
    }

    // Key not found -- return negative value indicating where a
    // new entry for this key should go.
    return end.inv()
}

fun read(mappedByteBuffer: MappedByteBuffer): MetadataList? {
    // Reads through a duplicate, so the caller's position and limit are left unchanged. Byte order
    // is set only on the copy.
    val bb = mappedByteBuffer.duplicate()

    // The table directory is read big-endian.
    bb.order(ByteOrder.BIG_ENDIAN)
    bb.position(bb.position() + 4)
    // The count is read as unsigned and capped at 100, which bounds the loop on malformed input.
    val tableCount = bb.getShort().toInt() and 0xffff
    if (tableCount > 100) {
        throw IOException("Cannot read metadata.")
    }
    bb.position(bb.position() + 6)

    // Find the offset of the 'meta' table.
    var metaOffset = -1L
    var tableIndex = 0
    while (tableIndex < tableCount) {
        val tag = bb.getInt()
        bb.position(bb.position() + 4)
        // Each directory record is 16 bytes: tag, 4 skipped bytes, unsigned offset, 4 skipped
        // bytes.
        val offset = bb.getInt().toLong() and 0xffffffffL
        bb.position(bb.position() + 4)
        if (1835365473 == tag) {
            metaOffset = offset
            break
        }
        tableIndex++
    }

    if (metaOffset != -1L) {
        // Move to the data map entries of the 'meta' table.
        val skip = (metaOffset - bb.position()).toInt()
        bb.position(bb.position() + skip)
        bb.position(bb.position() + 12)
        val mapCount = bb.getInt().toLong() and 0xffffffffL
        var mapIndex = 0
        while (mapIndex < mapCount) {
            val tag = bb.getInt()
            val dataOffset = bb.getInt().toLong() and 0xffffffffL
            bb.getInt() // Data length
            // 'Emji' or 'emji' entry holds the metadata list.
            if (1164798569 == tag || 1701669481 == tag) {
                // dataOffset is relative to the start of the table found above.
                bb.position((dataOffset + metaOffset).toInt())
                val metadataList = MetadataList()
                // From here the embedded data is little-endian, unlike the directory.
                bb.order(ByteOrder.LITTLE_ENDIAN)
                val rootOffset = bb.getInt(bb.position())
                val rootPos = bb.position() + rootOffset
                metadataList.bb = bb
                metadataList.bb_pos = rootPos
                metadataList.vtable_start = rootPos - bb.getInt(rootPos)
                metadataList.vtable_size = metadataList.bb.getShort(metadataList.vtable_start).toInt()
                return metadataList
            }
            mapIndex++
        }
    }
    throw IOException("Cannot read metadata.")
}
