/*
 * Builds the writer for an export format by its ordinal: ordinal 0 gets a WAV writer, ordinal 1 a
 * FLAC writer, and any other ordinal throws.
 */
package app.garravan.reverb;

import android.content.Context;

import kotlin.NoWhenBranchMatchedException;

public abstract class RecordingAudioWriterKt {
    public static final RecordingAudioWriter createRecordingAudioWriter(Context context, RecordingOutputTarget outputTarget, ExportFormat format, int channelCount, int sampleRateHz, PcmSampleFormat sampleFormat, int minimumBufferBytes) {
        int i = format.ordinal();
        if (i == 0) {
            return new WavAudioFileWriter(context, outputTarget, channelCount, sampleRateHz, sampleFormat);
        }
        if (i != 1) {
            throw new NoWhenBranchMatchedException();
        }
        // The sample format is checked before any FLAC writer is constructed, so only PCM_16
        // capture can produce FLAC; minimumBufferBytes is passed only on this path.
        if (sampleFormat != PcmSampleFormat.PCM_16) {
            throw new IllegalArgumentException("FLAC output requires 16-bit PCM; select 16-bit capture in Settings");
        }
        return new FlacAudioFileWriter(context, outputTarget, channelCount, sampleRateHz, minimumBufferBytes);
    }
}
