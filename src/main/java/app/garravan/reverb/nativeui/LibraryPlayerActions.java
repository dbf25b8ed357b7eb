package app.garravan.reverb.nativeui;

import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$$ExternalSyntheticLambda10;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$1;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$2;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$3;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$5;
import app.garravan.reverb.NativeRecordingInlinePlayerController$Revision$presentationActions$7;
import app.garravan.reverb.ReverbService$$ExternalSyntheticLambda15;

/**
 * Callbacks the library player exposes for waveform gestures and trim editing.
 */
public final class LibraryPlayerActions {
    public final ReverbService$$ExternalSyntheticLambda15 selectBoundary;
    public final NativeRecordingInlinePlayerController$Revision$$ExternalSyntheticLambda10 cancelTrim;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$5 editBoundary;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$7 saveTrim;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$1 waveformBegin;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$2 waveformMove;
    public final NativeRecordingInlinePlayerController$Revision$presentationActions$3 waveformFinish;

    public LibraryPlayerActions(
            NativeRecordingInlinePlayerController$Revision$presentationActions$1 waveformBegin,
            NativeRecordingInlinePlayerController$Revision$presentationActions$2 waveformMove,
            NativeRecordingInlinePlayerController$Revision$presentationActions$3 waveformFinish,
            ReverbService$$ExternalSyntheticLambda15 selectBoundary,
            NativeRecordingInlinePlayerController$Revision$presentationActions$5 editBoundary,
            NativeRecordingInlinePlayerController$Revision$$ExternalSyntheticLambda10 cancelTrim,
            NativeRecordingInlinePlayerController$Revision$presentationActions$7 saveTrim) {
        this.waveformBegin = waveformBegin;
        this.waveformMove = waveformMove;
        this.waveformFinish = waveformFinish;
        this.selectBoundary = selectBoundary;
        this.editBoundary = editBoundary;
        this.cancelTrim = cancelTrim;
        this.saveTrim = saveTrim;
    }

    @Override public final boolean equals(Object other) {
        // selectBoundary and cancelTrim compare by identity; the other five use equals.
        return this == other || other instanceof LibraryPlayerActions that
                && waveformBegin.equals(that.waveformBegin)
                && waveformMove.equals(that.waveformMove) && waveformFinish.equals(that.waveformFinish)
                && selectBoundary == that.selectBoundary && editBoundary.equals(that.editBoundary)
                && cancelTrim == that.cancelTrim && saveTrim.equals(that.saveTrim);
    }

    @Override public final int hashCode() {
        // Standard 31-based combination of all seven callbacks in declaration order.
        return 31 * (31 * (31 * (31 * (31 * (31 * waveformBegin.hashCode() + waveformMove.hashCode())
                + waveformFinish.hashCode()) + selectBoundary.hashCode()) + editBoundary.hashCode())
                + cancelTrim.hashCode()) + saveTrim.hashCode();
    }

    @Override public final String toString() {
        return "LibraryPlayerActions(waveformBegin=" + waveformBegin + ", waveformMove=" + waveformMove
                + ", waveformFinish=" + waveformFinish + ", selectBoundary=" + selectBoundary
                + ", editBoundary=" + editBoundary + ", cancelTrim=" + cancelTrim + ", saveTrim=" + saveTrim + ")";
    }
}
