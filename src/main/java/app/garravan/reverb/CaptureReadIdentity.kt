/*
 * Holds the values that identify one capture read stream, with structural equality across all ten
 * fields. destinationCode is kept as a Boolean (nonzero byte), and channels, bytesPerSample and
 * encodingCode are narrowed to Byte. The constructor rejects a non-positive sample rate, channel
 * count or sample width.
 */
package app.garravan.reverb

internal class CaptureReadIdentity(
    val inputEpoch: Long,
    val continuityGeneration: Long,
    val commandGeneration: Long,
    destinationCode: Byte,
    val sampleRate: Int,
    channels: Int,
    bytesPerSample: Int,
    encodingCode: Int,
    val startedAtNanos: Long,
    val visualizationEpoch: Long?,
) {
    val destinationCode = destinationCode.toInt() != 0
    val channels = channels.toByte()
    val bytesPerSample = bytesPerSample.toByte()
    val encodingCode = encodingCode.toByte()
    /**
     * Uses the Int constructor parameters, so 2 channels and 2 bytes give 4; an overflow throws
     * ArithmeticException.
     */
    val frameBytes = Math.multiplyExact(channels, bytesPerSample)

    init {
        require(sampleRate > 0 && channels > 0 && bytesPerSample > 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CaptureReadIdentity) return false
        return inputEpoch == other.inputEpoch &&
            continuityGeneration == other.continuityGeneration &&
            commandGeneration == other.commandGeneration &&
            destinationCode == other.destinationCode &&
            sampleRate == other.sampleRate &&
            channels == other.channels &&
            bytesPerSample == other.bytesPerSample &&
            encodingCode == other.encodingCode &&
            startedAtNanos == other.startedAtNanos &&
            visualizationEpoch == other.visualizationEpoch
    }

    /**
     * Hashes destinationCode as a 1 or 0 byte, matching how toString prints it.
     */
    override fun hashCode(): Int {
        var result = inputEpoch.hashCode()
        result = result * 31 + continuityGeneration.hashCode()
        result = result * 31 + commandGeneration.hashCode()
        result = result * 31 + (if (destinationCode) 1 else 0).toByte().hashCode()
        result = result * 31 + sampleRate
        result = result * 31 + channels
        result = result * 31 + bytesPerSample
        result = result * 31 + encodingCode
        result = result * 31 + startedAtNanos.hashCode()
        result = result * 31 + (visualizationEpoch?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "CaptureReadIdentity(inputEpoch=$inputEpoch, continuityGeneration=$continuityGeneration, " +
            "commandGeneration=$commandGeneration, destinationCode=${if (destinationCode) 1 else 0}, " +
            "sampleRate=$sampleRate, channels=$channels, bytesPerSample=$bytesPerSample, " +
            "encodingCode=$encodingCode, startedAtNanos=$startedAtNanos, visualizationEpoch=$visualizationEpoch)"
}
