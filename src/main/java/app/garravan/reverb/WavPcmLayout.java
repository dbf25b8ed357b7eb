/*
 * Immutable description of where PCM audio sits in a WAV stream and how it is shaped: sample rate,
 * channel count, sample format, and the byte offset and length of the sample data. Frame size and
 * frame count are derived from these on demand, and equality and hashing cover all five fields.
 */
package app.garravan.reverb;

public final class WavPcmLayout {
    public final int sampleRate;
    public final int channelCount;
    public final PcmSampleFormat sampleFormat;
    public final long dataOffsetBytes;
    public final long dataBytes;

    public WavPcmLayout(
            int sampleRate,
            int channelCount,
            PcmSampleFormat sampleFormat,
            long dataOffsetBytes,
            long dataBytes
    ) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.sampleFormat = sampleFormat;
        this.dataOffsetBytes = dataOffsetBytes;
        this.dataBytes = dataBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WavPcmLayout)) {
            return false;
        }
        WavPcmLayout layout = (WavPcmLayout) o;
        return sampleRate == layout.sampleRate && channelCount == layout.channelCount
                && sampleFormat == layout.sampleFormat && dataOffsetBytes == layout.dataOffsetBytes
                && dataBytes == layout.dataBytes;
    }

    public final long getFrameCount() {
        // Integer division drops a trailing partial frame, e.g. 10 data bytes of stereo at 2 bytes
        // per sample (4-byte frames) gives 2 frames; a zero frame size throws ArithmeticException.
        return dataBytes / getFrameBytes();
    }

    public final int getFrameBytes() {
        // One frame holds one sample per channel, so stereo at 2 bytes per sample is 4 bytes.
        return channelCount * sampleFormat.getBytesPerSample();
    }

    @Override
    public final int hashCode() {
        // Combines all five fields with multiplier 31 in declaration order, so layouts equal under
        // equals always hash alike.
        int result = Integer.hashCode(sampleRate) * 31;
        result = (Integer.hashCode(channelCount) + result) * 31;
        result = (sampleFormat.hashCode() + result) * 31;
        result = (Long.hashCode(dataOffsetBytes) + result) * 31;
        return Long.hashCode(dataBytes) + result;
    }

    @Override
    public final String toString() {
        return "WavPcmLayout(sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", sampleFormat="
                + sampleFormat + ", dataOffsetBytes=" + dataOffsetBytes + ", dataBytes=" + dataBytes + ")";
    }
}
