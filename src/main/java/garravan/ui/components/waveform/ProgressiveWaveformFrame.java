/*
 * Immutable value describing one frame of a progressive waveform animation: morph progress, how
 * much of the coarse and detail series is visible, a wobble phase in seconds, start and end
 * fractions, and whether the morph begins from a blob. equals, hashCode and toString all cover the
 * same seven fields, so frames built from the same numbers compare equal and hash alike.
 */
package garravan.ui.components.waveform;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class ProgressiveWaveformFrame {
    public final float morphProgress;
    public final float visibleCoarseFraction;
    public final float visibleDetailFraction;
    public final float wobblePhaseSeconds;
    public final float startFraction;
    public final float endFraction;
    public final boolean morphFromBlob;

    public ProgressiveWaveformFrame(float morphProgress, float visibleCoarseFraction, float visibleDetailFraction, float wobblePhaseSeconds, float startFraction, float endFraction, boolean morphFromBlob) {
        this.morphProgress = morphProgress;
        this.visibleCoarseFraction = visibleCoarseFraction;
        this.visibleDetailFraction = visibleDetailFraction;
        this.wobblePhaseSeconds = wobblePhaseSeconds;
        this.startFraction = startFraction;
        this.endFraction = endFraction;
        this.morphFromBlob = morphFromBlob;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProgressiveWaveformFrame)) {
            return false;
        }
        ProgressiveWaveformFrame that = (ProgressiveWaveformFrame) obj;
        // Float.compare is used rather than ==, so NaN equals NaN while 0.0f and -0.0f differ;
        // this keeps equals in step with Float.hashCode. For example, two frames whose
        // morphProgress is NaN are equal, but frames with 0.0f and -0.0f are not.
        return Float.compare(this.morphProgress, that.morphProgress) == 0 && Float.compare(this.visibleCoarseFraction, that.visibleCoarseFraction) == 0 && Float.compare(this.visibleDetailFraction, that.visibleDetailFraction) == 0 && Float.compare(this.wobblePhaseSeconds, that.wobblePhaseSeconds) == 0 && Float.compare(this.startFraction, that.startFraction) == 0 && Float.compare(this.endFraction, that.endFraction) == 0 && this.morphFromBlob == that.morphFromBlob;
    }

    public final int hashCode() {
        // Starts from morphProgress times 31, then feeds in every other field that equals
        // compares, ending with morphFromBlob, so equal frames give equal hashes.
        int hash = Float.hashCode(this.morphProgress) * 31;
        return Boolean.hashCode(this.morphFromBlob) + FileProvider$$ExternalSyntheticOutline0.m(this.endFraction, FileProvider$$ExternalSyntheticOutline0.m(this.startFraction, FileProvider$$ExternalSyntheticOutline0.m(this.wobblePhaseSeconds, FileProvider$$ExternalSyntheticOutline0.m(this.visibleDetailFraction, FileProvider$$ExternalSyntheticOutline0.m(this.visibleCoarseFraction, hash, 31), 31), 31), 31), 31);
    }

    public final String toString() {
        String str = "ProgressiveWaveformFrame(morphProgress=" + this.morphProgress + ", visibleCoarseFraction=" + this.visibleCoarseFraction + ", visibleDetailFraction=" + this.visibleDetailFraction + ", wobblePhaseSeconds=" + this.wobblePhaseSeconds + ", startFraction=" + this.startFraction + ", endFraction=" + this.endFraction + ", morphFromBlob=" + this.morphFromBlob + ")";
        return str;
    }
}
