/*
 * Delays a small trailing slice of each PCM delivery so the next delivery can be crossfaded onto
 * it or the stream end can be faded out. seedOverlap stores PCM that the following append blends
 * into, and append publishes everything except the last retainedBytes. finish or finishWhenWaiting
 * then flushes that held slice. pending and the flags are shared across these calls, and each
 * append resets the flags.
 */
package app.garravan.reverb;

import java.util.Arrays;

import kotlin.collections.ArraysKt;

/**
 * Holds back a short trailing slice of appended PCM so that it can be crossfaded
 * into seeded overlap or faded out when the stream finishes.
 */
@SuppressWarnings("nullness")
public final class ShuttleUnityTail {

    /**
     * retainedBytes is round(sampleRate·0.002) frames expressed in bytes, e.g. 96 frames at 48000
     * Hz.
     */
    public final int channelCount, retainedBytes;

    public byte[] pending;

    public boolean overlapsNext, needsFadeIn;

    /**
     * Time of the last append or seed, compared against nowNanos in finishWhenWaiting.
     */
    public long appendedAt;

    /**
     * @param sampleRate source rate in Hz.
     * @param channelCount interleaved PCM-16 channel count.
     */
    public ShuttleUnityTail(int sampleRate, int channelCount) {
        this.channelCount = channelCount;
        this.retainedBytes = (int) Math.round(sampleRate * 0.002) * RangeExportAudioKt.pcm16FrameBytes(channelCount);
        this.pending = new byte[0];
    }

    /** Marks that the next delivery should open with a fade-in. */
    public void expectEntranceFade() { needsFadeIn = true; }

    /**
     * @param nowNanos delivery time, recorded as the latest append.
     * @param pcm decoded interleaved PCM-16; crossfaded with seeded overlap or joined behind the pending tail.
     * @return the PCM released now, without the trailing {@link #retainedBytes} that stay pending.
     */
    public byte[] append(long nowNanos, byte[] pcm) {
        byte[] published;
        // In overlap mode the seeded pending is blended into the head of the incoming array in
        // place and then dropped, not prepended; seeded bytes beyond pcm's length are never
        // published.
        if (overlapsNext) {
            int overlap = Math.min(pcm.length, pending.length);
            int frames = overlap / RangeExportAudioKt.pcm16FrameBytes(channelCount);
            for (int frame = 0; frame < frames; frame++) {
                // The offset by one keeps the gains away from 0 and 1: with 3 frames the positions
                // are 0.25, 0.5 and 0.75, the incoming gains are about 0.16, 0.5 and 0.84, and the
                // pending gains are their complements.
                float position = (float) (frame + 1) / (frames + 1);
                float gain = position * position * (3f - 2f * position);
                int channels = channelCount;
                for (int channel = 0; channel < channels; channel++) {
                    int location = frame * channelCount + channel;
                    float old = RangeExportAudioKt.readPcm16(pending, location) * (1f - gain);
                    RangeExportAudioKt.writePcm16(pcm, location, Math.round(old + RangeExportAudioKt.readPcm16(pcm, location) * gain));
                }
            }
            published = pcm;
        } else if (pending.length == 0) {
            published = pcm;
        } else {
            // Without overlap the held tail goes first, so no samples are lost between deliveries.
            published = ArraysKt.plus(pending, pcm);
        }
        overlapsNext = false;
        needsFadeIn = false;
        appendedAt = nowNanos;
        // When the published data is shorter than retainedBytes, all of it is held and an empty
        // array is returned.
        int keep = Math.max(0, published.length - retainedBytes);
        pending = Arrays.copyOfRange(published, keep, published.length);
        return Arrays.copyOf(published, keep);
    }

    /** Releases the pending tail faded out and arms a fade-in for the next delivery. */
    public byte[] finish() {
        byte[] timeline = pending;
        pending = new byte[0];
        overlapsNext = false;
        // An empty tail returns at once without arming the entrance fade.
        if (timeline.length == 0) return timeline;
        needsFadeIn = true;
        return RangeExportAudioKt.fadeOutShuttlePcm16(timeline, channelCount, Integer.MAX_VALUE);
    }

    /**
     * Keeps the pending tail while the wait budget is under 24 ms and the last append
     * is under 20 ms old; otherwise finishes.
     *
     * @param nowNanos the current time on the clock used by {@link #append}.
     * @param appendDeadlineNanos the remaining wait budget.
     * @return the pending tail now forced out, or empty while it is still held.
     */
    public byte[] finishWhenWaiting(long nowNanos, long appendDeadlineNanos) {
        // Holds only while both the budget and the time since the last append are short; reaching
        // either limit forces finish, so a 30 ms budget flushes at once.
        return appendDeadlineNanos < 24_000_000L && nowNanos - appendedAt < 20_000_000L ? new byte[0] : finish();
    }

    /**
     * Seeds PCM that the next append crossfades into with the same smoothstep gain pair.
     *
     * @throws IllegalStateException if PCM is already pending.
     */
    public void seedOverlap(long nowNanos, byte[] pcm) {
        // Seeding over held data would replace it, hence the check. The array is stored without
        // copying, and an empty seed leaves overlap mode off.
        if (this.pending.length != 0) throw new IllegalStateException("Check failed.");
        this.pending = pcm;
        this.needsFadeIn = false;
        this.appendedAt = nowNanos;
        this.overlapsNext = pcm.length != 0;
    }
}
