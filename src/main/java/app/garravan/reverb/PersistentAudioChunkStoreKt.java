/*
 * Static helpers for sizing retained audio: one turns a time span into a byte count bounded by the
 * chunk count, and the other rounds a size-mode retention value down to whole chunks.
 */
package app.garravan.reverb;

import kotlin.ranges.RangesKt;

public abstract class PersistentAudioChunkStoreKt {
    public static final long oneShotRetainedChunkBytesForTime(long chunkFrames, double maximumLeadSeconds, long chunkCount, int sampleRate, int bytesPerFrame) {
        // A zero or negative value in any of these four arguments gives 0.
        if (chunkFrames <= 0 || chunkCount <= 0 || sampleRate <= 0 || bytesPerFrame <= 0) {
            return 0L;
        }

        double totalFrames = (double) chunkFrames * (double) sampleRate;
        // A negative lead is treated as 0.
        double leadFrames = Math.max(0.0, maximumLeadSeconds) * (double) sampleRate;
        double retainedFrames = totalFrames - leadFrames;
        if (retainedFrames <= 0.0) {
            return 0L;
        }

        // Small tolerance so rounding error does not drop a whole chunk.
        double frameError = Math.ulp(totalFrames) + Math.ulp(leadFrames);
        // The tolerance is capped at 0.25, so it can never add a whole unit on its own.
        double rawChunks = retainedFrames + Math.min(0.25, frameError * 8.0);
        // For example, chunkFrames 10, sampleRate 1 and lead 3.0 give 7 plus a tiny tolerance,
        // which floors to 7 and is then clamped to chunkCount.
        long retainedChunks = RangesKt.coerceIn((long) Math.floor(rawChunks), 0L, chunkCount);
        return retainedChunks * (long) bytesPerFrame;
    }

    public static final long normalizeRetentionValue(RetentionMode mode, long value, int bytesPerChunk) {
        // getClass() acts as a null check: a null mode throws here.
        mode.getClass();
        long normalized = Math.max(0L, value);
        if (mode != RetentionMode.SIZE) {
            return normalized;
        }
        if (bytesPerChunk <= 0) {
            return 0L;
        }
        // This rounds down to a whole multiple. For example, 1000 with 256 per chunk gives 1000 -
        // 232 = 768.
        return normalized - (normalized % (long) bytesPerChunk);
    }
}
