/*
 * Identifies one version of a torn batch marker by device, inode, size and change time in seconds
 * plus nanoseconds.
 */
package app.garravan.reverb

data class DurablePcmPinsTornBatchRevision(
    val device: Long,
    val inode: Long,
    val size: Long,
    val changedSeconds: Long,
    val changedNanos: Long,
) {
    override fun toString(): String =
        "TornBatchRevision(device=" + device + ", inode=" + inode + ", size=" + size +
            ", changedSeconds=" + changedSeconds + ", changedNanos=" + changedNanos + ")"
}
