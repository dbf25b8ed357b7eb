/*
 * Immutable value object that pairs a waveform pointer key and a saving flag with three controller
 * callbacks for the begin, move and finish stages of a pointer gesture. Equality, hashing and the
 * string form all cover the same five fields, so two bindings built from equal parts can stand in
 * for each other.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.reverb.InlineWaveformPointerKey;
import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$1;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$2;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$3;

public final class InlineWaveformPointerBinding {
    public final InlineWaveformPointerKey key;
    public final boolean saving;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$1 begin;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$2 move;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$3 finish;

    public InlineWaveformPointerBinding(
            InlineWaveformPointerKey key,
            boolean saving,
            NativeRecordingInlinePlayerController$Revision$presentationActions$1 begin,
            NativeRecordingInlinePlayerController$Revision$presentationActions$2 move,
            NativeRecordingInlinePlayerController$Revision$presentationActions$3 finish) {
        this.key = key;
        this.saving = saving;
        this.begin = begin;
        this.move = move;
        this.finish = finish;
    }

    /**
     * Identity short-circuits first; otherwise the other object must be a binding whose key,
     * saving flag and three callbacks all match.
     */
    @Override public final boolean equals(Object other) {
        return this == other || other instanceof InlineWaveformPointerBinding that
                && key.equals(that.key) && saving == that.saving
                && begin.equals(that.begin) && move.equals(that.move) && finish.equals(that.finish);
    }

    /**
     * Combines the same five fields that equals checks, in declaration order with the usual 31
     * multiplier, so equal bindings produce equal hashes.
     */
    @Override public final int hashCode() {
        return 31 * (31 * (FileProvider$$ExternalSyntheticOutline0.m(key.hashCode() * 31, 31, saving)
                + begin.hashCode()) + move.hashCode()) + finish.hashCode();
    }

    @Override public final String toString() {
        return "InlineWaveformPointerBinding(key=" + key + ", saving=" + saving + ", begin=" + begin
                + ", move=" + move + ", finish=" + finish + ")";
    }
}
