/*
 * Wraps an AudioRecord to count captured frames and to estimate when each read was captured. read
 * forwards to the AudioRecord, notes the running frame index at which the read began, and advances
 * the count by whole frames. lastReadStartedAtNanos then maps that index onto the record's latest
 * timestamp. A read that returns a partial frame disables timing for good.
 */
package app.garravan.reverb;

import android.media.AudioRecord;
import android.media.AudioTimestamp;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.nio.ByteBuffer;
import java.util.concurrent.ThreadPoolExecutor;

public final class AndroidCaptureAudioInput {
    public final AudioRecord record;
    public final int frameBytes;
    public long lastReadFirstFrame;
    public final AudioTimestamp timestamp = new AudioTimestamp();
    public boolean timingValid = true;
    public long framesRead = 0;

    public AndroidCaptureAudioInput(AudioRecord audioRecord, int frameBytes) {
        this.record = audioRecord;
        this.frameBytes = frameBytes;
        // A non-positive frameBytes aborts construction: the call is followed by throw null, so
        // the constructor never returns normally.
        boolean valid = this.frameBytes > 0;
        if (valid) {
            return;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
        throw null;
    }

    // Estimates when the first frame of the last read was captured; null when timing is unreliable or later than nowNanos.
    public final Long lastReadStartedAtNanos(long nowNanos) {
        Long startedAt;
        long frameOffset;
        long wholeSeconds;
        AudioRecord audioRecord = this.record;
        if (!this.timingValid) {
            return null;
        }
        try {
            // Requests a timestamp in timebase 0, AudioTimestamp.TIMEBASE_MONOTONIC, and uses it
            // only on the success code 0. Any exception also yields no estimate.
            if (audioRecord.getTimestamp(this.timestamp, 0) == 0) {
                long firstFrame = this.lastReadFirstFrame;
                long framePosition = timestamp.framePosition;
                long nanoTime = timestamp.nanoTime;
                int sampleRate = audioRecord.getSampleRate();
                ThreadPoolExecutor threadPoolExecutor = CaptureAudioInputKt.captureInputPolicyWorker;
                Long result = null;
                if (firstFrame < 0 || framePosition < 0 || nanoTime == 0 || sampleRate <= 0) {
                    startedAt = null;
                } else {
                    long rate = sampleRate;
                    try {
                        frameOffset = Math.subtractExact(firstFrame, framePosition);
                        // floorDiv and floorMod keep the split correct for negative offsets. At
                        // 48000 Hz, an offset of -24000 frames gives -1 whole second plus 24000
                        // frames, so the result is nanoTime - 1000000000 + 500000000, half a
                        // second before the timestamp. Any overflow yields null.
                        wholeSeconds = Math.floorDiv(frameOffset, rate);
                        startedAt = Long.valueOf(Math.addExact(nanoTime, Math.addExact(Math.multiplyExact(wholeSeconds, 1000000000L), (Math.floorMod(frameOffset, rate) * 1000000000L) / rate)));
                    } catch (ArithmeticException unused) {
                        startedAt = null;
                    }
                }
                if (startedAt != null && startedAt.longValue() <= nowNanos) {
                    result = startedAt;
                }
                return result;
            }
            return null;
        } catch (Exception unused3) {
            return null;
        }
    }

    public final int read(ByteBuffer buffer, int offset, int size) {
        int read = this.record.read(buffer, offset, size);
        if (read > 0) {
            // Saved before framesRead advances, so it holds the index of this read's first frame.
            // Zero or negative returns leave all counters untouched.
            this.lastReadFirstFrame = this.framesRead;
            int frameBytes = this.frameBytes;
            // With 4-byte frames, 1024 bytes advance framesRead by 256. A return of 1022 bytes
            // adds only 255 and clears timingValid permanently.
            if (read % frameBytes != 0) {
                this.timingValid = false;
            }
            this.framesRead = (read / frameBytes) + this.framesRead;
        }
        return read;
    }
}
