/*
 * Value object describing a frame span to convert: the first frame, the frame count and a
 * PcmSampleFormat. It only stores these; equality and hashing cover all three.
 */
package app.garravan.reverb;

public final class RecordingConversionPlan {
    public final long firstFrame;
    public final long frameCount;
    public final PcmSampleFormat sampleFormat;

    public RecordingConversionPlan(long firstFrame, long frameCount, PcmSampleFormat sampleFormat) {
        this.firstFrame = firstFrame;
        this.frameCount = frameCount;
        this.sampleFormat = sampleFormat;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingConversionPlan)) {
            return false;
        }
        RecordingConversionPlan plan = (RecordingConversionPlan) other;
        if (firstFrame != plan.firstFrame) {
            return false;
        }
        if (frameCount != plan.frameCount) {
            return false;
        }
        // sampleFormat is compared by reference, so equality holds only for the very same
        // PcmSampleFormat instance.
        return sampleFormat == plan.sampleFormat;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(firstFrame) * 31;
        result = (result + Long.hashCode(frameCount)) * 31;
        // Hash is (hash(firstFrame) * 31 + hash(frameCount)) * 31 + hash(sampleFormat); a null
        // sampleFormat makes this throw.
        return result + sampleFormat.hashCode();
    }

    @Override
    public final String toString() {
        return "RecordingConversionPlan(firstFrame=" + firstFrame + ", frameCount=" + frameCount + ", sampleFormat="
                + sampleFormat + ")";
    }
}
