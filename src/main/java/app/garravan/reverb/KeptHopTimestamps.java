/*
 * Converts a saved frame index into a millisecond timestamp. It splits saved frames into whole
 * hops, maps each hop's first frame onto the source stream starting at sourceFrame, and then adds
 * the offset inside the hop on top of streamStartedAtMillis.
 */
package app.garravan.reverb;

public final class KeptHopTimestamps {
    public final long streamStartedAtMillis;
    public final long sourceFrame;
    public final int sampleRate;
    public final int hopFrames;

    public KeptHopTimestamps(int sampleRate, int hopFrames, long streamStartedAtMillis, long sourceFrame) {
        this.streamStartedAtMillis = streamStartedAtMillis;
        this.sourceFrame = sourceFrame;
        this.sampleRate = sampleRate;
        this.hopFrames = hopFrames;
    }

    /**
     * hopFrames of 0 throws ArithmeticException. Example: hopFrames 480 and savedFrame 1000 give
     * offset 40 and hop start 960; with sourceFrame 0 and sampleRate 48000 that is 20 ms for the
     * hop plus 40*1000/48000, which truncates to 0 ms.
     */
    public final long atFrame(int savedFrame) {
        int offsetInHop = savedFrame % hopFrames;
        long hopFirstSavedFrame = savedFrame - offsetInHop;
        // Clamp so the sum cannot overflow past Long.MAX_VALUE.
        long hopFirstSourceFrame = Math.min(sourceFrame, Long.MAX_VALUE - hopFirstSavedFrame) + hopFirstSavedFrame;
        return RecordingTrimKt.recordingTimestampWithOffset(
                RecordingTrimKt.recordingTimestampWithOffset(streamStartedAtMillis, frameMillis(hopFirstSourceFrame)),
                frameMillis(offsetInHop));
    }

    public final long frameMillis(long frames) {
        // Whole seconds and leftover frames are converted separately, so frames*1000 is never
        // formed and the remainder term stays below sampleRate*1000.
        long secondsPart = frames / sampleRate;
        // Saturates at Long.MAX_VALUE where seconds*1000 would overflow.
        if (secondsPart > Long.MAX_VALUE / 1_000L) {
            return Long.MAX_VALUE;
        }
        return RecordingTrimKt.recordingTimestampWithOffset(secondsPart * 1_000L,
                frames % sampleRate * 1_000L / sampleRate);
    }
}
