/*
 * Wraps a pause or a flush of the AudioTrack held in the processor's mMetadataRepo field as a
 * Function0, matching the pause and flush parameters of PreviewTrackQuietOwner.silence.
 */
package app.garravan.reverb;

import android.media.AudioTrack;

import garravan.ui.common.SlotHolder3;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PreviewTrackAction implements Function0 {
    // 0 pauses the track, anything else flushes it.
    public final byte actionId;
    public final SlotHolder3 processor;

    public PreviewTrackAction(SlotHolder3 processor, byte actionId) {
        this.actionId = actionId;
        this.processor = processor;
    }

    @Override
    public final Object invoke() {
        // Both branches cast mMetadataRepo to AudioTrack and return Unit; the cast throws
        // ClassCastException if it holds anything else.
        switch (this.actionId) {
            case 0:
                ((AudioTrack) this.processor.mMetadataRepo).pause();
                return Unit.INSTANCE;
            default:
                ((AudioTrack) this.processor.mMetadataRepo).flush();
                return Unit.INSTANCE;
        }
    }
}
