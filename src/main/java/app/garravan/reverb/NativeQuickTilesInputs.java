/*
 * Immutable set of four quick-tile inputs: whether the tiles are active, whether interaction is
 * ready, whether duration submission is allowed, and an edit revision number. Because equality
 * covers all four fields, a change in any flag or a new editRevision makes two inputs compare
 * unequal.
 */
package app.garravan.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeQuickTilesInputs {
    public final boolean active;
    public final boolean durationSubmissionAllowed;
    public final long editRevision;
    public final boolean interactionReady;

    /**
     * The parameter order matches the order that equals, hashCode and toString use.
     */
    public NativeQuickTilesInputs(boolean active, boolean interactionReady, boolean durationSubmissionAllowed, long editRevision) {
        this.active = active;
        this.interactionReady = interactionReady;
        this.durationSubmissionAllowed = durationSubmissionAllowed;
        this.editRevision = editRevision;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeQuickTilesInputs)) {
            return false;
        }
        NativeQuickTilesInputs nativeQuickTilesInputs = (NativeQuickTilesInputs) obj;
        return this.active == nativeQuickTilesInputs.active && this.interactionReady == nativeQuickTilesInputs.interactionReady && this.durationSubmissionAllowed == nativeQuickTilesInputs.durationSubmissionAllowed && this.editRevision == nativeQuickTilesInputs.editRevision;
    }

    public final int hashCode() {
        // Folds active, interactionReady and durationSubmissionAllowed through the helper with a
        // multiplier of 31, then adds editRevision's Long hash, covering the same fields equals
        // compares.
        return Long.hashCode(this.editRevision) + FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.active) * 31, 31, this.interactionReady), 31, this.durationSubmissionAllowed);
    }

    public final String toString() {
        return "NativeQuickTilesInputs(active=" + this.active + ", interactionReady=" + this.interactionReady + ", durationSubmissionAllowed=" + this.durationSubmissionAllowed + ", editRevision=" + this.editRevision + ')';
    }
}
