/*
 * Callback sink for the silence gate's audio runs and the gaps between them.
 */
package app.garravan.reverb;

/** Receives gated audio and the gaps between audio runs. */
public interface SilenceGateOutput {
    void audio(int startSampleFrame, long sampleClockNanos, byte[] pcm);

    /**
     * The default ignores bytes and passes the whole pcm array to audio.
     */
    default void audioRun(long sampleClockNanos, byte[] pcm, int startSampleFrame, int bytes) {
        audio(startSampleFrame, sampleClockNanos, pcm);
    }

    void gap();
}
